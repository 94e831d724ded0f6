/*
 * Reads the battery current from the power_supply file that the kernel publishes. The factory
 * checks once whether the file exists, and returns a reader that opens and parses the file again
 * on each call.
 */
package com.lorvavel.talkingbat.android.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Reads the battery current that the kernel publishes in power_supply's current_now.
 */
public class CurrentReaderFactory {

	private static final File CURRENT_NOW = new File("/sys/class/power_supply/battery/current_now");

	/**
	 * Returns null when the phone publishes no such file.
	 */
	public static ICurrentReader getCurrentReader() {
		// The file is checked only here. A file that appears later is never picked up, and one
		// that disappears makes getValue return null.
		if (!CURRENT_NOW.exists()) {
			return null;
		}
		return new ICurrentReader() {
			// The number in the file, or null when it can't be read.
			public Long getValue() {
				try {
					BufferedReader reader = new BufferedReader(new FileReader(CURRENT_NOW));
					try {
						// An empty file makes readLine return null, and text that is not a number
						// throws NumberFormatException. Both are caught below and give null.
						return Long.valueOf(reader.readLine().trim());
					} finally {
						reader.close();
					}
				} catch (Exception e) {
					return null;
				}
			}
		};
	}
}
