package bxm.app;

import bxm.InterceptorDefinition;
import bxm.common.util.StringUtils;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor definition of an application interceptor of the given type. It names either a class,
 * built through the application's class loader, or a bean of the application context. In the bean
 * form nothing is built and getInterceptor returns null; the application fetches the bean by
 * getBeanName.
 */
public abstract class ApplicationInterceptorDefinition<I> extends InterceptorDefinition {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private final Class<I> type;
	
	private String className;
	private String beanName;
	private int order;
	private I processor;

	protected ApplicationInterceptorDefinition(Class<I> type) {
		this.type = type;
	}
	
	@Override
	public String getClassName() {
		return this.className;
	}

	@Override
	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public String getBeanName() {
		return this.beanName;
	}

	@Override
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	@Override
	public int getOrder() {
		return this.order;
	}

	@Override
	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public boolean initialize(ClassLoaderRef loaderRef) {
		if (StringUtils.hasText(this.beanName)) {
			return true;
		}
		try {
			// The class is loaded through the application's class loader and needs a public
			// no-argument constructor. Any failure, including a cast failure, is logged and
			// returned as false.
			this.processor = type.cast(loaderRef.getClassLoader().loadClass(this.className).newInstance());
			return true;
		} catch (Throwable th) {
			logger.error("initializable class [{}] can not be loaded. because [{}]", new Object[]{className, th.getMessage()}, th);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getInterceptor() {
		return (T)this.processor;
	}

}
