/*
 * Log entry for activities, adding nothing beyond its parent's constructor.
 */
package com.weldatra.wwdiary.pointlog;

public class ActivityLogEntry extends PointLogEntry {

    public ActivityLogEntry(IPointLogManager logmgr, ItemDescription desc) {
        super(logmgr, desc);
    }

}
