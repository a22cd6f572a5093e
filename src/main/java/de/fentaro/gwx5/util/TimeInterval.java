package de.fentaro.gwx5.util;

/**
 * Fixed time spans used by the calendar views. Enums are Serializable, so a value can travel in
 * a Bundle.
 */
public enum TimeInterval {
	HALF_HOUR(30 * 60 * 1000L),
	HOUR(60 * 60 * 1000L),
	DAY(24 * 60 * 60 * 1000L);

	private final long milliseconds;

	TimeInterval(long milliseconds) {
		this.milliseconds = milliseconds;
	}

	public long getMilliseconds() {
		return milliseconds;
	}
}
