package com.weldatra.wwdiary.pointlog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Food log entry whose servings can be set from a number or text and whose points can override the
 * description's value.
 */
public class FoodLogEntry extends PointLogEntry {

    /**
     * Null means no override; getPoints then defers to the parent.
     */
    private Number points;

    public FoodLogEntry(IPointLogManager logmgr, ItemDescription desc) {
        super(logmgr, desc);
    }

    public FoodLogEntry setServings(Number servings) {
        // A null argument leaves the previous servings untouched.
        if (servings != null) {
            this.servings = servings;
        }
        return this;
    }

    public FoodLogEntry setServings(String servings) {
        try {
            // Parsed with the US locale, so 1.5 means one and a half whatever the default locale;
            // text that fails to parse leaves servings unchanged.
            return setServings(DecimalFormat.getInstance(Locale.US).parse(servings));
        } catch (ParseException e) {
            return this;
        }
    }

    public FoodLogEntry setPoints(Number points) {
        this.points = points;
        return this;
    }

    @Override
    public Number getPoints() {
        if (this.points == null) {
            return super.getPoints();
        }
        return this.points;
    }

}
