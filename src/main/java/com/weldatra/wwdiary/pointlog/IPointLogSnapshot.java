/*
 * Figures for one day read by the balancer: allowance, food used, earned and used activity and
 * weekly points, and what today already drew from each pool.
 */
package com.weldatra.wwdiary.pointlog;

import java.util.Calendar;

public interface IPointLogSnapshot {
    double getAllowance();
    Calendar getDay();
    double getEarnedActivityPoints();
    double getUsedActivityPoints();
    double getTotalWeeklyPoints();
    double getUsedWeeklyPoints();
    double getUsedFoodPoints();
    double getUsedActivityPointsToday();
    double getUsedWeeklyPointsToday();

    /**
     * Checklist totals; balance does not read them.
     */
    double getUsedWater();
    double getUsedVeggie();
    double getUsedDairy();
    double getUsedOil();
}
