package com.calnotor.common.util;

/**
 * 唯一编号: ids from the clock, in microseconds, never the same twice in this process.
 */
public class UniqueID {
	private static long lastID = 0;

	public static synchronized Long getUniqueID() {
		lastID = Math.max(lastID + 1, System.currentTimeMillis() * 1000);
		return lastID;
	}
}
