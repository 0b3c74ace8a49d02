/*
 * A single callback that passes the water, veggie, dairy and oil values as strings, and the
 * activity and point figures as Doubles.
 */
package com.weldatra.wwdiary.util;

public interface DayChangeListener {
	public void OnDayChange(String water, String veggie, String dairy, String oil, Double activityUsed, Double activityEarned, Double weeklyUsed, Double pointsUsed, Double pointAllowance, String weeklyAllowance);
}
