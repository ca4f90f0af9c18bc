/*
 * Loads the named handler class and creates one instance of it when constructed; getHandler
 * returns that same object on every call.
 */
package bxm.instance.das;

import bxm.common.util.ClassUtils;

public class IOHandler {
	
	private final String handlerClassName;
	private final Object handler;
	
	public IOHandler(String handlerClassName) {
		super();
		this.handlerClassName = handlerClassName;
		
		try{
			// Any Throwable from loading the class or from newInstance is rethrown as
			// IllegalArgumentException with the cause attached.
			this.handler = ClassUtils.getDefaultClassLoader().loadClass(this.handlerClassName).newInstance();
		} catch (Throwable t) {
			throw new IllegalArgumentException("ioHandler instance creation is failed.", t);
		}
	}

	public String getHandlerClassName() {
		return handlerClassName;
	}

	public Object getHandler(){
		return handler;
	}

}
