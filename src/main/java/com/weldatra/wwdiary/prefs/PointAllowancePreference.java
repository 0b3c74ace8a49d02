/*
 * Preference row for the daily point allowance, with an edit button and a calculate button. The
 * edit button opens a dialog where the allowance is typed. The calculate button runs an in-dialog
 * calculator when the autocalc_old preference is true; otherwise it starts DPACalculatorActivity.
 * Every read and write goes through the injected IPreferenceService under this preference's key,
 * and the persistence overrides always report that the preference persists. The in-dialog
 * calculator saves the weight and the dialog's choices, asks the balancer for today's allowance,
 * then stores that allowance as an integer string.
 */
package com.weldatra.wwdiary.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.weldatra.wwdiary.DPACalculatorActivity;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.pointlog.IPointLogBalancer;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.util.IDateUtil;
import com.weldatra.wwdiary.util.Util;

import java.text.DecimalFormat;
import java.util.Locale;

import javax.inject.Inject;

public class PointAllowancePreference extends Preference {
    /**
     * Used to inflate the dialogs, show toasts and start the calculator activity.
     */
    private Context _context;
    private ImageButton _edit;
    private ImageButton _calc;
    /**
     * US-locale number format that shows the decimal point only when there is a fractional part.
     */
    private DecimalFormat _englishFormatter;

    @Inject
    private IPreferenceService prefs;

    @Inject
    private IPointLogBalancer balancer;

    @Inject
    private IDateUtil dateUtil;

    /**
     * Supplies the two-button widget layout. The injection at the end fills prefs, balancer and
     * dateUtil, which the click handlers and persistence overrides rely on.
     */
    public PointAllowancePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.point_allowance_preference);
        _context = context;
        _englishFormatter = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        _englishFormatter.setDecimalSeparatorAlwaysShown(false);
        WWDiary.getInjector().injectMembers(this);
    }

    /**
     * Buttons are wired again each time the row is bound; a button missing from the layout is
     * skipped.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        _edit = (ImageButton) view.findViewById(R.id.preference_pointallowance_edit);
        if (_edit != null) {
            _edit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    final View dialogView = LayoutInflater.from(_context).inflate(R.layout.dialog_pointallowance_edit, null);

                    final EditText value = (EditText) dialogView.findViewById(R.id.dailog_pointallowance_edit_value);
                    // Prefills the stored allowance. When nothing is stored the default is null,
                    // which leaves the field empty.
                    value.setText(getPersistedString(null));

                    AlertDialog.Builder builder = new AlertDialog.Builder(PointAllowancePreference.this._context);
                    builder.setTitle(R.string.dialog_title_pointallowance_edit);
                    builder.setView(dialogView);

                    // OK toasts the typed text and stores it unchanged through persistString.
                    builder.setPositiveButton(R.string.dialog_button_ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(_context,
                                    _context.getString(R.string.dialog_success_calc, value.getText().toString()), Toast.LENGTH_LONG).show();
                            persistString(value.getText().toString());
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            });
        }
        _calc = (ImageButton) view.findViewById(R.id.preference_pointallowance_calc);
        if (_calc != null) {
            _calc.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The autocalc_old flag, false by default, chooses the in-dialog calculator;
                    // otherwise the activity starts.
                    if(prefs.getAsBoolean(R.string.preference_key_autocalc_old,false)){
                        launchOldCalc();
                    }else{
                        launchNewCalc();
                    }
                }
            });
        }
    }

    /**
     * Every field is prefilled from stored values: the last saved weight, the sex from the
     * balancer, and spinner positions saved under the dialog.pointallowance.calc keys, each
     * defaulting to 0. The dialog's own OK and Cancel views close it, so the builder adds no
     * buttons.
     */
    private void launchOldCalc(){
        final View dialogView = LayoutInflater.from(_context).inflate(
                R.layout.dialog_pointallowance_calc, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(R.string.dialog_title_pointallowance_calc);
        builder.setView(dialogView);

        // Created before the handlers are wired so that OK and Cancel can close it.
        final Dialog dialog = builder.create();

        final EditText weight = (EditText) dialogView.findViewById(R.id.weight_field);
        final Float lastSavedWeight = Util.getLastSavedUserWeight(_context);

        // Left empty when no weight has been saved.
        weight.setText(lastSavedWeight != null ? Util.getFormattedWeight(_context, lastSavedWeight) : "");

        final Spinner nursing = (Spinner) dialogView.findViewById(R.id.dialog_pointallowance_calc_nursing);
        ArrayAdapter<CharSequence> nursingAdapter = ArrayAdapter.createFromResource(
                _context, R.array.dialog_pointallowance_calc_nursing,
                android.R.layout.simple_spinner_item);
        nursingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nursing.setAdapter(nursingAdapter);
        nursing.setSelection(prefs.getAsInteger("dialog.pointallowance.calc.nursing", 0));

        final LinearLayout nursinglayout = (LinearLayout) dialogView.findViewById(R.id.dialog_pointallowance_calc_nursing_layout);

        final RadioGroup sex = (RadioGroup) dialogView.findViewById(R.id.dialog_pointallowance_calc_sex_group);

        // isMale can return null. Then no sex is checked and the nursing row stays hidden.
        Boolean sexValue = balancer.isMale();
        if (sexValue != null) {
            if (sexValue) {
                sex.check(R.id.dialog_pointallowance_calc_sex_male);
                nursinglayout.setVisibility(View.GONE);
            } else {
                sex.check(R.id.dialog_pointallowance_calc_sex_female);
                nursinglayout.setVisibility(View.VISIBLE);
            }
        } else {
            nursinglayout.setVisibility(View.GONE);
        }

        // Choosing female shows the nursing row and restores the stored nursing choice. Choosing
        // male hides it and resets the spinner to 0, so a male save stores nursing as 0.
        sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.dialog_pointallowance_calc_sex_female) {
                    nursinglayout.setVisibility(View.VISIBLE);
                    nursing.setSelection(prefs.getAsInteger(
                            "dialog.pointallowance.calc.nursing", 0));
                } else {
                    nursinglayout.setVisibility(View.GONE);
                    nursing.setSelection(0);
                }
            }
        });

        final Spinner age = (Spinner) dialogView.findViewById(R.id.dialog_pointallowance_calc_age);
        ArrayAdapter<CharSequence> ageAdapter = ArrayAdapter.createFromResource(
                _context, R.array.dialog_pointallowance_calc_age,
                android.R.layout.simple_spinner_item);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        age.setAdapter(ageAdapter);
        age.setSelection(prefs.getAsInteger("dialog.pointallowance.calc.age", 0));

        final Spinner height = (Spinner) dialogView.findViewById(R.id.dialog_pointallowance_calc_height);
        ArrayAdapter<CharSequence> heightAdapter = ArrayAdapter.createFromResource(
                _context, R.array.dialog_pointallowance_calc_height,
                android.R.layout.simple_spinner_item);
        heightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        height.setAdapter(heightAdapter);
        height.setSelection(prefs.getAsInteger("dialog.pointallowance.calc.height", 0));

        final Spinner activity = (Spinner) dialogView.findViewById(R.id.dialog_pointallowance_calc_activity);
        ArrayAdapter<CharSequence> activityAdapter = ArrayAdapter.createFromResource(
                _context, R.array.dialog_pointallowance_calc_activity,
                android.R.layout.simple_spinner_item);
        activityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.setAdapter(activityAdapter);
        activity.setSelection(prefs.getAsInteger("dialog.pointallowance.calc.activity", 0));

        dialogView.findViewById(R.id.item_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A result of -1.0 counts as an unusable weight: focus returns to the field and
                // nothing is saved.
                Double weightValue = DPACalculatorActivity.evalWeight(_context,weight.getText().toString());

                if (weightValue == -1.0) {
                    weight.requestFocus();
                    return;
                }

                // Saved before the sex check, so the weight stays saved even when the dialog then
                // stops for a missing sex.
                Util.updateUserWeight(_context, weightValue,
                        null, null, false);

                // With neither sex checked, a toast asks for it, the dialog stays open and no
                // spinner position is saved.
                int sexId = sex.getCheckedRadioButtonId();
                if (sexId == R.id.dialog_pointallowance_calc_sex_male) {
                    prefs.set("dialog.pointallowance.calc.sex", "male");
                } else if (sexId == R.id.dialog_pointallowance_calc_sex_female) {
                    prefs.set("dialog.pointallowance.calc.sex", "female");
                } else {
                    sex.requestFocus();
                    Toast.makeText(_context, R.string.error_missing_sex, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Positions are stored as base-10 strings, which getAsInteger reads back when the
                // dialog is next prefilled.
                prefs.set("dialog.pointallowance.calc.nursing",
                        Integer.toString(nursing.getSelectedItemPosition(), 10));
                prefs.set("dialog.pointallowance.calc.age",
                        Integer.toString(age.getSelectedItemPosition(), 10));
                prefs.set("dialog.pointallowance.calc.height",
                        Integer.toString(height.getSelectedItemPosition(), 10));
                prefs.set("dialog.pointallowance.calc.activity",
                        Integer.toString(activity.getSelectedItemPosition(), 10));

                // Calc and set the point allowance
                int allowance = balancer.getAllowanceAutoCalcOld(dateUtil.today()).intValue();
                // Called only after the saves above, for today. intValue truncates the result
                // (26.7 becomes 26), and that same integer is both shown and stored.
                Toast.makeText(_context,
                        _context.getString(R.string.dialog_success_calc, allowance), Toast.LENGTH_LONG).show();
                persistString(Integer.toString(allowance, 10));

                // Dismissed only on success; each failed check returns early and leaves the dialog
                // open.
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.item_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void launchNewCalc(){
        // Starts the calculator activity with no extras.
        Intent dpaCalcActivity = new Intent(_context, DPACalculatorActivity.class);

        _context.startActivity(dpaCalcActivity);
    }

    /**
     * Writes to the preference service under this preference's key and always reports success. The
     * other persist overrides turn their value into a string and call this; persistInt(26), for
     * example, stores "26".
     */
    @Override
    protected boolean persistString(String value) {
        prefs.set(getKey(),value);
        return true;
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        return persistString(Boolean.toString(value));
    }

    @Override
    protected boolean persistInt(int value) {
        return persistString(Integer.toString(value));
    }

    @Override
    protected boolean persistLong(long value) {
        return persistString(Long.toString(value));
    }

    @Override
    protected boolean persistFloat(float value) {
        return persistString(Float.toString(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Each getter reads this key from the service with its typed accessor and passes the
        // caller's default through.
        return prefs.getAsString(getKey(),defaultReturnValue);
    }

    @Override
    protected int getPersistedInt(int defaultReturnValue) {
        return prefs.getAsInteger(getKey(),defaultReturnValue);
    }

    @Override
    protected long getPersistedLong(long defaultReturnValue) {
        return prefs.getAsLong(getKey(),defaultReturnValue);
    }

    @Override
    protected float getPersistedFloat(float defaultReturnValue) {
        return prefs.getAsFloat(getKey(),defaultReturnValue);
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return prefs.getAsBoolean(getKey(),defaultReturnValue);
    }

    /**
     * Ignores the argument and keeps the preference persistent.
     */
    @Override
    public void setPersistent(boolean persistent) {
        super.setPersistent(true);
    }

    @Override
    public boolean isPersistent() {
        // Like shouldCommit and shouldPersist, this returns true unconditionally, so the
        // framework's persistence checks always pass.
        return true;
    }

    @Override
    public boolean shouldCommit() {
        return true;
    }

    @Override
    protected boolean shouldPersist() {
        return true;
    }
}
