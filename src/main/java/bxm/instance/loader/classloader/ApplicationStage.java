/*
 * Pairs each lifecycle code from InteractiveClassLoader.STAGE with a lowercase label, read back
 * through stage() and stageName().
 */
package bxm.instance.loader.classloader;

import bxm.instance.loader.classloader.InteractiveClassLoader.STAGE;

public enum ApplicationStage {
	NOTHING (STAGE.NOTHING, "nothing"),
	STARTED_INITIALIZING (STAGE.STARTED_INITIALIZING, "initializing"),
	/**
	 * Declaration order differs from the numeric codes: PRELOADING (0x13) and PRELOADED (0x14)
	 * come before INITIALIZED (0x12), so ordinal() and compareTo do not follow stage().
	 */
	STARTED_PRELOADING (STAGE.STARTED_PRELOADING, "preloading"),
	STARTED_PRELOADED (STAGE.STARTED_PRELOADED, "preloaded"),
	STARTED_INITIALIZED (STAGE.STARTED_INITIALIZED, "initialized"),

	PREPARED (STAGE.PREPARED, "prepared"),
	VALIDATING (STAGE.VALIDATING, "validating"),
	EMPLOYED (STAGE.EMPLOYED, "employed"),
	THROWABLE (STAGE.THROWABLE, "throwable");
	
	private final int stage;
	private final String stageName;
	
	private ApplicationStage(int stage, String stageName) {
		this.stage = stage;
		this.stageName = stageName;
	}
	
	public String stageName() {
		return this.stageName;
	}
	public int stage() {
		return this.stage;
	}
}
