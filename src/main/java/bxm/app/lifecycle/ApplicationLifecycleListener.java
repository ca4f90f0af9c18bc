/*
 * Describes an application listener by class name and order, and turns it into a live
 * ApplicationListener when initialize loads and instantiates that class through the supplied class
 * loader. getInterceptor then hands out that instance and returns null until initialize has
 * succeeded. There is no bean name: the getter returns null and the setter ignores its argument.
 */
package bxm.app.lifecycle;

import bxm.InterceptorDefinition;
import bxm.app.event.ApplicationListener;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLifecycleListener extends InterceptorDefinition {

	private Logger logger = LoggerFactory.getLogger(ApplicationLifecycleListener.class);
	
	private String className;
	private int order;
	private ApplicationListener listener;
	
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
		return null;
	}

	@Override
	public void setBeanName(String beanName) {}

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
		try {
			this.listener = (ApplicationListener)(loaderRef.getClassLoader().loadClass(this.className).newInstance());
			return true;
		} catch (Throwable th) {
			logger.error("initializable class [{}] can not be loaded. because [{}]", new Object[]{className, th.getMessage()}, th);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getInterceptor() {
		return (T)this.listener;
	}

}
