/*
 * Gives the ids and descriptions of the weekly and activity points rows.
 */
package com.weldatra.wwdiary.util.sql;

public interface IRowTypeUtil {
	long getWeeklyPointsRowID();
	
	String getWeeklyPointsRowDescription();
	
	long getActivityPointsRowID();
	
	String getActivityPointsRowDescription();
	
	void clearState();
}
