package com.weldatra.wwdiary.util;

import java.util.Calendar;

public interface IDateUtil {
	/**
	 * Date pattern letters: full weekday name, short month name, two-digit day and four-digit
	 * year, with the weekday split off by " - ".
	 */
	static final CharSequence DATE_STRING_FORMAT = createDateStringFormat();

	/**
	 * Returns a TimeZone-aware Calendar. All {@link Calendar} instances returned should have the time zeroed out.
	 */
	Calendar dayZero();

    /**
     * Returns a TimeZone-aware Calendar. All {@link Calendar} instances returned should have the time zeroed out.
     */
    Calendar dayZero(Calendar from);

	/**
	 * Returns the current time
	 */
	Calendar now();
    Calendar now(Calendar from);

    Calendar today();

    Calendar today(Calendar from);

    /**
     * Checks whether the given instant falls on the same calendar day as today.
     */
    boolean isToday(Calendar from);

	int getWeekStarts();

    int getWeekStarts(long when);

    long difference(Calendar day1, Calendar day2, int units);

	/**
	 * Given a date that is in the [Calendar.DayWeekStarts, Calendar.DayWeekStarts)
	 * timespan, return a Calendar set to the beginning of that week
	 */
	Calendar beginningOfWeek(Calendar anyDayOfWeek);

	/**
	 * Given a date that is in the [Calendar.DayWeekStarts, Calendar.DayWeekStarts)
	 * timespan, return a Calendar set to the end of that week
	 */
	Calendar endOfWeek(Calendar anyDayOfWeek);

	/**
	 * Similar to {@link Calendar#add(int, int)}, but properly propagates larger units of increment.
	 * 
	 * If the units specified have subdivisions which require increment, then we must ensure the time zone
	 * adjustments are made accurately according to the Timezone the user is specifying. Otherwise,
	 * {@link Calendar#add(int, int)} alone may produce wrong results around daylight saving changes.
	 */
	void add(Calendar toIncrement, int of, long amount);

	/**
	 * This is just a convenience method for seeing if two {@link Calendar}s are at the same exact instant. Note
	 * that {@link Calendar#equals(Object)} considers TimeZone parameters in determining equality, which may not
	 * be what you want.
	 */
	boolean isEqual(Calendar cal1, Calendar cal2);

	/**
	 * Zeroes out the time, leaving the date
	 */
	Calendar zeroOutTime(Calendar cal);

	Calendar endOfDay(Calendar cal);

	/**
	 * Static interface method, so the constant above is built once, when the interface is first
	 * initialized.
	 */
	static CharSequence createDateStringFormat() {
		return "EEEE - MMM dd, yyyy";
	}
}
