package bxm.instance.lifecycle;

import bxm.InterceptorDefinition;
import bxm.common.util.ClassUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor definition that builds an instance-wide interceptor of the given type from its class
 * name with the framework's default class loader. It has no bean name, so getBeanName always returns
 * null and setBeanName is ignored.
 */
public abstract class InstanceInterceptorDefinition<I> extends InterceptorDefinition {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private final Class<I> type;
	private String className;
	private int order;
	private I interceptor;

	protected InstanceInterceptorDefinition(Class<I> type) {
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
	public boolean initialize() {
		try {
			// The class needs a public no-argument constructor. Any failure, including a cast
			// failure, is logged and returned as false.
			this.interceptor = type.cast(ClassUtils.getDefaultClassLoader().loadClass(this.className).newInstance());
			return true;
		} catch (Throwable th) {
			logger.error("initializable class [{}] can not be loaded. because [{}]", new Object[]{className, th.getMessage()}, th);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getInterceptor() {
		return (T)this.interceptor;
	}

}
