/*
 * Supplies the first day of the week by parsing the stored week-start preference as an integer,
 * with 1 as the default; the time-based variant ignores its argument.
 */
package com.weldatra.wwdiary.util;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.prefservice.IPreferenceService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DateUtil extends AbstractDateUtil {
	private IPreferenceService prefs;

	@Inject
	public DateUtil(IPreferenceService prefs) {
		this.prefs = prefs;
	}

	@Override
	public int getWeekStarts() {
		return Integer.parseInt(prefs.getAsString(R.string.preference_key_weekstart, "1"));
	}

	@Override
	public int getWeekStarts(long when) {
		return getWeekStarts();
	}
}
