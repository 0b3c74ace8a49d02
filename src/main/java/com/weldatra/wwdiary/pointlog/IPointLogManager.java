/*
 * Inserts and updates point log entries asynchronously, returning results as futures, and looks up
 * an item description's id.
 */
package com.weldatra.wwdiary.pointlog;

import java.util.concurrent.Future;

public interface IPointLogManager {
    Future<Long> insertPointLogEntry(PointLogEntry row);
    Future<Integer> updatePointLogEntry(long rowId, PointLogEntry row);
    Long getDescriptionId(ItemDescription item);
}
