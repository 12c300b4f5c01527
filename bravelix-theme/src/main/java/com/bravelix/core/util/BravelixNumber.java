package com.bravelix.core.util;

/**
 * Numbers read from setting text; text that is unset or no number gives 0.
 */
public class BravelixNumber {

	public static int integerValue(String value) {
		try {
			return Integer.parseInt(value.trim());
		}
		catch (RuntimeException ex) {
			return 0;
		}
	}

	public static int parseInteger(String value) {
		return integerValue(value);
	}

	public static float parseFloat(String value) {
		try {
			return Float.parseFloat(value.trim());
		}
		catch (RuntimeException ex) {
			return 0;
		}
	}
}
