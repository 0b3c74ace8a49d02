package com.weldatra.wwdiary;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.altatix.mathparser.IMathParser;
import com.altatix.mathparser.MathParserFactory;
import com.weldatra.wwdiary.pointlog.IPointLogBalancer;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.util.Util;

import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

/**
 * Collects weight, height, age, sex and an optional adjustment, asks the balancer for the point
 * allowance, then stores the allowance and the weight.
 */
public class DPACalculatorActivity extends BaseWWDiaryActivity implements View.OnClickListener {
  private static final String CLAZZ = DPACalculatorActivity.class.getName(); //$NON-NLS-1$
  private static final Logger LOG = Logger.getLogger(CLAZZ);
  private EditText _weight;
  private EditText _height;
  private EditText _age;
  private RadioGroup _sex;
  private EditText _adjust;
  private Button _ok;
  /**
   * Shared by all instances; used only to log evaluated values.
   */
  private static DecimalFormat FORMAT = (DecimalFormat) DecimalFormat.getInstance();
  static {
    // no decimal separator shown for whole numbers
    FORMAT.setDecimalSeparatorAlwaysShown(false);
  }
  @Inject private IPreferenceService prefs;
  @Inject IPointLogBalancer balancer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {

      // Set our content and display it.
      setContentView(R.layout.dpacalc);
      setTitle(R.string.dpa_title);

      _weight = (EditText) findViewById(R.id.weight_field);
      // -1 marks that no weight has been stored.
      float weight = prefs.getAsFloat("dialog.pointallowance.calc.weight", -1); //$NON-NLS-1$
      if (weight != -1) {
        // show the stored value in the current unit format
        _weight.setText(Util.getFormattedWeight(this, weight));
      }

      _height = (EditText) findViewById(R.id.dpa_height);
      _height.setText(prefs.getAsString(R.string.preference_key_autocalc_new_height, "")); //$NON-NLS-1$

      _age = (EditText) findViewById(R.id.dpa_age);
      _age.setText(prefs.getAsString(R.string.preference_key_autocalc_new_age, "")); //$NON-NLS-1$

      _sex = (RadioGroup) findViewById(R.id.dpa_sex);
      // Null means the sex is unknown, so no button is checked and the user has to pick one.
      Boolean isMale = balancer.isMale();
      if (isMale != null) {
        _sex.check((isMale) ? R.id.dpa_male : R.id.dpa_female);
      }

      _adjust = (EditText) findViewById(R.id.dpa_adjust);
      _adjust.setText(prefs.getAsString(R.string.preference_key_autocalc_new_adjust, "")); //$NON-NLS-1$

      _ok = (Button) findViewById(R.id.item_ok);
      _ok.setOnClickListener(this);

      findViewById(R.id.item_cancel).setOnClickListener(this);

    } catch (Throwable t) {
      Util.sendErrorReport(this, t);
    }

  }

  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.item_ok:
      // Each eval step shows its own message and returns -1 on error. The steps run in order and
      // stop at the first failure, so a valid height is already stored when the age is rejected.
      double weight = evalWeight(this, _weight.getText().toString());
      if (weight == -1) {
        // error already reported
        return;
      }
      double height = evalAndStoreHeight();
      if (height == -1) {
        // error already reported
        return;
      }
      int age = evalAndStoreAge();
      if (age == -1) {
        // error already reported
        return;
      }

      int selectedButtonId = _sex.getCheckedRadioButtonId();
      if (selectedButtonId == -1) {
        // no sex selected
        Toast.makeText(this, R.string.dpa_sex_blank, Toast.LENGTH_LONG).show();
        return;
      }
      if (selectedButtonId == R.id.dpa_male) {
        prefs.set("dialog.pointallowance.calc.sex", "male"); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        prefs.set("dialog.pointallowance.calc.sex", "female"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // optional adjustment, 0 when left blank
      double adj = evalAndStoreAdjust();
      // load evaluated points
      boolean male = selectedButtonId == R.id.dpa_male;
      // adj is 0 for a blank field and is used without a -1 check.
      double points = balancer.evalDPA(weight, height, age, male, adj);
      // The allowance is stored as this formatted text, not as the double.
      String pointstr = Util.DECIMAL_FORMAT.format(points);
      // display toast
      Context ctx = this;
      Toast.makeText(ctx, ctx.getString(R.string.dialog_success_calc, pointstr), Toast.LENGTH_LONG).show();
      LOG.info(pointstr);
      // store the point allowance and close this activity
      prefs.set(R.string.preference_key_pointallowance, pointstr);
      // Also update user's weight
      Util.updateUserWeight(this, weight, null, null, false);
      this.finish();
      break;
    case R.id.item_cancel:
      this.finish();
      break;
    }
  }

  /**
   * Returns the weight entered, otherwise -1 if there are errors. If there are errors, the function
   * displays an error message and logs the error.
   */
  public static double evalWeight(Context c, String weightIn) {
    // The result is in kilograms; it stays -1.0 when evaluation fails.
    double weight = -1.0;
    String weightInput; // Keep orig. weight input

    // Checked before trimming, so whitespace-only input gets the weight error instead of the blank
    // message.
    if (weightIn == null || weightIn.equals("")) { //$NON-NLS-1$
      // nothing entered
      Toast.makeText(c, R.string.dpa_weight_blank, Toast.LENGTH_LONG).show();
      return -1; // the entered weight is blank or null
    }

    // trim leading and trailing whitespace
    weightInput = weightIn.trim();

    // Replace weight for stones entered in non ANSI format
    // ( without a unit attached to them )
    final String[] rUnits = c.getResources().getStringArray(R.array.preference_values_default_weight_unit);
    final String uom = Util.getWeightUnits(c);
    // Only when the preferred unit is the third array entry: "10 st 4" becomes "10 st 4" followed
    // by rUnits[1], while "10 st 4 lb" already names its unit and stays as it is.
    if (uom.equals(rUnits[2])) {

      weightInput = weightInput.replaceAll("\\s*([0-9,.]+\\s+st\\s+[0-9,.]+)\\s*$", "$1" + rUnits[1]); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // foo --> foo|uom
    weightInput = weightInput.replaceAll("^\\s*([0-9,.]+)\\s*$", "$1" + uom); //$NON-NLS-1$ //$NON-NLS-2$
    // foo x --> (x * foo)
    weightInput = weightInput.replaceAll("([0-9,.]+)\\s*([a-zA-Z]+)", "($2 * $1)"); //$NON-NLS-1$ //$NON-NLS-2$
    // (...) ... (...) --> (...) + (...)
    weightInput = weightInput.replaceAll("([(][^)]+[)])[^+(]*([(][^)]+[)])", "$1 + $2"); //$NON-NLS-1$ //$NON-NLS-2$

    // Outside that branch the rewrites turn "10 st 4 lb" into "(st * 10) + (lb * 4)" and a bare
    // "72.5" into "(uom * 72.5)". Unit names must match the variables set below.
    IMathParser expression = MathParserFactory.create();
    expression.setExpression(weightInput);
    try {
      // Input without letters never got a unit, so it counts as an error. The variables convert to
      // kilograms: 1 lb is 0.45359237 kg and 1 st is 14 lb, 6.35029318 kg, so "(st * 10) + (lb *
      // 4)" gives 65.31730128.
      if (weightInput.matches(".*[a-zA-z].*")) { //$NON-NLS-1$

        // Note: all weights are evaluated as Kg.
        expression.setVariable("lbs", 0.45359237); //$NON-NLS-1$
        expression.setVariable("lb", 0.45359237); //$NON-NLS-1$

        expression.setVariable("st", 6.35029318); //$NON-NLS-1$
        expression.setVariable("stn", 6.35029318); //$NON-NLS-1$
        expression.setVariable("s", 6.35029318); //$NON-NLS-1$

        // in case someone supplies the uom
        expression.setVariable("kg", 1.00); //$NON-NLS-1$
        expression.setVariable("kgs", 1.00); //$NON-NLS-1$

        weight = expression.evaluate();
      } else {
        throw new Exception("No units"); //$NON-NLS-1$
      }
    } catch (Exception e) {
      try {
        Toast.makeText(c, R.string.dpa_weight_error, Toast.LENGTH_LONG).show();
      } catch (Throwable t) {
        // the toast could not be shown; the error is still logged below
      }

      // log the error message and the input that caused it
      LOG.log(Level.SEVERE, e.getMessage(), e);
      LOG.info(weightInput);
    }

    // Also logged on failure, with the value -1.
    LOG.info("weight: " + FORMAT.format(weight) + " | " + weightInput); //$NON-NLS-1$ //$NON-NLS-2$
    return weight;
  }

  /**
   * Returns the height entered, otherwise -1 if there are errors. If the field is blank, the function
   * displays an error message.
   */
  private double evalAndStoreHeight() {
    double height;
    String heightIn = _height.getText().toString();

    if (heightIn != null) {
      // trim whitespace
      heightIn = heightIn.trim();
    }
    if (heightIn == null || heightIn.equals("")) { //$NON-NLS-1$
      // nothing entered
      Toast.makeText(this, R.string.dpa_height_blank, Toast.LENGTH_LONG).show();
      return -1; // the entered height is blank or null
    }

    height = balancer.evalHeight(heightIn);

    // The input is stored only when the balancer accepted it.
    if (height != -1) {
      // store value
      prefs.set(R.string.preference_key_autocalc_new_height, heightIn);
    }

    // log the result and the input that produced it
    LOG.info("height: " + FORMAT.format(height) + " | " + heightIn); //$NON-NLS-1$ //$NON-NLS-2$

    return height;
  }

  /**
   * Returns the age entered, otherwise -1 if there are errors. If the field is blank, the function
   * displays an error message.
   */
  private int evalAndStoreAge() {
    int age;
    String ageIn = _age.getText().toString();

    if (ageIn != null) {
      // trim whitespace
      ageIn = ageIn.trim();
    }
    if (ageIn == null || ageIn.equals("")) { //$NON-NLS-1$
      // nothing entered
      Toast.makeText(this, R.string.dpa_age_blank, Toast.LENGTH_LONG).show();
      return -1; // the entered age is blank or null
    }

    age = balancer.evalAge(ageIn);

    if (age != -1) {
      // store value
      prefs.set(R.string.preference_key_autocalc_new_age, ageIn);
    }

    // log the result and the input that produced it
    LOG.info("age: " + FORMAT.format(age) + " | " + ageIn); //$NON-NLS-1$ //$NON-NLS-2$

    return age;
  }

  /**
   * Returns the adjustment entered, otherwise 0 if the field is blank.
   */
  private double evalAndStoreAdjust() {
    double adjust;
    String adjustIn = _adjust.getText().toString();

    if (adjustIn != null) {
      // trim whitespace
      adjustIn = adjustIn.trim();
    }
    if (adjustIn == null || adjustIn.equals("")) { //$NON-NLS-1$
      // nothing entered
      return 0;
    }

    // Unlike height and age, the input is stored whatever the balancer returns.
    adjust = balancer.evalAdjust(adjustIn);

    // store value
    prefs.set(R.string.preference_key_autocalc_new_adjust, adjustIn);

    // log the result and the input that produced it
    LOG.info("adjustment: " + FORMAT.format(adjust) + " | " + adjustIn); //$NON-NLS-1$ //$NON-NLS-2$

    return adjust;
  }
}
