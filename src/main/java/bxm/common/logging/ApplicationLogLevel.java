package bxm.common.logging;

/**
 * Log level of an application or a request. Levels rise with severity, so a request logs at
 * DEBUG when DEBUG.level() >= its level.level().
 */
public enum ApplicationLogLevel {

	TRACE(5000),
	DEBUG(10000),
	INFO(20000),
	WARN(30000),
	ERROR(40000),
	OFF(Integer.MAX_VALUE);

	private final int level;

	private ApplicationLogLevel(int level) {
		this.level = level;
	}

	public int level() {
		return level;
	}

	/** The constant's name, so Enum.valueOf reads a stored value back. */
	public String levelName() {
		return name();
	}
}
