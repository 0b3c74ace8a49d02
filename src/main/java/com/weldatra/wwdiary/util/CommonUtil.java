package com.weldatra.wwdiary.util;

public class CommonUtil {

	/**
	 * True when any of the given values is null.
	 */
	public static boolean isAnyNull(Object... values) {
		for (Object value : values) {
			if (value == null) {
				return true;
			}
		}
		return false;
	}
}
