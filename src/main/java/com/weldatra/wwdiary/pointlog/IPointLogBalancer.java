/*
 * Operations for balancing a day's point overspend and calculating the daily allowance, including
 * the row ids that balanced points are written to, which pool is drawn first, and parsers for
 * height, age and adjustment settings.
 */
package com.weldatra.wwdiary.pointlog;

import java.util.Calendar;

public interface IPointLogBalancer {
    long getActivityPointsRowID();

    long getWeeklyPointsRowID();

    /*
     * Balance entire point log.
     */
    void balance(IPointLogSnapshot stats);

    Float getLastSavedUserWeight();

    Float getWeight(Calendar date);

    Double getAllowanceAutoCalcOld(Calendar date);

    Double getPointAllowance(Calendar date);

    boolean isActivityPointsFirst();

    Boolean isMale();

    double evalHeight(String expression);

    int evalAge(String expression);

    double evalAdjust(String expression);

    Double evalDPA(double weight, double height, int age, boolean isMale, double adjust);
}
