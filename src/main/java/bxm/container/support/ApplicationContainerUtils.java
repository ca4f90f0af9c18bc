/*
 * Holds one process-wide ApplicationContainer in a static field; the getter returns whatever was
 * last stored by the setter.
 */
package bxm.container.support;

import bxm.container.ApplicationContainer;

/** 
 * Application container에서 new bxm.container오브젝트를 get/set 하는 유틸리티 클래스 
 * */
public class ApplicationContainerUtils {
	/**
	 * Null until setApplicationContainer is first called.
	 */
	private static ApplicationContainer applicationContainer;

	public static ApplicationContainer getApplicationContainer() {
		return applicationContainer;
	}

	public static void setApplicationContainer(
			ApplicationContainer applicationContainer) {
		ApplicationContainerUtils.applicationContainer = applicationContainer;
	}
}
