package bxm.instance.config;

import bxm.instance.loader.ApplicationLoader;

/**
 * Loading mode of the applications of a framework instance. The constant names equal the
 * configuration words (upper-cased by LoaderConfigurer), and mode() gives the matching
 * ApplicationLoader.LOADING_MODE_* code.
 */
public enum ApplicationLoadingMode {

	/**
	 * 주기적으로 application home 을 검사하여 변경된 애플리케이션을 재배포함
	 */
	HOT(ApplicationLoader.LOADING_MODE_HOT),

	/**
	 * predeploy(검증) 후 deploy 하는 단계적 배포를 지원함
	 */
	TEPID(ApplicationLoader.LOADING_MODE_TEPID),

	/**
	 * 한번만 배포하며, undeploy 는 애플리케이션을 보관만 함
	 */
	COLD(ApplicationLoader.LOADING_MODE_COLD);

	private final int mode;

	private ApplicationLoadingMode(int mode) {
		this.mode = mode;
	}

	public int mode() {
		return this.mode;
	}

}
