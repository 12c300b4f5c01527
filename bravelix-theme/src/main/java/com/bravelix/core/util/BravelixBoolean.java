package com.bravelix.core.util;

/**
 * Booleans kept as setting text: "true", "yes" and "on" (in any case) are true, anything else false.
 */
public class BravelixBoolean {

	public static boolean booleanValue(String value) {
		if (value == null) return false;
		String text = value.trim();
		return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("on");
	}

	/** As booleanValue(String), but an unset value gives the default. */
	public static boolean booleanValue(String value, boolean defaultValue) {
		return BravelixString.isSet(value) ? booleanValue(value) : defaultValue;
	}

	public static String valueFromBoolean(boolean value) {
		return String.valueOf(value);
	}
}
