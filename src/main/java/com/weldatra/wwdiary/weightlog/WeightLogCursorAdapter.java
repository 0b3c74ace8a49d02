/*
 * Renders weight log rows in three layouts, chosen per row by comparing the entry date with the
 * goal start date kept in the preference service. getItemViewType moves the shared cursor, and
 * newView relies on that to inflate the matching layout and attach a Holder. bindView fills the
 * holder's views and stores the raw weight and date on it, which the fragment's context menu later
 * reads from the row's tag.
 */
package com.weldatra.wwdiary.weightlog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.Util;
import com.google.inject.Injector;

import java.text.NumberFormat;
import java.util.Calendar;

import javax.inject.Inject;

public class WeightLogCursorAdapter extends CursorAdapter {

	@Inject
	private IPreferenceService prefs;
	/**
	 * Resolved once from the constructor's cursor, so cursors swapped in later through
	 * changeCursor need the same column order for this index to stay valid.
	 */
	private int _dateindex;

	private static final int _goal_layout = R.layout.weight_log_entry_goal;
	private static final int _goal_progress_layout = R.layout.weight_log_entry_goal_progress;
	private static final int _regular_layout = R.layout.weight_log_entry;

	public static final CharSequence DATE_STRING_FORMAT = "EEE, MMM dd";

	private final Context context;

	/**
	 * Passing false turns off automatic requery, so new data arrives as a fresh cursor from the
	 * caller. Members are injected here because getItemViewType needs prefs.
	 */
	public WeightLogCursorAdapter(Injector injector, Context context, Cursor c) {
		super(context, c, false);
		this.context = context;
		injector.injectMembers(this);
		_dateindex = c.getColumnIndex("date");
	}

	@Override
	protected void onContentChanged() {
		try {
			super.onContentChanged();
		}
		catch(Throwable t) {
			Util.sendErrorReport(context, t, getCursor().isClosed());
		}
	}

	/**
	 * Per-row cache of the two text views plus the raw weight and epoch-millisecond date, set as
	 * the row's tag so code outside the adapter can recover the entry.
	 */
	public static class Holder {
		public TextView date;
		public TextView weight;

		public float nWeight;
		public long nDate;
	}

	/**
	 * Used only for GOAL_PROGRESS rows. lbs is the amount lost since the goal start (positive for
	 * a loss), and the two strings are filled only when a start weight is stored.
	 */
	public static class ProgressHolder extends Holder {
		public TextView delta;

		public float lbs;
		public String deltaNumber;
		public String deltaPercent;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View v = null;

		Holder holder = null;
		// getItemViewType moves the cursor to its current position, so the cursor stays on the row
		// being created.
		int itemViewType = getItemViewType(cursor.getPosition());
		switch(itemViewType) {
			case Constants.WeightLogGoalTypes.GOAL_START:
				v = LayoutInflater.from(context).inflate(_goal_layout, parent, false);
				holder = new Holder();
				break;
			case Constants.WeightLogGoalTypes.GOAL_PROGRESS:
				v = LayoutInflater.from(context).inflate(_goal_progress_layout, parent, false);
				holder = new ProgressHolder();
				((ProgressHolder)holder).delta = (TextView) v.findViewById(R.id.weight_log_entry_change);
				break;
			case Constants.WeightLogGoalTypes.NON_GOAL:
				v = LayoutInflater.from(context).inflate(_regular_layout, parent, false);
				holder = new Holder();
				break;
		}

		holder.date = (TextView) v.findViewById(R.id.weight_log_entry_date);
		holder.weight = (TextView) v.findViewById(R.id.weight_log_entry_weight);
		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		Typeface font = WWDiary.getFont();
		int size = WWDiary.getFontSize();
		Holder holder = (Holder) view.getTag();

		final float currentweight = cursor.getFloat(cursor.getColumnIndex("weight"));
		float startweight = prefs.getAsFloat("weightlog.goalstartweight", 0f);
		// A start weight of 0, the default when none is stored, skips the delta. Example: start
		// 200 and current 190 give deltaweight -10, lbs 10 and abs(-10/200) formatted as 5%. Start
		// 200 and current 204 give deltaweight 4, so the text is a plus sign, the formatted 4,
		// then 2% in parentheses.
		if(startweight > 0 && holder instanceof ProgressHolder) {
			float deltaweight = currentweight - startweight;
			ProgressHolder progholder = (ProgressHolder) holder;
			progholder.lbs = -1 * (deltaweight);
			progholder.deltaNumber = Util.getFormattedWeightNoUnits(context, progholder.lbs);
			progholder.deltaPercent = NumberFormat.getPercentInstance().format(Math.abs(deltaweight / startweight));
			StringBuffer sb = new StringBuffer();
			if(deltaweight > 0) {
				sb.append("+");
			}
			sb.append(Util.getFormattedWeightNoUnits(context, deltaweight)).append('(').append(progholder.deltaPercent).append(')');
			progholder.delta.setText(sb.toString());
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(cursor.getLong(_dateindex));
		holder.date.setText(DateFormat.format(DATE_STRING_FORMAT, calendar));
		holder.weight.setText(Util.getFormattedWeight(context, currentweight));

		holder.nWeight = currentweight;
		// Holds the raw date column value, which the fragment matches exactly against the stored
		// goal start date.
		holder.nDate = calendar.getTimeInMillis();

		// Typefaces are compared by reference. The text size is reapplied on every bind.
		if(font != null) {
			if(holder.date.getTypeface() != font) {
				holder.date.setTypeface(font);
			}
			holder.date.setTextSize(size);
			if(holder.weight.getTypeface() != font) {
				holder.weight.setTypeface(font);
			}
			holder.weight.setTextSize(size);
			if(holder instanceof ProgressHolder) {
				ProgressHolder h = (ProgressHolder) holder;
				if(h.delta.getTypeface() != font) {
					h.delta.setTypeface(font);
				}
				h.delta.setTextSize(size);
			}
		}
	}

	/**
	 * Moves the shared cursor to position as a side effect. With no goal (-1), or for entries
	 * before the goal start, the row is regular (NON_GOAL). The goal start entry itself is
	 * GOAL_START, and later entries are progress rows (GOAL_PROGRESS).
	 */
	@Override
	public int getItemViewType(int position) {

		Cursor cursor = getCursor();
		cursor.moveToPosition(position);

		// Read on every call, so a new goal start takes effect as soon as the list asks for row
		// types again.
		long goalstartdate = prefs.getAsLong("weightlog.goalstartdate", -1);
		long entrydate = cursor.getLong(cursor.getColumnIndex("date"));

		if(goalstartdate == -1 || entrydate < goalstartdate) {
			return Constants.WeightLogGoalTypes.NON_GOAL;
		}
		else if (entrydate == goalstartdate) {
			return Constants.WeightLogGoalTypes.GOAL_START;
		}
		else {
			return Constants.WeightLogGoalTypes.GOAL_PROGRESS;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three values getItemViewType returns, so the list recycles each layout
		// only into rows of the same type.
		return 3;
	}

}
