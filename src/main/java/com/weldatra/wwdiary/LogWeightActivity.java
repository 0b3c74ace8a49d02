/*
 * Lets the user record a weigh-in for a chosen date, optionally editing an existing entry.
 * onCreate prefills the date picker and weight field from the "date", "weight", "editid" and
 * "currentgoal" extras. OK validates the text, stores the weight through Util.updateUserWeight
 * and, for the current goal, also saves the goal start date and weight as preferences.
 */
package com.weldatra.wwdiary;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.util.Util;

import java.text.DecimalFormat;
import java.util.Calendar;

import javax.inject.Inject;

public class LogWeightActivity extends BaseWWDiaryActivity implements
		OnClickListener {

	private static DecimalFormat FORMAT;

	static {
		// A default-locale number formatter that omits the decimal separator for whole numbers.
		FORMAT = (DecimalFormat) DecimalFormat.getInstance();
		FORMAT.setDecimalSeparatorAlwaysShown(false);
	}

	@Inject
	private IPreferenceService prefs;

	private Button _ok;
	/**
	 * Stays null unless the "editid" extra is present, and is passed to updateUserWeight
	 * unchanged.
	 */
	private Long _editId;
	private boolean _isCurrentGoal = false;
	private EditText _weight;
	private DatePicker _date;
	private Calendar _calendar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts at today; a "date" extra in epoch milliseconds replaces it. Calendar.MONTH and
		// DatePicker months are both zero-based, so they pass through directly.
		_calendar = dateUtil.today();
		try {
			setContentView(R.layout.dialog_weighin);
			this.setTitle(getString(R.string.menu_title_weighin));
			Bundle extras = getIntent().getExtras();
			_date = (DatePicker) findViewById(R.id.weighin_date);

			if (extras != null && extras.containsKey("date")) {
				_calendar.setTimeInMillis(extras.getLong("date"));
			}
			_date.updateDate(_calendar.get(Calendar.YEAR), _calendar
					.get(Calendar.MONTH), _calendar
					.get(Calendar.DAY_OF_MONTH));

			_weight = (EditText) findViewById(R.id.weight_field);
			_weight.setImeOptions(EditorInfo.IME_ACTION_DONE);
			if (extras != null && extras.containsKey("weight")) {
				float w = extras.getFloat("weight");
				_weight.setText(Util
						.getFormattedWeight(this, w));
			}
			if (extras != null && extras.containsKey("editid")) {
				_editId = extras.getLong("editid");
			}
			
			if (extras != null) {
				_isCurrentGoal = extras.getBoolean("currentgoal", false);
			}

			_ok = (Button) findViewById(R.id.item_ok);
			_ok.setOnClickListener(this);
			findViewById(R.id.item_cancel).setOnClickListener(this);
		} catch (Throwable t) {
			Util.sendErrorReport(this, t);
		}

	}

	@Override
	public void onClick(View button) {
		int id = button.getId();
		if (id == R.id.item_ok) {
			// Only the date parts are copied from the picker, so the calendar keeps the
			// time-of-day fields it already had.
			_calendar.set(Calendar.YEAR, _date.getYear());
			_calendar.set(Calendar.MONTH, _date.getMonth());
			_calendar.set(Calendar.DAY_OF_MONTH, _date.getDayOfMonth());

			// Trimming makes a whitespace-only entry count as blank.
			String weightString = _weight.getText().toString().trim();
			if (weightString == null || weightString.equals("")) {
				Toast.makeText(this, R.string.dpa_weight_blank,
						Toast.LENGTH_LONG).show();
				return;
			}
			double weight = DPACalculatorActivity.evalWeight(this, weightString);
			// evalWeight returns -1 to reject the input; returning here keeps the dialog open.
			if (weight == -1) {
				return;
			}
			Float weightF = Util.updateUserWeight(
					this, weight, _calendar, _editId, true);
			if (_isCurrentGoal) {
				// The start date is stored as a decimal string of epoch milliseconds, and the
				// weight uses the value returned by updateUserWeight rather than the raw input.
				prefs.set("weightlog.goalstartdate", Long.toString(_calendar.getTimeInMillis(), 10));
				prefs.set("weightlog.goalstartweight", Float.toString(weightF.floatValue()));
			}

			finish();
		} else if (id == R.id.item_cancel) {
			finish();
		}

	}

}
