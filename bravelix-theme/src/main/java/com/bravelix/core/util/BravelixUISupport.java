package com.bravelix.core.util;

/**
 * Helpers for values written into pages and style sheets.
 */
public class BravelixUISupport {

	/** Adds pixels to a CSS pixel length: "10px" and 5 give "15px"; unset text counts as 0. */
	public static String addPixelString(String pixelString, int pixels) {
		String number = pixelString == null ? "" : pixelString.trim().replaceFirst("px$", "");
		return (BravelixNumber.integerValue(number) + pixels) + "px";
	}
}
