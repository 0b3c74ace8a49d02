/*
 * Builds a nutrition-entry form whose fields depend on the point-formula preferences, prefills
 * those fields from the fragment arguments or the host intent, and returns the entered values with
 * a computed point value. onActivityCreated injects dependencies, inflates each enabled field into
 * one or two containers, records it in _activeViews and fills it through insertValue, then wires
 * the focus order and the clear button. The other methods all walk _activeViews, so they only see
 * fields after onActivityCreated has run. When the host is FoodCalculatorActivity, pressing OK
 * calls setValuesInBundle, which packs the values under the same keys insertValue reads, and the
 * bundle goes back as a result extra.
 */
package com.weldatra.wwdiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class FoodCalculatorFragment extends Fragment implements
		OnClickListener {

	public static final String KEY_DISABLED = "KEY_DISABLED";
	public static final String KEY_NO_CLEAR = "KEY_NO_CLEAR";
	public static final String KEY_SAVED_STATE = "KEY_SAVED_STATE";
	public static final String KEY_MESSAGE = "KEY_MESSAGE";
	public static final String KEY_HAS_FOCUS = "KEY_HAS_FOCUS";
	public static final String EXTRA_CALCULATOR_RESULTS = "com.weldatra.wwdiary.calculator.results";
	
	@Inject
	private Context context;
	@Inject
	private IPreferenceService prefs;

	private Activity activity;
	private EditText _fat;
	private EditText _satfat;
	private EditText _carbs;
	private EditText _calories;
	private EditText _fiber;
	private EditText _protein;
	private EditText _sugar;
	private TextView _message;
	private LinearLayout _container1;
	private LinearLayout _container2;
	private Button _clear;
	private LayoutInflater _inflater;

	/**
	 * Fields in the order they were added; this order drives focus chaining, clearing, the empty
	 * and full checks, and state saving.
	 */
	private List<EditText> _activeViews = new ArrayList<EditText>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_inflater = inflater;
		ViewGroup layout = (ViewGroup) inflater.inflate(
				R.layout.food_calculator_fragment, container, false);

		_container1 = (LinearLayout) layout
				.findViewById(R.id.food_calculator_container);
		_container2 = (LinearLayout) layout
				.findViewById(R.id.food_calculator_container2);
		_message = (TextView)layout.findViewById(R.id.message);
		
		return layout;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Injection happens here rather than in onCreateView, so context and prefs are null until
		// this point.
		WWDiary.getInjector().injectMembers(this);
		
		if (activity == null) {
			activity = getActivity();
		}
		
		// Fragment arguments win; the host intent's extras are used only when there are none, and
		// an empty bundle when neither has any.
		Bundle args = getArguments();
		if (args == null && activity != null) {
			args = activity.getIntent().getExtras();
		}
		if (args == null) {
			args = new Bundle();
		}

		final LayoutInflater inflater = _inflater;
		
		View view;
		// With a second container, fields alternate between the two containers.
		int direction = _container2 == null ? 1 : -1;
		int odd = direction;
		boolean calc;
		// With the formula off, fat, carbs, fiber and protein always appear and calories,
		// saturated fat and sugar never do. With it on, each field appears only if its own
		// preference is set.
		calc = prefs.getAsBoolean(R.string.preference_key_use_point_calc_formula, false);
		if (calc
				&& prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_calories, false)) {
			view = inflater.inflate(R.layout.food_calculator_calories, null);
			_calories = (EditText) view
					.findViewById(R.id.food_calculator_calories_value);
			_activeViews.add(_calories);
			odd = odd * direction;
			addField(view, odd);
			insertValue(_calories, args, "cal");
		}
		if (!calc
				|| prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_fat, false)) {
			view = inflater.inflate(R.layout.food_calculator_fat, null);
			_fat = (EditText) view.findViewById(R.id.food_calculator_fat_value);
			_activeViews.add(_fat);
			odd = odd * direction;
			addField(view, odd);
			insertValue(_fat, args, "fat");
		}
		
		if (calc
				&& prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_satfat, false)) {
			view = inflater.inflate(R.layout.food_calculator_satfat, null);
			_satfat = (EditText) view
					.findViewById(R.id.food_calculator_satfat_value);
			_activeViews.add(_satfat);
			odd = odd * direction;
			addField(view, odd);
			insertValue(_satfat, args, "satfat");
		}
		if (calc
				&& prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_sugar, false)) {
			view = inflater.inflate(R.layout.food_calculator_sugar, null);
			_sugar = (EditText) view
					.findViewById(R.id.food_calculator_sugar_value);
			_activeViews.add(_sugar);
			odd = odd * direction;
			addField(view, odd);
			insertValue(_sugar, args, "sugar");
		}
		if (!calc
				|| prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_carbs, false)) {
			view = inflater.inflate(R.layout.food_calculator_carbs, null);
			_carbs = (EditText) view
					.findViewById(R.id.food_calculator_carbs_value);
			_activeViews.add(_carbs);
			odd = odd * direction;
			addField(view, odd);
			insertValue(_carbs, args, "carbs");
		}
		if (!calc
				|| prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_fiber, false)) {
			view = inflater.inflate(R.layout.food_calculator_fiber, null);
			_fiber = (EditText) view
					.findViewById(R.id.food_calculator_fiber_value);
			_activeViews.add(_fiber);
			odd = odd * direction;
			addField(view, odd);
			insertValue(_fiber, args, "fiber");
		}
		if (!calc
				|| prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_protein, false)) {
			view = inflater.inflate(R.layout.food_calculator_protein, null);
			_protein = (EditText) view
					.findViewById(R.id.food_calculator_protein_value);
			_activeViews.add(_protein);
			odd = odd * direction;
			addField(view, odd);
			insertValue(_protein, args, "protein");
		}
		view = inflater.inflate(R.layout.food_calculator_clear, null);
		_clear = (Button) view.findViewById(R.id.reset_button);
		_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCalculator();
			}
		});
		// The clear button is wired and its enabled state is tracked even when KEY_NO_CLEAR keeps
		// it off screen. Skipping the add also leaves odd unchanged, so the next view takes this
		// slot.
		if (!args.getBoolean(KEY_NO_CLEAR, false)) {
			odd = odd * direction;
			addField(view, odd);
		}

		_clear.setEnabled(!isEmpty());

		// Returning false leaves the key event unconsumed, so the typed character still reaches
		// the field; the clear button's state is recomputed on every key event.
		OnKeyListener clearOnKeyListener = new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				_clear.setEnabled(!isEmpty());
				return false;
			}
		};

		// The edit layout takes the next alternating slot. odd is not updated because nothing is
		// added after it.
		if (args.getBoolean(KEY_DISABLED, false)) {
			addField(inflater.inflate(R.layout.food_calculator_edit, null),
					odd * direction);
		}
		if (args.containsKey(KEY_MESSAGE)) {
			_message.setVisibility(View.VISIBLE);
			_message.setText(args.getString(KEY_MESSAGE));
		} else {
			_message.setVisibility(View.GONE);
		}
		// Set up so that next will bring you to the next guy in line.
		EditText previous = null;
		for (EditText current : _activeViews) {
			// insertValue gives every field the same enabled state from KEY_DISABLED, so either
			// the whole chain is linked or none of it is.
			if (current.isEnabled()) {
				if (previous != null) {
					current.setNextFocusUpId(previous.getId());
					current.setNextFocusLeftId(previous.getId());
					previous.setNextFocusDownId(current.getId());
					previous.setNextFocusRightId(current.getId());
				}
				current.setOnKeyListener(clearOnKeyListener);
				// This option is read from the default shared preferences through the injected
				// context, not through the preference service.
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
						activity.getString(R.string.preference_key_hack_decimal), false)) {
					current.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
					current.setImeOptions(8192);
				}
			}
			previous = current;
		}
		// The last field hands focus to the host's OK button, and its keyboard shows a Done action
		// instead of Next.
		Button okButton = (Button)activity.findViewById(R.id.item_ok);
		if (previous != null && previous.isEnabled()) {
			if (okButton != null) {
				okButton.setNextFocusUpId(previous.getId());
				okButton.setNextFocusLeftId(previous.getId());
			}
			previous.setNextFocusDownId(R.id.item_ok);
			previous.setNextFocusRightId(R.id.item_ok);
			previous.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		// Click handling is attached only for this host; other hosts leave OK and cancel to their
		// own code.
		if (okButton != null && activity instanceof FoodCalculatorActivity) {
			okButton.setOnClickListener(this);
		}
		View cancel = activity.findViewById(R.id.item_cancel);
		if (cancel != null && activity instanceof FoodCalculatorActivity) {
			cancel.setOnClickListener(this);
		}
	}

	/**
	 * odd is always the product of ±1 values, so it is never 0 and each view lands in one of the
	 * two containers.
	 */
	private void addField(View view, int odd) {
		if (odd > 0) {
			_container1.addView(view);
		} else if (odd < 0) {
			_container2.addView(view);
		}
	}

	/**
	 * Asks for confirmation first. Only the positive button empties the fields and disables the
	 * button; dismissing or answering no changes nothing.
	 */
	private void clearCalculator() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						for (EditText view : _activeViews) {
							view.setText("");
						}
						_clear.setEnabled(false);
					}
				});
		dialogBuilder.setMessage(R.string.dialog_point_calc_clear_confirm);
		dialogBuilder.setTitle(R.string.alert_warning);
		dialogBuilder.setNegativeButton(R.string.no, null);
		dialogBuilder.create().show();
	}

	/**
	 * With no active views, isEmpty and isFull both return true.
	 */
	private boolean isEmpty() {
		boolean empty = true;
		for (EditText view : _activeViews) {
			empty &= view.getText().toString().equals("");
		}
		return empty;
	}

	private boolean isFull() {
		boolean full = true;
		for (EditText view : _activeViews) {
			full &= !view.getText().toString().equals("");
		}
		return full;
	}

	/**
	 * Fields that were never shown are null and give null. Text that does not parse, including an
	 * empty string, also gives null. DecimalFormat.parse reads a leading number, so "12abc" gives
	 * 12.
	 */
	private Float extractValue(EditText edit) {
		Float thisValue = null;
		if (edit != null) {
			try {
				String str = edit.getText().toString();
				thisValue = Util.DECIMAL_FORMAT.parse(str).floatValue();
			} catch (NumberFormatException |ParseException ex) {
				thisValue = null;
			}
		}
		return thisValue;
	}

	/**
	 * Saved state uses the view id as a string key and takes precedence over plain keys such as
	 * "fat". In both cases -1 marks a missing value, so a stored -1 leaves the field blank. The
	 * saved bundle can also restore which field had focus.
	 */
	private void insertValue(EditText view, Bundle args, String key) {
		if (args.containsKey(KEY_SAVED_STATE)) {
			Bundle bundle = args.getBundle(KEY_SAVED_STATE);
			Float f = bundle.getFloat(Long.toString(view.getId()), -1);
			if (f != -1) {
				view.setText(Util.DECIMAL_FORMAT.format(f));
			}
			if (bundle.containsKey(KEY_HAS_FOCUS) && bundle.getLong(KEY_HAS_FOCUS) == view.getId()) {
				view.requestFocus();
			}
		} else {
			Float f = args.getFloat(key, -1);
			if (f != -1) {
				view.setText(Util.DECIMAL_FORMAT.format(f));
			}
		}
		view.setEnabled(!args.getBoolean(KEY_DISABLED, false));
	}

	/**
	 * Writes the parseable field values under their view ids, plus the focused field's id.
	 * insertValue reads these entries only when they arrive inside the KEY_SAVED_STATE bundle.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (EditText view : _activeViews) {
			Float f = extractValue(view);
			if (f != null) {
				outState.putFloat(Long.toString(view.getId()), f);
			}
			if (view.hasFocus()) {
				outState.putLong(KEY_HAS_FOCUS, view.getId());
			}
		}
	}

	/**
	 * Reads the same id-keyed layout that onSaveInstanceState writes, with -1 meaning absent.
	 */
	public void fillEditValues(Bundle inState) {
		for (EditText view : _activeViews) {
			Float f = inState.getFloat(Long.toString(view.getId()), -1);
			if (f != -1) {
				view.setText(Util.DECIMAL_FORMAT.format(f));
			}
		}
	}

	/**
	 * Each value is written under the key insertValue reads, so a result bundle passed back as
	 * arguments prefills the same fields. Values that are missing or unparseable are left out.
	 */
	public Bundle setValuesInBundle(Bundle outState) {
		Float fat;
		Float sat;
		Float carbs;
		Float cal;
		Float fib;
		Float prot;
		Float sug;
		if (isEmpty()) {
			// save the trouble if nothing is in here.
			return outState;
		}

		cal = extractValue(_calories);
		carbs = extractValue(_carbs);
		fat = extractValue(_fat);
		fib = extractValue(_fiber);
		prot = extractValue(_protein);
		sat = extractValue(_satfat);
		sug = extractValue(_sugar);
		Float point = null;
		// The point value is computed only when every active field has text. A field whose text
		// does not parse still counts as full here and is passed on as null.
		if (isFull()) {
			
			point = Util.calculateFoodPointValue(activity.getApplicationContext(), cal, carbs, fat, sat, fib, prot, sug);
		}
		String val = null;
		// Formatting a null point throws, and the catch swallows it, so "pps" is only present when
		// a point value was computed.
		try {
			val = Util.DECIMAL_FORMAT.format(point);
		} catch (IllegalArgumentException |NullPointerException ex) {

		}
		if (val != null) {
			outState.putString("pps", val);
		}

		if (cal != null) {
			outState.putFloat("cal", cal);
		}
		if (carbs != null) {
			outState.putFloat("carbs", carbs);
		}
		if (fat != null) {
			outState.putFloat("fat", fat);
		}
		if (sat != null) {
			outState.putFloat("satfat", sat);
		}
		if (sug != null) {
			outState.putFloat("sugar", sug);
		}
		if (fib != null) {
			outState.putFloat("fiber", fib);
		}
		if (prot != null) {
			outState.putFloat("protein", prot);
		}
		return outState;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.item_cancel:
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
			break;
		case R.id.item_ok:
			// Pressing OK always returns RESULT_OK, even when the bundle is empty because no field
			// was filled.
			Intent intent = new Intent();
			activity.setResult(Activity.RESULT_OK, intent);
			Bundle bundle = new Bundle();
			bundle = setValuesInBundle(bundle);
			intent.putExtra(
					FoodCalculatorFragment.EXTRA_CALCULATOR_RESULTS, bundle);
			activity.finish();

			break;
		}
		
	}
}
