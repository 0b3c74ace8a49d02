/*
 * Item description whose type code is "1"; otherwise it keeps the base description and points.
 */
package com.weldatra.wwdiary.pointlog;

public class ActivityDescription extends ItemDescription {

    public ActivityDescription(String description, Number points) {
        super(description, points);
    }

    @Override
    public String getType() {
        return "1";
    }
}
