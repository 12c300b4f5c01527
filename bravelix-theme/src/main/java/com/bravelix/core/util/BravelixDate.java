package com.bravelix.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates: the current year and month, blog periods, day counts and friendly date text.
 */
public class BravelixDate {
	protected static final long DAY = 24L * 60 * 60 * 1000;

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** The current month, counted from 1. */
	public static int getMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	/**
	 * The last moment of a blog period: of the day when day is above 0, else of the month
	 * (month counted from 1).
	 */
	public static Calendar getPeriodEnd(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day > 0 ? day : 1);
		calendar.add(day > 0 ? Calendar.DATE : Calendar.MONTH, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar;
	}

	/** Whole days from the first date to the second; negative when the second is earlier. */
	public static long daysBetween(Date from, Date to) {
		return (to.getTime() - from.getTime()) / DAY;
	}

	/** "Today", "Yesterday", or the date as "MMM d, yyyy". */
	public static String formatFriendlyDate(Date date) {
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		Calendar today = Calendar.getInstance();
		if (sameDay(day, today)) return "Today";
		today.add(Calendar.DATE, -1);
		if (sameDay(day, today)) return "Yesterday";
		return new SimpleDateFormat("MMM d, yyyy").format(date);
	}

	protected static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
