package com.briravex.utilities;

public class ThreadUtilities {
	/**
	 * An interruption ends the sleep early and is ignored.
	 */
	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			// Expected exception, ignored
		}
	}
}
