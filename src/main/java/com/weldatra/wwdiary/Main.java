/*
 * Shows the day's checklist totals and remaining points on the main screen. onCreate inflates the
 * layout, decides whether the checklist is visible, runs the what's-new check and caches the
 * views. onResume reads each goal through the preference service. Each OnDayChange call writes
 * count/goal text and redraws the points image. The goal strings set in onResume are the same ones
 * OnDayChange appends, so totals show the current goals once onResume has run.
 */
package com.weldatra.wwdiary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldatra.wwdiary.prefs.Preferences;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.util.DayChangeListener;
import com.weldatra.wwdiary.util.Util;

import java.util.logging.Logger;

import javax.inject.Inject;

public class Main extends BaseWWDiaryActivity implements DayChangeListener {

	private static String CLAZZ = Main.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);
	public static final String KEY_SAVEDSTATE_CALENDAR = "key.savedstate.calendar";

	private TextView waterTotal, veggieTotal, dairyTotal, oilTotal;
	private ImageView pointImage;
	private TextView usedActivity, earnedActivity;
	private TextView usedWeekly, totalWeekly;
	/**
	 * Goal suffixes shown after the slash in each total, filled in onResume.
	 */
	private String waterGoal, veggieGoal, dairyGoal, oilGoal;

	@Inject
	private IPreferenceService prefs;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.main);

			// Show the checklist in landscape only on screens of 6 inches or more
			if (Configuration.ORIENTATION_LANDSCAPE == this.getResources()
					.getConfiguration().orientation) {
				DisplayMetrics metrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay()
						.getMetrics(metrics);
				// Diagonal in inches from pixels over dpi on each axis: 1280x800 px at 160 dpi
				// gives 8 and 5 inches, sqrt(64+25) ≈ 9.4, so the checklist is shown.
				double x = metrics.widthPixels / metrics.xdpi;
				double y = metrics.heightPixels / metrics.ydpi;
				if (Math.sqrt(x * x + y * y) >= 6.0) {
					this.findViewById(R.id.checklist).setVisibility(
							View.VISIBLE);
				}
			}
			// Runs before the views are looked up. On a new or unknown version it launches
			// WhatsNewActivity; otherwise it only shows the menu hint toast.
			this.showWhatsNew(false);
			waterTotal = (TextView) findViewById(R.id.water_total);
			veggieTotal = (TextView) findViewById(R.id.veggie_total);
			dairyTotal = (TextView) findViewById(R.id.dairy_total);
			oilTotal = (TextView) findViewById(R.id.oil_total);
			pointImage = (ImageView) findViewById(R.id.PointImage);
			usedActivity = (TextView) findViewById(R.id.used_activity_points);
			earnedActivity = (TextView) findViewById(R.id.earned_activity_points);
			usedWeekly = (TextView) findViewById(R.id.used_weekly_points);
			totalWeekly = (TextView) findViewById(R.id.total_weekly_points);
		} catch (Throwable e) {
			// Any failure while building the screen is reported and the activity closes instead of
			// staying open with uncached views.
			Util.sendErrorReport(this, e);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case R.id.menu_main_preferences:
			i = new Intent(this, Preferences.class);
			// Request code 1 is used for preferences and 2 for the what's-new screen.
			this.startActivityForResult(i, 1);
			return true;
		case R.id.menu_main_whats_new:
			showWhatsNew(true);
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Compares the installed versionCode with the last one stored in default shared preferences,
	 * which is -1 when missing. Stored 12 and installed 13 shows the screen and stores 13. Stored
	 * 13 and installed 13 only shows the hint, unless force is set from the menu.
	 */
	private void showWhatsNew(boolean force) {
		String versionCodeKey = this
				.getString(R.string.preference_key_last_seen_version_code);
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		long lastVersionCode = defaultSharedPreferences.getLong(versionCodeKey,
				-1);
		long versionCode = -1;

		// If the package lookup throws, versionCode stays -1. That forces the screen and stores
		// -1.
		try {
			versionCode = this.getPackageManager().getPackageInfo(
					"com.weldatra.wwdiary", 0).versionCode;
		} catch (Throwable e) {

		}

		if (force || versionCode == -1 || lastVersionCode < versionCode) {
			SharedPreferences.Editor edit = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			edit.putLong(versionCodeKey, versionCode);
			// commit writes synchronously, so the version is saved before the screen is launched.
			edit.commit();

			Intent i = new Intent(this, WhatsNewActivity.class);
			startActivityForResult(i, 2);
		} else {
			Toast.makeText(this, R.string.hint_press_menu_button,
					Toast.LENGTH_SHORT).show();
		}
		LOG.info("versionCode: " + versionCode + " lastVersionCode: "
				+ lastVersionCode);
	}

	/**
	 * Null water, veggie, dairy or oil counts show as 0. Each view is null-checked because
	 * findViewById returns null when the layout lacks that id.
	 */
	public void OnDayChange(String water, String veggie, String dairy,
			String oil, Double activityUsed, Double activityEarned,
			Double weeklyUsed, Double pointsUsed, Double pointAllowance,
			String weeklyAllowance) {
		if (waterTotal != null) {
			waterTotal.setText((water == null ? "0" : water) + "/"
					+ waterGoal);
		}
		if (veggieTotal != null) {
			veggieTotal.setText((veggie == null ? "0" : veggie) + "/"
					+ veggieGoal);
		}
		if (dairyTotal != null) {
			dairyTotal
					.setText((dairy == null ? "0" : dairy) + "/" + dairyGoal);
		}
		if (oilTotal != null) {
			oilTotal.setText((oil == null ? "0" : oil) + "/" + oilGoal);
		}
		// This assumes pointsUsed is non-null whenever pointAllowance is, because unboxing it in
		// the subtraction would throw. The value drawn is pointAllowance minus pointsUsed.
		if (pointImage != null && pointAllowance != null) {
			Double pointsAvailable = pointAllowance;
			if (pointsAvailable != null)
				pointsAvailable = pointAllowance - pointsUsed;

			// Redraw the points image only when the value has changed
			if (!pointsAvailable.equals(pointImage.getTag())
					&& pointImage.getWidth() > 0 && pointImage.getHeight() > 0) {
				// The tag holds the last drawn Double, so equals fails on the first draw. The
				// width and height guard skips views not yet laid out, since createBitmap rejects
				// zero sizes.
				Bitmap pointbmp = Bitmap.createBitmap(pointImage.getWidth(),
						pointImage.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas pointCanvas = new Canvas(pointbmp);

				// PAINT is a static shared with other drawers, so setting colour and size and
				// drawing stay under one lock, and another thread can't change them mid-draw.
				synchronized (WWDiary.PAINT) {
					WWDiary.PAINT.setColor(Util
							.getPointsLeftColor(this, pointsAvailable));
					WWDiary.PAINT.setTextSize(pointImage.getHeight());

					String pointsDisplay = Util
							.getPointsDisplay(pointsAvailable);

					// x is the view's centre because PAINT is centre-aligned in WWDiary. With text
					// size equal to the view height, the baseline sits at 90%, e.g. y=90 in a 100
					// px view.
					pointCanvas.drawText(pointsDisplay, pointImage.getWidth()
							/ 2, (int) (pointImage.getHeight() * .90d),
							WWDiary.PAINT);
				}
				pointImage.setImageBitmap(pointbmp);
				// Storing the drawn value lets the next call skip an unchanged redraw.
				pointImage.setTag(pointsAvailable);
			}
		}
		if (usedActivity != null) {
			usedActivity.setText(Util.DECIMAL_FORMAT.format(activityUsed));
		}
		if (earnedActivity != null) {
			earnedActivity.setText(Util.DECIMAL_FORMAT.format(activityEarned));
		}
		if (usedWeekly != null) {
			usedWeekly.setText(Util.DECIMAL_FORMAT.format(weeklyUsed));
		}
		if (totalWeekly != null) {
			totalWeekly.setText(weeklyAllowance);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each goal starts from its string-resource default, which is passed as the fallback to
		// prefs.getAsString. updateGoalTotal then swaps the new goal into text already shown.
		waterGoal = this
				.getString(R.string.preference_healthy_checklist_goals_water_default);
		waterGoal = prefs
				.getAsString(
						R.string.preference_key_healthy_checklist_goals_water,
						waterGoal);
		updateGoalTotal(waterTotal, waterGoal);
		veggieGoal = this
				.getString(R.string.preference_healthy_checklist_goals_veggie_default);
		veggieGoal = prefs
				.getAsString(
						R.string.preference_key_healthy_checklist_goals_veggie,
						veggieGoal);
		updateGoalTotal(veggieTotal, veggieGoal);
		dairyGoal = this
				.getString(R.string.preference_healthy_checklist_goals_dairy_default);
		dairyGoal = prefs
				.getAsString(
						R.string.preference_key_healthy_checklist_goals_dairy,
						dairyGoal);
		updateGoalTotal(dairyTotal, dairyGoal);
		oilGoal = this
				.getString(R.string.preference_healthy_checklist_goals_oil_default);
		oilGoal = prefs
				.getAsString(
						R.string.preference_key_healthy_checklist_goals_oil,
						oilGoal);
		updateGoalTotal(oilTotal, oilGoal);
	}

	/**
	 * Keeps the count before the first slash and replaces the goal: "3/8" with goal "10" becomes
	 * "3/10". Text with no slash, or a slash at index 0, becomes "0/10".
	 */
	private void updateGoalTotal(TextView container, String goal) {
		String allTotals = container.getText().toString();
		int slash = allTotals.indexOf('/');

		String total = "0";
		if (slash > 0)
			total = allTotals.substring(0, slash);

		container.setText(total + "/" + goal);
	}
}
