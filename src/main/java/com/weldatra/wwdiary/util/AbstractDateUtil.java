/*
 * Implements the calendar arithmetic of IDateUtil: the current moment and midnight, a fixed day
 * zero, day and week boundaries, and counting whole units between two calendars. The no-argument
 * methods pass null to the Calendar-taking ones, and null means Calendar.getInstance(). Most
 * methods work on a clone and return a new calendar. add changes the calendar passed to it, and
 * difference uses it to step a private copy forward.
 */
package com.weldatra.wwdiary.util;

import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

public abstract class AbstractDateUtil implements IDateUtil {
	
	/**
	 * Approximate milliseconds per Calendar field, with a month taken as 28 days; difference uses
	 * them only for its first guess.
	 */
	protected final static Map<Integer, Long> ESTIMATES;

	static {
		Map<Integer, Long> estimates = Maps.newHashMap();
		estimates.put(Calendar.YEAR, 1000L * 60 * 60 * 24 * 365);
		estimates.put(Calendar.MONTH, 1000L * 60 * 60 * 24 * 28);
		estimates.put(Calendar.DAY_OF_MONTH, 1000L * 60 * 60 * 24);
		estimates.put(Calendar.HOUR_OF_DAY, 1000L * 60 * 60);
		estimates.put(Calendar.MINUTE, 1000L * 60);
		estimates.put(Calendar.SECOND, 1000L);
		estimates.put(Calendar.MILLISECOND, 1L);
		ESTIMATES = Collections.unmodifiableMap(estimates);
	}

	@Override
	public Calendar today() {
		return today(null);
	}

	@Override
	public Calendar now() {
		return now(null);
	}

	@Override
	public Calendar dayZero() {
		return dayZero(null);
	}

	@Override
	public Calendar today(Calendar calOverride) {
		return zeroOutTime(now(calOverride));
	}

	@Override
	public Calendar now(Calendar calOverride) {
		if (calOverride == null) {
			calOverride = Calendar.getInstance();
		} else {
			// The clone keeps the override's time zone and other settings, and the caller's object
			// is left unchanged.
			calOverride = (Calendar)calOverride.clone();
		}
		
		calOverride.setTimeInMillis(System.currentTimeMillis());

		return calOverride;
	}

	@Override
	public Calendar dayZero(Calendar calOverride) {
		if (calOverride == null) {
			calOverride = Calendar.getInstance();
		} else {
			calOverride = (Calendar)calOverride.clone();
		}
		
		// Sets year 1980, month 0 (January) and day 1; the time fields keep the current time until
		// zeroOutTime clears them.
		calOverride.set(1980, 0, 1);
		return zeroOutTime(calOverride);
	}

	@Override
	public Calendar endOfDay(Calendar cal) {
		Calendar result = zeroOutTime(cal);
		result.add(Calendar.DAY_OF_MONTH, 1);
		// Next midnight minus one millisecond gives 23:59:59.999 of the same day.
		result.add(Calendar.MILLISECOND, -1);
		
		return result;
	}

	@Override
	public Calendar beginningOfWeek(Calendar calOverride) {
		return beginningOfWeek(calOverride, null);
	}

	public Calendar beginningOfWeek(Calendar calOverride, Long weekStarts) {
		Calendar result = zeroOutTime(calOverride);
		// weekAnchor must be a DAY_OF_WEEK value from 1 (SUNDAY) to 7 (SATURDAY), or the loop
		// below never ends; with a valid value it steps back at most six days.
		int weekAnchor = (weekStarts == null) ? getWeekStarts() : getWeekStarts(weekStarts);
		
		// Move back one day at a time until we are on the week's first day
		
		while (result.get(Calendar.DAY_OF_WEEK) != weekAnchor) {
			result.add(Calendar.DAY_OF_WEEK, -1);
		}
		
		return result;
	}

	@Override
	public Calendar endOfWeek(Calendar calOverride) {
		return endOfWeek(calOverride, null);
	}

	public Calendar endOfWeek(Calendar calOverride, Long weekStarts) {
		Calendar result = (weekStarts == null) ? beginningOfWeek(calOverride) : beginningOfWeek(calOverride, weekStarts);
		// Seven days after the week's first midnight, minus one millisecond, is its last instant;
		// for example, Sunday 00:00 gives Saturday 23:59:59.999.
		result.add(Calendar.DAY_OF_MONTH, 7);
		result.add(Calendar.MILLISECOND, -1);
		
		return result;
	}

	@Override
	public Calendar zeroOutTime(Calendar calOverride) {
		Calendar result = (Calendar)calOverride.clone();
		// HOUR is the 12-hour field, so the AM_PM set below is what makes the result midnight
		// rather than noon.
		result.set(Calendar.HOUR, 0);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		result.set(Calendar.AM_PM, Calendar.AM);
		
		return result;
	}

	@Override
	public boolean isEqual(Calendar cal1, Calendar cal2) {
		// Compares instants, so calendars in different time zones are equal when they mark the
		// same moment.
		return cal1.getTimeInMillis() == cal2.getTimeInMillis();
	}

	@Override
	public boolean isToday(Calendar calOverride) {
		// today() is midnight, so this is true only for a calendar set exactly to the start of the
		// current day, not for any later time that day.
		return isEqual(calOverride, today());
	}

	@Override
	public long difference(Calendar firstOverride, Calendar secondOverride, int timeUnit) {
		// Only the seven fields in ESTIMATES are accepted; any other throws before any work is
		// done.
		if (!ESTIMATES.keySet().contains(timeUnit)) {
			throw new RuntimeException("Unknown time unit: " + timeUnit);
		}
		
		Calendar first;
		Calendar second;
		
		// Order arguments appropriately
		if (secondOverride.after(firstOverride)) {
			first = (Calendar)firstOverride.clone();
			second = (Calendar)secondOverride.clone();
		} else {
			second = (Calendar)firstOverride.clone();
			first = (Calendar)secondOverride.clone();
		}

		// Rough estimate count of units
		long mils = second.getTimeInMillis() - first.getTimeInMillis();
		long unitMils = ESTIMATES.get(timeUnit);
		// The guess is at least 1, so the loop runs even when the calendars are equal or very
		// close.
		long estimate = Math.max((long)Math.floor((double)mils / (double)unitMils), 1);
		long increments = 0;
	
		// Iterate until the spread of +/- the estimate is complete
		while (estimate > 0) {
			// Adds the guess, and on overshoot undoes it and halves it. For days from Jan 1 00:00
			// to Jan 4 12:00, a guess of 3 lands on Jan 4 (count 3). The next 3 overshoots to Jan
			// 7, so the guess becomes 1. Jan 5 also overshoots, 1/2 gives 0, and the result is 3.
			add(first, timeUnit, estimate);
			if (first.after(second)) {
				this.add(first, timeUnit, -1 * estimate);
				estimate = (long)Math.floor(estimate / 2);
			} else {
				increments += estimate;
			}
		}
	
		// A whole-unit count that is never negative and does not depend on the order of the
		// arguments.
		return increments;
	}

	@Override
	public void add(Calendar cal, int dateField, long value) {
		// Calendar.add takes an int, so amounts beyond the int range, either way, are applied in
		// int-sized chunks.
		while (value > Integer.MAX_VALUE) {
			// For example, 3,000,000,000 is applied as 2,147,483,647 and then 852,516,353.
			cal.add(dateField, Integer.MAX_VALUE);
			value -= Integer.MAX_VALUE;
		}
		while (value < Integer.MIN_VALUE) {
			cal.add(dateField, Integer.MIN_VALUE);
			// Subtracting MIN_VALUE adds 2,147,483,648, which moves a negative remainder toward
			// zero.
			value -= Integer.MIN_VALUE;
		}
		
		cal.add(dateField, (int)value);
	}

}
