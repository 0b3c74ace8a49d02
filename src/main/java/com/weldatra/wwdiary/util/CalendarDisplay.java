/*
 * A one-method interface that takes a Calendar to switch to.
 */
package com.weldatra.wwdiary.util;

import java.util.Calendar;

public interface CalendarDisplay {
	
	public void changeDisplayTo(Calendar newCalendar);
}
