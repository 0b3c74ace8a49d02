/*
 * Shows a dialog that turns an activity's duration, intensity and the user's body weight into a
 * whole-number points value. The constructor takes its layout and OK button from MyAlertDialog,
 * fills in the last saved weight and, if a preference is on, lets both text fields accept
 * decimals. Pressing OK checks the inputs and loads weight, duration and an intensity factor into
 * a shared math parser. It then evaluates either the old or the new formula string, chosen by
 * preference. The integer result goes to the hosting context if that context implements
 * OnCalcDialogResultListener, and the weight is saved afterwards.
 */
package com.weldatra.wwdiary.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Spinner;

import com.altatix.mathparser.IMathParser;
import com.altatix.mathparser.MathParserFactory;
import com.weldatra.wwdiary.DPACalculatorActivity;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.listeners.OnCalcDialogResultListener;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.util.Round;
import com.weldatra.wwdiary.util.Util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

public class ActivityPointCalcDialog extends MyAlertDialog {
	private static String CLAZZ = ActivityPointCalcDialog.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);
	
	private static final int ID_LAYOUT = R.layout.dialog_activity_point_calc;
	private static final int ID_TITLE = R.string.dialog_activity_point_calc_title;
	/**
	 * Static, so every dialog instance shares one parser: the function registration, the variables
	 * and the expression set in onClick stay in place between clicks and between dialogs.
	 */
	private static IMathParser MATH = MathParserFactory.create();
	
	/**
	 * Filled by the injector call at the start of MyAlertDialog's constructor. It has no
	 * initializer, so the value survives the subclass's own field setup.
	 */
	@Inject private IPreferenceService prefs;

	private Spinner _intensity;
	private EditText _duration;
	private EditText _weight;
	
	public ActivityPointCalcDialog(Context context) {
		super(context, ID_LAYOUT, ID_TITLE, null);
		
		// Resolved against the view that MyAlertDialog inflated from ID_LAYOUT. Without that
		// layout these lookups would return null.
		_intensity = (Spinner)findViewById(R.id.dialog_activity_point_calc_intensity_val);
		_duration = (EditText)findViewById(R.id.dialog_activity_point_calc_duration_val);
		_weight = (EditText)findViewById(R.id.weight_field);
		_weight.setGravity(Gravity.CENTER);
		
		final Float lastWeight = Util.getLastSavedUserWeight(context);
		if(lastWeight != null) {
			_weight.setText(Util.getFormattedWeight(context, lastWeight));
		}
		
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_key_hack_decimal), false)) {
			_weight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			_weight.setImeOptions(8192);
			
			_duration.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			_duration.setImeOptions(8192);
		}
		
		// The superclass already routes the OK button here. Cancel reuses the same listener, but
		// onClick only acts on BUTTON_POSITIVE, so Cancel just closes the dialog.
		this.getBuilder().setNegativeButton(R.string.dialog_button_cancel, this);
		
		_duration.requestFocus();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			try {
				final String duration = _duration.getText().toString().trim();
				
				// A weight of -1 ends the click at once, so nothing is calculated and no weight is
				// saved.
				final double weight = DPACalculatorActivity.evalWeight(getContext(), _weight.getText().toString());
				if(weight == -1) return;

				// if the duration is empty or the weight is not positive, just return
				if (duration.equals("") || weight <= 0) {
					return;
				}
					
				try {
					// Because MATH is static, round is registered only on the first calculation;
					// later dialogs find it already defined.
					if(! MATH.isFunction("round")) {
						MATH.createFunc("round", new Round());
					}
					
					MATH.setVariable("weight", weight);
					
					// Parsed with the app's shared number format. A parse failure is caught by the
					// inner catch and logged, and the weight is still saved below.
					final float dur = Util.DECIMAL_FORMAT.parse(duration).floatValue();
					
					final int intensityIndex = _intensity.getSelectedItemPosition();
					
					final Resources res = getContext().getResources();
					
					final double result;
					
					float factor;
					
					MATH.setVariable("duration", dur);
					
					// intensityIndex is the spinner position, so each intensity array needs one
					// numeric entry per spinner item, in the same order.
					if (prefs.getAsBoolean(R.string.preference_key_act_calc_old, false)) {
						// use old algorithm
						factor = Float.parseFloat(res.getStringArray(R.array.act_formula_intensity_old)[intensityIndex]);
						
						MATH.setExpression(res.getString(R.string.act_formula_old));

					} else {
						// use new algorithm
						factor = Float.parseFloat(res.getStringArray(R.array.act_formula_intensity_new)[intensityIndex]);
						
						MATH.setExpression(res.getString(R.string.act_formula_new));
					}
					
					MATH.setVariable("factor", factor);
					// The formula can refer to the variables weight, duration and factor set
					// above.
					result = MATH.evaluate();
					
					final Context context = getContext();
					if(context instanceof OnCalcDialogResultListener) {
						final OnCalcDialogResultListener listener = (OnCalcDialogResultListener)context;
						// The cast truncates toward zero, so a result of 3.8 is reported as "3".
						listener.onDialogResult(Integer.toString((int)result));
					}
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, t.getMessage(), t);
				}							
				
				// Runs even when the calculation failed, because the inner catch only logs.
				// Failures outside it go to the error report instead.
				Util.updateUserWeight(getContext(), weight, null, null, false);
			} catch (Throwable t) {
				Util.sendErrorReport(getContext(), t);
			}
		}
	}
	
	
}
