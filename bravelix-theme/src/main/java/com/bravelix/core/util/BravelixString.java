package com.bravelix.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers. A string is "set" when it is not null and not blank.
 */
public class BravelixString {
	protected static final Pattern OUTER_PARAGRAPH = Pattern.compile("^\\s*<p>(.*)</p>\\s*$", Pattern.DOTALL);
	protected static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

	public static boolean isSet(String str) {
		return str != null && str.trim().length() > 0;
	}

	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String ensureStartsWith(String str, String prefix) {
		return str.startsWith(prefix) ? str : prefix + str;
	}

	/**
	 * With wrap set, the HTML is wrapped in one outer paragraph unless it already is; otherwise
	 * an outer paragraph around the whole of it is taken off.
	 */
	public static String ensureOuterParagraph(String html, boolean wrap) {
		if (html == null) return null;
		Matcher matcher = OUTER_PARAGRAPH.matcher(html);
		boolean wrapped = matcher.matches() && !matcher.group(1).contains("<p>");
		if (wrap) return wrapped ? html : "<p>" + html + "</p>";
		return wrapped ? matcher.group(1) : html;
	}

	/** A form of the string that can stand in an i18n key: lower case, letters and digits, dots between words. */
	public static String i18nSafe(String str) {
		if (str == null) return null;
		return str.trim().toLowerCase().replaceAll("[^a-z0-9.]+", ".").replaceAll("^\\.+|\\.+$", "");
	}

	public static String cleanWhitespace(String str) {
		return str == null ? null : str.trim().replaceAll("\\s+", " ");
	}

	/** Turns HTML entities back into the characters they stand for. */
	public static String decodeSpecialCharacters(String str) {
		if (str == null) return null;
		Matcher matcher = NUMERIC_ENTITY.matcher(str);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			int code = Integer.parseInt(matcher.group(2), matcher.group(1).isEmpty() ? 10 : 16);
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(new String(Character.toChars(code))));
		}
		matcher.appendTail(buffer);
		return buffer.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&nbsp;", "\u00a0").replace("&amp;", "&");
	}

	/** "page-title_text" becomes "Page Title Text". */
	public static String titleize(String str) {
		if (str == null) return null;
		StringBuilder buffer = new StringBuilder();
		for (String word : str.trim().split("[\\s_\\-]+")) {
			if (word.isEmpty()) continue;
			if (buffer.length() > 0) buffer.append(' ');
			buffer.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return buffer.toString();
	}

	public static String removeWhiteSpace(String str) {
		return str == null ? null : str.replaceAll("\\s+", "");
	}

	public static String trimToString(String str) {
		return str == null ? "" : str.trim();
	}

	public static String trimToNull(String str) {
		return isSet(str) ? str.trim() : null;
	}

	public static String lineSeparator() {
		return System.lineSeparator();
	}

	/** The words of the string, split on white space; empty for null. */
	public static List<String> split(String str) {
		return isSet(str) ? new ArrayList<String>(Arrays.asList(str.trim().split("\\s+"))) : new ArrayList<String>();
	}

	/** The parts of the string between each delimiter, empty parts kept in place; empty for null. */
	public static List<String> split(String str, String delimiter) {
		return str == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(str.split(Pattern.quote(delimiter), -1)));
	}

	public static List<String> splitCommaSeparated(String str) {
		return splitOn(str, ",");
	}

	public static List<String> splitCommaOrSpaceSeparated(String str) {
		return splitOn(str, "[,\\s]+");
	}

	protected static List<String> splitOn(String str, String regex) {
		List<String> parts = new ArrayList<String>();
		if (str == null) return parts;
		for (String part : str.split(regex)) {
			if (isSet(part)) parts.add(part.trim());
		}
		return parts;
	}
}
