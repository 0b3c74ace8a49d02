/*
 * Sets out a small cursor contract: typed reads of a column by index, moves that return a boolean
 * result, position checks and column lookup by name.
 */
package com.weldatra.wwdiary.util.sql;

public interface ISimpleCursor {
	byte[] getBytes(int index);
	int getInt(int index);
	long getLong(int index);
	short getShort(int index);
	double getDouble(int index);
	float getFloat(int index);
	String getString(int index);
	boolean isNull(int index);
	boolean first();
	boolean last();
	boolean next();
	boolean previous();
	boolean absolute(int position);
	boolean relative(int amount);
	boolean isClosed();
	void close();
	int getRow();
	boolean isFirst();
	boolean isLast();
	boolean isBeforeFirst();
	boolean isAfterLast();
	int findColumn(String column);
}
