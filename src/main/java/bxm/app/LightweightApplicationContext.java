/*
 * Declares the bean container contract for an application: lifecycle hooks for initialization,
 * post-initialization with parent contexts, pre-instantiation, deferred instantiation and
 * destruction, followed by lookup methods by name, type and annotation. Implementations receive a
 * ClassLoaderRef and can be given metadata readers gathered in advance, such as those returned by
 * a resource scan.
 */
package bxm.app;

import bxm.instance.NestedRuntimeException;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.support.MetadataReader;

import java.lang.annotation.Annotation;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Bean 관리를 위한 최소 범위 기능이 구현 되어야 합니다. 
 */
public interface LightweightApplicationContext {
	
	/**
	 * ApplicationContext 를 초기화합니다.
	 * 
	 * @param servletContext
	 * @param config
	 * @param loaderRef
	 * @param application
	 * @param parent
	 * @param applicationContext
	 * @param pre_readers
	 */
	public void initializeApplicationContext(ServletContext servletContext, String config, ClassLoaderRef loaderRef, 
			Application application, Object parent, Object applicationContext, Set<MetadataReader> pre_readers);

	/**
	 * This receives the parent contexts as an array, so an implementation can see the contexts
	 * above it.
	 */
	public void postInitialization(LightweightApplicationContext[] parents);
	
	public void preInstantiate();
	
	/**
	 * The bean requests arrive as GetBeanTask entries in a LinkedList. The second argument is
	 * typed only as Object.
	 */
	public void deferredInstantiate(LinkedList<GetBeanTask> beanTasks, Object beanInfoTable);
	
	/**
	 * This is declared next to deferredInstantiate as a separate hook for stopping deferred bean
	 * creation.
	 */
	public void interruptedDeferredInstantiate();
	
	public void destroyApplicationContext();
	
    String getApplicationName();
    
    String getId();

    String getDisplayName();
    
    long getStartupDate();
	
	void start();

	void stop();
	
	void refresh();
	
	boolean isRunning();
	
	boolean isActive();
	
	boolean containsBeanDefinition(String beanName);
	
	int getBeanDefinitionCount();
	
	String[] getBeanDefinitionNames();

	String[] getBeanNamesForType(Class<?> type);
	
	String[] getBeanNamesForType(Class<?> type, boolean includeNonSingletons, boolean allowEagerInit);

	<T> Map<String, T> getBeansOfType(Class<T> type) throws NestedRuntimeException;
	
	<T> Map<String, T> getBeansOfType(Class<T> type, boolean includeNonSingletons, boolean allowEagerInit)
			throws NestedRuntimeException;
	
	Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType) throws NestedRuntimeException;
	
    <A extends Annotation> A findAnnotationOnBean(String beanName, Class<A> annotationType);
    
	/**
	 * Lookup failures are reported as NestedRuntimeException, the unchecked type declared
	 * throughout these lookup methods.
	 */
	Object getBean(String name) throws NestedRuntimeException;

	<T> T getBeanFromContext(String name) throws NestedRuntimeException;
	
	<T> T getBean(String name, Class<T> requiredType) throws NestedRuntimeException;
	
	<T> T getBean(Class<T> requiredType) throws NestedRuntimeException;

	<T> T getBeanFromContext(Class<T> requiredType) throws NestedRuntimeException;
	
	/**
	 * This overload passes explicit arguments for creating the bean, matching the args carried by
	 * GetBeanTask.
	 */
	Object getBean(String name, Object... args) throws NestedRuntimeException;

	boolean containsBean(String name);

	boolean isFactoryBean(String name) throws NestedRuntimeException;

	boolean isSingleton(String name) throws NestedRuntimeException;

	boolean isPrototype(String name) throws NestedRuntimeException;

	boolean isTypeMatch(String name, Class<?> typeToMatch) throws NestedRuntimeException;

	Class<?> getType(String name) throws NestedRuntimeException;

	String[] getAliases(String name);
	
	/**
	 * This exposes the same ClassLoaderRef that is passed to initializeApplicationContext.
	 */
	ClassLoaderRef getClassLoaderRef();
}
