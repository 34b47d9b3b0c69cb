package com.dorridex.omni.client.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes what it is given, quietly.
 */
public class ReleaseObject {

	/**
	 * Null is skipped and a failure to close is only printed.
	 */
	public static void release(Closeable object) {
		if (object == null) {
			return;
		}
		try {
			object.close();
		} catch (IOException e) {
			System.out.println(String.format("on release error:%1$s", e.getMessage()));
		}
	}
}
