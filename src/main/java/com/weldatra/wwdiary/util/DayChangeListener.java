package com.weldatra.wwdiary.util;

public interface DayChangeListener {
	/**
	 * All numeric parameters are boxed Doubles, so implementations must handle null.
	 */
	public void OnDayChange(String timeStamp, String weekStart, String weeEnd, String dateDisplay, Double pointAllowance, Double pointsEaten, Double pointsRemaining, Double weight, Double goalWeight, String goalWeightString);
}
