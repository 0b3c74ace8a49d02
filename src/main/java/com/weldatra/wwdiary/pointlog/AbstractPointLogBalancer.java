/*
 * Computes the daily point allowance and balances a day's food overspend against activity and
 * weekly points. balance reads an IPointLogSnapshot and works out how much of the overspend to
 * draw from each pool. If those amounts differ from what the day already recorded, it runs the
 * callable from getRecordBalanceCallable, which writes each changed amount through the subclass's
 * recordBalance. getPointAllowance picks a manual value, a table-based estimate, or a formula
 * evaluated with the math parser from weight, height, age, sex and adjustment settings. Subclasses
 * supply settings, lookup tables, row ids and error callbacks through the abstract hooks, and the
 * eval methods report parse failures through those callbacks.
 */
package com.weldatra.wwdiary.pointlog;

import com.altatix.mathparser.IMathParser;
import com.altatix.mathparser.MathParserFactory;
import com.weldatra.wwdiary.util.Round;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

public abstract class AbstractPointLogBalancer implements IPointLogBalancer {
    /**
     * Locale-default number format shared by evalAge and evalAdjust, so the accepted decimal
     * separator follows the default locale.
     */
    private static final DecimalFormat FORMAT = (DecimalFormat) DecimalFormat.getInstance();

    static {
        FORMAT.setDecimalSeparatorAlwaysShown(false);
    }

    /*
     * Balance entire point log.
     */
    public void balance(final IPointLogSnapshot stats) {
        // calculate balance
        double balanceWp = 0D;
        double balanceAp = 0D;
        // A negative remaining is the food overspend; at zero or above no extra points are drawn
        // and both balances stay 0, which clears any amounts recorded earlier today.
        double remaining = stats.getAllowance() - stats.getUsedFoodPoints();
        if (remaining < 0) {
            // Using more than allocated food points
            double currWp = stats.getTotalWeeklyPoints() - stats.getUsedWeeklyPoints() + stats.getUsedWeeklyPointsToday();
            double currAp = stats.getEarnedActivityPoints() - stats.getUsedActivityPoints() + stats.getUsedActivityPointsToday();

            // Take extras from the activity or weekly points depending on settings
            if (isActivityPointsFirst()) {
                // Worked example: allowance 20 and food used 26 give remaining -6; with 4 activity
                // points available, balanceAp = ceil(min(6, 4)) = 4, remaining becomes -2 and,
                // given at least 2 weekly points, balanceWp = 2. Math.ceil rounds a fractional
                // draw up, so a 2.5 deficit draws 3.
                balanceAp = Math.ceil(Math.min(Math.abs(remaining), currAp));
                remaining = remaining + balanceAp;
                if (remaining < 0) {
                    balanceWp = Math.ceil(Math.min(Math.abs(remaining), currWp));
                }
            } else {
                // Same draw in the opposite order: weekly points first, activity points only for
                // what is still uncovered.
                balanceWp = Math.ceil(Math.min(Math.abs(remaining), currWp));
                remaining = remaining + balanceWp;
                if (remaining < 0) {
                    balanceAp = Math.ceil(Math.min(Math.abs(remaining), currAp));
                }
            }
        }

        // Returns early when balancing is disabled, or when the amounts match today's recorded
        // ones.
        if (!isAllowedToBalance() ||
                (balanceAp == stats.getUsedActivityPointsToday() &&
                balanceWp == stats.getUsedWeeklyPointsToday())) {
            // no changes to record
            return;
        }
        try {
            // A null callable from an override means nothing is written; any checked exception
            // from call() is rethrown wrapped in a RuntimeException.
            Callable<Boolean> callable = getRecordBalanceCallable(stats, balanceAp, balanceWp);
            if (callable != null) {
                callable.call();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An override returning false makes balance compute the amounts but never write them.
     */
    protected boolean isAllowedToBalance() {
        return true;
    }

    /**
     * Writes points for the given day into the row identified by rowId; the boolean result is
     * OR-ed into the callable's return value.
     */
    protected abstract boolean recordBalance(Calendar day, long rowId, double points);

    /**
     * Builds the write step without running it; each pool is written only when its new amount
     * differs from today's recorded one, and the result is true if any recordBalance call returned
     * true.
     */
    protected Callable<Boolean> getRecordBalanceCallable(final IPointLogSnapshot stats, final double useAp, final double useWp) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Boolean balanced = false;
                if (useWp != stats.getUsedWeeklyPointsToday()) {
                    balanced |= recordBalance(stats.getDay(), AbstractPointLogBalancer.this.getWeeklyPointsRowID(), useWp);
                }
                if (useAp != stats.getUsedActivityPointsToday()) {
                    balanced |= recordBalance(stats.getDay(), AbstractPointLogBalancer.this.getActivityPointsRowID(), useAp);
                }
                return balanced;
            }
        };
    }

    public Double getPointAllowance(Calendar date) {
        // Three modes: the manual value when auto-calculation is off, the index-table estimate
        // when the old-calculation flag is set, otherwise the formula-based one.
        if (!isAllowanceAutoCalc()) {
            return getManualPointAllowance();
        } else if (isAllowanceAutoCalcOld()) {
            return getAllowanceAutoCalcOld(date);
        } else {
            return getAllowanceAutoCalc(date);
        }
    }

    protected Double getAllowanceAutoCalc(Calendar date) {
        Double points = null;
        
        // Dated weight first, then the last saved weight; either may be -1, which later selects
        // the manual allowance.
        Float weightInKg = getWeight(date);

        // Load from settings if we couldn't parse/find the weight to our date
        if (weightInKg == null) {
            weightInKg = getLastSavedUserWeight();
        }

        //convert pounds to kilograms
        if (weightInKg != null && weightInKg != -1) {
            // Pound-to-kilogram factor; -1 is skipped so it still works as a marker below.
            weightInKg = weightInKg * 0.45359236F;
        }

        String heightStr = getHeightString();
        String ageStr = getAgeString();

        Boolean isMale = isMale();
        String adjustStr = getAdjustmentString();

        // Missing inputs return null after notifying; an unparsable height or age, or a failed
        // formula, falls back to the manual allowance instead.
        if ((weightInKg == null) || (heightStr == null) || heightStr.equals("") || (ageStr == null) || ageStr.equals("") || (isMale == null)) {
            notifyMissingCalculatorValues();
        } else {
            if ((weightInKg == -1)) {
                points = getManualPointAllowance();
            } else {
                double height = evalHeight(heightStr);
                if (height == -1) {
                    points = getManualPointAllowance();
                } else {
                    int age = evalAge(ageStr);
                    if (age == -1) {
                        points = getManualPointAllowance();
                    } else {
                        double adjust = evalAdjust(adjustStr);
                        points = evalDPA(weightInKg, height, age, isMale, adjust);
                        if (points == null) {
                            points = getManualPointAllowance();
                        }
                    }
                }
            }
        }

        return points;
    }

    public Double getAllowanceAutoCalcOld(Calendar date) {
        Double points = null;
        Integer sexInt = getSex();
        Integer heightIndex = getHeight();
        Integer activityIndex = getActivityLevel();
        Integer ageIndex = getAge();
        Integer ageOffsetInt = isNursing();

        if ((sexInt == null) || (heightIndex == null) || (activityIndex == null) || (ageIndex == null) || (ageOffsetInt == null)) {
            notifyMissingCalculatorValues();
        } else {
            Float weightInKg = getWeight(date);

            if (weightInKg != null) {
                int[] heightArray = getHeightArray();
                int[] activityArray = getActivityArray();
                int[] ageArray = getAgeArray();
                int[] ageOffsetArray = getNursingArray();

                // Weight is floored, divided by the first weight-table entry and floored again
                // (81.7 with divisor 10 gives 8), then the raw sex value and four table entries
                // are added; an index past a table's end uses its last entry.
                points = Double.valueOf(Math.floor(Math.floor(weightInKg)/(getWeightArray()[0]))
                        + sexInt + ageArray[(ageIndex >= ageArray.length) ? ageArray.length - 1 : ageIndex]
                        + heightArray[(heightIndex >= heightArray.length) ? heightArray.length - 1 : heightIndex]
                        + activityArray[(activityIndex >= activityArray.length) ? activityArray.length - 1 : activityIndex]
                        + ageOffsetArray[(ageOffsetInt >= ageOffsetArray.length) ? ageOffsetArray.length - 1 : ageOffsetInt]);
                // Clamps the sum into the range given by the first two entries of getMinMaxPoints.
                points = Math.min(Math.max(points, getMinMaxPoints()[0]), getMinMaxPoints()[1]);
            } else {
                points = getManualPointAllowance();
            }
        }

        return points;
    }

    public Boolean isMale() {
        String sex = getSexString();
        // True only for the exact lowercase string male; null when no sex string is stored.
        return (sex == null) ? null : sex.equals("male");
    }

    public double evalHeight(String expression) {
        double height;
        // Rewrites number-unit pairs as products, so 5 ft 10 in becomes (ft * 5) (in * 10); the
        // next pattern joins two adjacent groups with a plus, giving (ft * 5) + (in * 10).
        expression = expression.replaceAll("([0-9,.]+)\\s*([a-zA-Z]+)", "($2 * $1)");
        expression = expression.replaceAll("([(][^)]+[)])[^+(]*([(][^)]+[)])", "$1 + $2");
        IMathParser parser = MathParserFactory.create();
        parser.setExpression(expression);
        try {
            // Units are variables scaled to meters, so the example evaluates to 1.524 + 0.254 =
            // 1.778; an expression that fails the unit-character check is rejected and reported
            // like any parse error, returning -1.
            if (expression.matches(".*[a-zA-z].*")) {
                parser.setVariable("meters", 1D);
                parser.setVariable("m", 1D);
                parser.setVariable("ft", .3048D);
                parser.setVariable("feet", .3048D);
                parser.setVariable("in", .0254D);
                parser.setVariable("ins", .0254D);
                parser.setVariable("inches", .0254D);
                height = parser.evaluate();
            } else {
                throw new Exception("No units");
            }
        } catch (Exception e) {
            notifyHeightError(expression, e);
            height = -1;
        }
        return height;
    }

    public int evalAge(String expression) {
        int age;

        try {
            // The parse takes a leading number and stops at the first character it can't use, so
            // 34 years yields 34; intValue truncates 34.7 to 34. Failure returns -1 after
            // notifying.
            age = FORMAT.parse(expression).intValue();
        } catch (Exception e) {
            notifyAgeError(expression, e);
            age = -1;
        }

        return age;
    }

    public double evalAdjust(String expression) {
        double adjust = 0;
        // Null or empty means no adjustment; an unparsable value is reported but still yields 0.
        if (expression != null && !expression.equals("")) {
            try {
                adjust = FORMAT.parse(expression).doubleValue();
            } catch (Exception e) {
                notifyAdjustError(expression, e);
            }
        }
        return adjust;
    }

    public Double evalDPA(double weight, double height, int age, boolean isMale, double adjust) {
        Double points = null;
        
        try {
            IMathParser parser = MathParserFactory.create();
            parser.deleteAllVars();
            // Registers round only when the parser lacks it, since the expression from
            // getDPACalcExpression may call it.
            if (!parser.isFunction("round")) { // add function if needed
                parser.createFunc("round", new Round());
            }
            parser.setVariable("weight", weight);
            parser.setVariable("height", height);
            parser.setVariable("age", age);
            parser.setVariable("adjust", adjust);
            parser.setExpression(getDPACalcExpression(isMale));
            // Casting through int truncates toward zero, so 27.9 becomes 27.0; any parser error
            // leaves points null after notifying, which getAllowanceAutoCalc turns into the manual
            // allowance.
            points = (double) (int) parser.evaluate();
        } catch (Exception e) {
            notifyDPAError(e, weight, height, age, isMale, adjust);
        }
        return points;
    }

    /**
     * Hooks a subclass fills in: settings as strings or indices, lookup tables, the manual
     * allowance, the formula source and the error callbacks.
     */
    protected abstract boolean isAllowanceAutoCalc();
    protected abstract boolean isAllowanceAutoCalcOld();
    protected abstract String getAdjustmentString();
    protected abstract String getAgeString();
    protected abstract String getHeightString();
    protected abstract Integer getHeight();
    protected abstract String getSexString();
    protected abstract Integer getSex();
    protected abstract Integer getActivityLevel();
    protected abstract void notifyMissingCalculatorValues();
    protected abstract Integer getAge();
    protected abstract Integer isNursing();
    protected abstract Double getManualPointAllowance();
    protected abstract int[] getActivityArray();
    protected abstract int[] getAgeArray();
    protected abstract int[] getHeightArray();
    protected abstract int[] getNursingArray();
    protected abstract int[] getSexArray();
    protected abstract int[] getWeightArray();
    protected abstract int[] getMinMaxPoints();
    protected abstract void notifyHeightError(String expression, Exception e);
    protected abstract void notifyAgeError(String expression, Exception e);
    protected abstract void notifyAdjustError(String expression, Exception e);
    protected abstract void notifyDPAError(Exception e, double weight, double height, int age, boolean isMale, double adjust);
    protected abstract String getDPACalcExpression(boolean isMale);
}
