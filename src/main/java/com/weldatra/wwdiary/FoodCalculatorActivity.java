/*
 * Shows the food calculator layout under its title; any failure while setting it up is sent as an
 * error report instead of propagating.
 */
package com.weldatra.wwdiary;

import android.os.Bundle;

import com.weldatra.wwdiary.util.Util;

public class FoodCalculatorActivity extends BaseWWDiaryActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      setContentView(R.layout.food_calculator);
      
      setTitle(getString(R.string.dialog_point_calc_title));
    } catch (Throwable t) {
      Util.sendErrorReport(this, t);
    }
  }

}
