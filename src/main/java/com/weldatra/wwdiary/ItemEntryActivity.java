/*
 * Lets the user enter or edit one diary line, either an activity (type "1") or a food (type "2"),
 * with the type taken from the "type" intent extra and optional prefill from the "cvalues"
 * ContentValues extra. Typed points, the servings field, the half-step servings seek bar and
 * calculator results all feed getTotalPoints, which shows a running total. setPointsFieldEnabled
 * decides whether points are typed by hand or derived from stored nutrition values, so it is rerun
 * whenever those values change. A barcode scan first looks for a matching local entry, then falls
 * back to an online search on Util.HTTP_REQUEST_EXECUTOR whose outcome is posted back to the UI
 * thread through handler. Only the OK button writes, by inserting or updating through the injected
 * IPointLogManager.
 */
package com.weldatra.wwdiary;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.weldatra.wwdiary.adapters.ActivityItemEntryAdapter;
import com.weldatra.wwdiary.adapters.FoodItemEntryAdapter;
import com.weldatra.wwdiary.barcoderesult.BarcodeSearchCallable;
import com.weldatra.wwdiary.barcoderesult.SelectBarcodeResultActivity;
import com.weldatra.wwdiary.dialogs.ActivityPointCalcDialog;
import com.weldatra.wwdiary.dialogs.ProgressDialogFragment;
import com.weldatra.wwdiary.listeners.OnCalcDialogResultListener;
import com.weldatra.wwdiary.pointlog.ActivityDescription;
import com.weldatra.wwdiary.pointlog.FoodDescription;
import com.weldatra.wwdiary.pointlog.FoodLogEntry;
import com.weldatra.wwdiary.pointlog.IPointLogManager;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.ItemEntriesHandler;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

/**
 * Acts as its own listener for autocomplete suggestion picks, button clicks, seek bar moves and
 * results from the activity point calculator dialog.
 */
public class ItemEntryActivity extends BaseWWDiaryActivity implements AdapterView.OnItemClickListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, OnCalcDialogResultListener {
    private static String CLAZZ = "com.weldatra.wwdiary.ItemEntryActivity";
    /**
     * onActivityResult handles only this request code as a scan result; the calculator-results
     * block further down checks just the result code.
     */
    public static final int REQUEST_CODE_BARCODE = 1;
    /**
     * Passed when starting FoodCalculatorActivity for a food entry.
     */
    public static final int REQUEST_CODE_CALCULATOR = 2;
    /**
     * Passed when opening SelectBarcodeResultActivity after an online barcode search.
     */
    public static final int REQUEST_CODE_BARCODE_RESULT = 3;
    private static Logger LOG = Logger.getLogger(CLAZZ);

    /**
     * The prefill passed in by the caller, or null for a fresh entry; an "_id" key makes OK update
     * instead of insert, and "descid" links a food entry to its description.
     */
    private ContentValues _edit;
    private AutoCompleteTextView _item;
    private EditText _points;
    private EditText _servings;
    private SlidingDrawer _slider;
    private RatingBar _water;
    private RatingBar _veggies;
    private RatingBar _dairy;
    private RatingBar _oil;
    /**
     * "1" means activity and "2" means food; onCreate, onResume, the OK handler and the total
     * calculation all branch on it.
     */
    private String _type;
    private DecimalFormat _formatter;
    private SeekBar _servingsSlider;
    private TextView _total;
    private TextView _calcexplain;
    /**
     * The layout's own gravity for the points field, put back whenever that field becomes empty.
     */
    private int _oldgrav;
    /**
     * Barcode value and its lowercased format, set by a prefill, a scan or a calculator result,
     * and saved with a food entry.
     */
    private String _barcode;
    private String _codetype;
    /**
     * Nutrition values for the current food; null means unknown, which setPointsFieldEnabled
     * treats as missing.
     */
    private Float _calories;
    private Float _carbs;
    private Float _fat;
    private Float _satfat;
    private Float _sugar;
    private Float _fiber;
    private Float _protein;

    /**
     * Created with the activity, so runnables posted to it run on the UI thread; the barcode
     * search uses it to return from a worker thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the pending online barcode search so the second executor task can wait for its Bundle.
     */
    private Future<Bundle> barcodeSearching;

    @Inject
    private IPreferenceService prefs;

    @Inject
    private IPointLogManager manager;

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh suggestion adapter of the matching kind is set on every resume.
        if (_type.equals("1")) {
            _item.setAdapter(new ActivityItemEntryAdapter(this, new Handler()));
        }
        else if (_type.equals("2")) {
            _item.setAdapter(new FoodItemEntryAdapter(this, new Handler()));
        }
    }

    /**
     * Centers non-empty point text and puts back the original gravity when it is cleared, then
     * refreshes the total shown below.
     */
    private final TextWatcher pointsWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            if (s.toString().equals("")) {
                _points.setGravity(_oldgrav);
            }
            else {
                _points.setGravity(Gravity.CENTER);
            }

            Float total = getTotalPoints();
            // A null total is shown as 0.
            _total.setText(getString(R.string.item_total_points, _formatter.format(total == null ? 0.0f : total.floatValue())));
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * Keeps the servings slider in step with typed servings, then refreshes the total.
     */
    private final TextWatcher servingsWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            try {
                String val = s.toString();
                // The slider counts half servings: "1.5" gives floor(3.0) = 3 and "0.7" gives
                // floor(1.4) = 1, capped at the slider maximum; text that fails to parse throws,
                // and the slider keeps its position.
                int prog = val.equals("") ? 0 : Math.min((int)Math.floor(_formatter.parse(val).doubleValue() * 2.0), _servingsSlider.getMax());
                // setProgress reports fromUser as false, so onProgressChanged does not write the
                // text back and no loop forms.
                _servingsSlider.setProgress(prog);
            }
            catch (Exception ignore) {}

            // The total is refreshed even when the servings text could not be parsed.
            Float total = getTotalPoints();
            _total.setText(getString(R.string.item_total_points, _formatter.format(total == null ? 0.0f : total.floatValue())));
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.enter_item);

            Intent intent = getIntent();

            // Absent when starting a new entry, leaving _edit null.
            _edit = (ContentValues) intent.getParcelableExtra("cvalues");
            _type = intent.getStringExtra("type");
            // A US number format, so "." is the decimal separator for parsing and display whatever
            // the device locale.
            _formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            // Whole numbers format without a trailing separator, so 1.0 shows as "1".
            _formatter.setDecimalSeparatorAlwaysShown(false);
            _item = (AutoCompleteTextView) findViewById(R.id.item);
            _points = (EditText) findViewById(R.id.item_value);

            _calcexplain = (TextView) findViewById(R.id.CalcExplain);

            // Read before any text is set, while the field still has its layout gravity.
            _oldgrav = _points.getGravity();
            _points.addTextChangedListener(pointsWatcher);

            _servings = (EditText) findViewById(R.id.item_servings);
            _servings.addTextChangedListener(servingsWatcher);

            _servingsSlider = (SeekBar) findViewById(R.id.item_servings_silder);
            _servingsSlider.setOnSeekBarChangeListener(this);

            _total = (TextView) findViewById(R.id.totalValue);
            // Acts as a user move to progress 2, which writes "1" into servings; it must come
            // after _total is found because it writes the total.
            onProgressChanged(_servingsSlider, 2, true);

            _slider = (SlidingDrawer) findViewById(R.id.SlidingDrawer);
            _water = (RatingBar) findViewById(R.id.water_value);
            _veggies = (RatingBar) findViewById(R.id.veggie_value);
            _dairy = (RatingBar) findViewById(R.id.dairy_value);
            _oil = (RatingBar) findViewById(R.id.oil_value);

            findViewById(R.id.item_ok).setOnClickListener(this);

            findViewById(R.id.item_cancel).setOnClickListener(this);

            ImageButton b = (ImageButton) findViewById(R.id.item_calc);
            b.setOnClickListener(this);

            // Without a type there is nothing to enter, so the activity closes.
            if (_type == null) {
                finish();
            }
            else if (_type.equals("1")) {
                _item.setHint(R.string.item_entry_activityitem);

                _slider.setVisibility(View.GONE);
                _servings.setVisibility(View.GONE);
                _servingsSlider.setVisibility(View.GONE);
                _total.setVisibility(View.GONE);
                findViewById(R.id.item_text_x).setVisibility(View.GONE);

                ImageButton ib = (ImageButton) findViewById(R.id.item_spacer);
                ib.setVisibility(View.INVISIBLE);

                LinearLayout lo = (LinearLayout) findViewById(R.id.buttons);

                // The buttons row gets new RelativeLayout params anchoring it to the bottom center
                // with no margins.
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(lo.getLayoutParams());
                layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layout.setMargins(0, 0, 0, 0);
                lo.setLayoutParams(layout);

                ImageButton image = (ImageButton) findViewById(R.id.item_scan);
                image.setEnabled(false);
                image.setVisibility(View.INVISIBLE);

                ViewGroup.LayoutParams scanParams = image.getLayoutParams();

                // The invisible scan button would still take its full width, so it is shrunk to
                // one pixel.
                scanParams.width = 1;
                image.setLayoutParams(scanParams);

                // The value row is cleared and refilled in this order: spacer, points field,
                // calculator button.
                lo = (LinearLayout) findViewById(R.id.item_value_row);
                lo.removeAllViews();
                lo.addView(ib);
                lo.addView(_points);
                lo.addView(b);
            }
            else if (_type.equals("2")) {
                _item.setHint(R.string.item_entry_fooditem);

                // Devices without a camera get no scan button; otherwise it is wired to onClick.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    findViewById(R.id.item_scan).setVisibility(View.GONE);
                }
                else {
                    findViewById(R.id.item_scan).setOnClickListener(this);
                }
            }

            _item.setOnItemClickListener(this);

            if (_type.equals("2")) {
                setTitle(getString(R.string.activity_title_foodentry));
            }
            else if (_type.equals("1")) {
                setTitle(getString(R.string.activity_title_activityentry));
            }

            // Prefill runs after all views and watchers are in place, so setting text also
            // refreshes the slider and total.
            setValuesFromContentValues(_edit);

            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            // An optional preference forces a numeric decimal keyboard on both the points and
            // servings fields.
            if (settings.getBoolean(getString(R.string.preference_key_hack_decimal), false)) {
                _points.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                _points.setImeOptions(8192);

                _servings.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                _servings.setImeOptions(8192);
            }
        }
        catch (Throwable t) {
            // Any failure while building the screen is sent as an error report instead of
            // crashing; the activity stays open.
            Util.sendErrorReport(this, t);
        }

        // Orphan cleanup through the inherited dbutil runs on a plain background thread on every
        // create.
        new Thread() {
            @Override public void run() {
                ItemEntryActivity.this.dbutil.deleteOrphans();
            }
        }.start();
    }

    /**
     * Fills the form from a ContentValues row; null changes nothing.
     */
    private void setValuesFromContentValues(final ContentValues values) {
        if (values != null) {
            _item.setText(values.getAsString("desc"));
            // With a description already present, focus moves on to servings.
            if (!_item.getText().toString().trim().equals("")) {
                _servings.requestFocus();
            }

            _points.setGravity(Gravity.CENTER);
            // The per-serving "pps" value wins over "points" when both exist.
            String pps = values.getAsString("pps");
            if (pps == null) {
                _points.setText(values.getAsString("points"));
            }
            else {
                _points.setText(pps);
            }
            // Servings are only overwritten when the row carries them, so a missing "serv" keeps
            // the current value.
            String serv = values.getAsString("serv");
            if (serv != null) {
                _servings.setText(serv);
            }

            Util.setSafeFloatValue(_water, values, "waterps", "water");
            Util.setSafeFloatValue(_veggies, values, "veggieps", "veggie");
            Util.setSafeFloatValue(_dairy, values, "dairyps", "dairy");
            Util.setSafeFloatValue(_oil, values, "oilps", "oil");

            _barcode = values.getAsString("code");
            _codetype = values.getAsString("codetype");

            // getAsFloat gives null for missing keys, which later counts as a missing nutrient.
            _calories = values.getAsFloat("cal");
            _carbs = values.getAsFloat("carbs");
            _fat = values.getAsFloat("fat");
            _satfat = values.getAsFloat("satfat");
            _sugar = values.getAsFloat("sugar");
            _fiber = values.getAsFloat("fiber");
            _protein = values.getAsFloat("protein");

            // Must follow the nutrition reads, since it decides the points mode from them and may
            // clear the points text.
            setPointsFieldEnabled();
        }
    }

    /**
     * Checks the nutrition values needed by the active point formula and decides whether
     * the points field can be edited by hand or is computed from those values.
     */
    private void setPointsFieldEnabled() {
        // allZero: no checked nutrient is non-zero; noValues: no checked nutrient is present;
        // missing: at least one checked nutrient is null; used: at least one nutrient was checked.
        boolean allZero = true;
        boolean noValues = true;
        boolean missing = false;
        boolean used = false;

        // With the custom formula off, only carbs, fat, fiber and protein are checked; with it on,
        // each nutrient is checked only when its own preference is set, and calories, saturated
        // fat and sugar are checked only then.
        boolean hackpoints = prefs.getAsBoolean(R.string.preference_key_use_point_calc_formula, false);

        if (hackpoints && prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_calories, false)) {
            if (_calories == null) {
                missing = true;
            }
            else {
                if (_calories.floatValue() != 0.0f) {
                    allZero = false;
                }

                noValues = false;
            }

            used = true;
        }

        if (!hackpoints || prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_carbs, false)) {
            if (_carbs == null) {
                missing = true;
            }
            else {
                if (_carbs.floatValue() != 0.0f) {
                    allZero = false;
                }

                noValues = false;
            }

            used = true;
        }

        if (!hackpoints || prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_fat, false)) {
            if (_fat == null) {
                missing = true;
            }
            else {
                if (_fat.floatValue() != 0.0f) {
                    allZero = false;
                }

                noValues = false;
            }

            used = true;
        }

        if (hackpoints && prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_satfat, false)) {
            if (_satfat == null) {
                missing = true;
            }
            else {
                if (_satfat.floatValue() != 0.0f) {
                    allZero = false;
                }

                noValues = false;
            }

            used = true;
        }

        if (hackpoints && prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_sugar, false)) {
            if (_sugar == null) {
                missing = true;
            }
            else {
                if (_sugar.floatValue() != 0.0f) {
                    allZero = false;
                }

                noValues = false;
            }

            used = true;
        }

        if (!hackpoints || prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_fiber, false)) {
            if (_fiber == null) {
                missing = true;
            }
            else {
                if (_fiber.floatValue() != 0.0f) {
                    allZero = false;
                }

                noValues = false;
            }

            used = true;
        }

        if (!hackpoints || prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_protein, false)) {
            if (_protein == null) {
                missing = true;
            }
            else {
                if (_protein.floatValue() != 0.0f) {
                    allZero = false;
                }

                noValues = false;
            }

            used = true;
        }

        // When every checked nutrient is zero or null, or nothing was checked, the nutrition is
        // dropped entirely and points become manual; for example a custom formula with no nutrient
        // preference set ends here.
        if (allZero) {
            _sugar = _protein = _fiber = _satfat = _fat = _carbs = _calories = null;

            used = false;
            missing = true;
            noValues = true;
        }

        // Points are typed by hand for activities, when no nutrient applies, or when any is
        // missing; e.g. the default formula with carbs, fat, fiber and protein all present and one
        // non-zero disables the field and the total is computed.
        _points.setEnabled(_type.equals("1") || !used || missing);
        // The explanation is hidden when no nutrient applies, or when the checked nutrients are
        // missing with none present.
        _calcexplain.setVisibility(!used || (missing && noValues) ? View.GONE : View.VISIBLE);
        _calcexplain.setText(missing ? R.string.item_entry_calc_explain_missing_values : R.string.item_entry_calc_explain);

        // Some values present but others missing: old points are cleared so the user types a fresh
        // value, e.g. carbs 10 with fat null.
        if (!noValues && missing) {
            _points.setText("");
        }
    }

    /**
     * A suggestion picked from the autocomplete list fills the whole form.
     */
    public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
        ContentValues values = null;
        try {
            // Without a view the row is loaded from the item provider by id; otherwise the picked
            // view carries its row as its tag.
            if (view == null) {
                final ContentResolver resolver = getContentResolver();
                final Uri uri = ContentUris.withAppendedId(ItemEntriesHandler.CONTENT_URI, id);
                final Cursor cursor = resolver.query(uri, Constants.Projections.ITEM_ENTRY_DETAIL, null, null, null);
                if (cursor.moveToFirst()) {
                    values = Util.getItemContentValuesFromCursor(cursor);
                }
                cursor.close();
            }
            else {
                values = (ContentValues) view.getTag();
            }

            // The suggestion's own servings are dropped so the servings already entered stay.
            if (values.containsKey("serv")) {
                values.remove("serv");
            }

            setValuesFromContentValues(values);

            // Focus moves to points and the soft keyboard is hidden after a pick.
            _item.clearFocus();
            _points.requestFocus();

            InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(_item.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Throwable t) {
            // The id and row are sent with the report to help trace the failing suggestion.
            Util.sendErrorReport(this, t, id, values);
        }
    }

    /**
     * Dispatches every button on the screen by view id.
     */
    public void onClick(final View v) {
        try {
            final int id = v.getId();

            if (id == R.id.item_calc) {
                // The activity calculator dialog returns its value through onDialogResult.
                if (_type.equals("1")) {
                    (new ActivityPointCalcDialog(this)).create().show();
                }
                else if (_type.equals("2")) {
                    // The food calculator receives the current nutrient values, null where
                    // unknown, and returns through onActivityResult.
                    final Intent intent = new Intent(ItemEntryActivity.this, FoodCalculatorActivity.class);
                    intent.putExtra("cal", _calories);
                    intent.putExtra("carbs", _carbs);
                    intent.putExtra("fat", _fat);
                    intent.putExtra("satfat", _satfat);
                    intent.putExtra("sugar", _sugar);
                    intent.putExtra("fiber", _fiber);
                    intent.putExtra("protein", _protein);
                    startActivityForResult(intent, REQUEST_CODE_CALCULATOR);
                }
            }
            else if (id == R.id.clearRatings) {
                _water.setRating(0);
                _dairy.setRating(0);
                _veggies.setRating(0);
                _oil.setRating(0);
            }
            else if (id == R.id.item_cancel) {
                finish();
            }
            else if (id == R.id.item_scan) {
                Util.initiateBarcodeScan(this);
            }
            else if (id == R.id.item_ok) {
                // The suggestion adapter's cursor is closed before the entry is saved and the
                // activity finishes.
                Util.closeAdapterCursor(this, _item.getAdapter());

                final String itemOrActivity = _item.getText().toString().trim();
                // The description is trimmed and cut to at most 250 characters.
                final String description = itemOrActivity.substring(0, Math.min(250, itemOrActivity.length()));
                final String pointsText = _points.getText().toString().trim();

                // A blank description shows a message and keeps the screen open for correction.
                if (description.equals("")) {
                    Toast.makeText(this, getString(R.string.error_blank_description), Toast.LENGTH_LONG).show();
                    _item.setText("");
                    _item.requestFocus();
                }
                else {
                    Float value = null;
                    try {
                        // Blank or unparseable points leave value null; the US formatter expects
                        // "." as separator.
                        value = Float.valueOf(_formatter.parse(pointsText).floatValue());
                    }
                    catch (Exception ignore) {}

                    if (value == null) {
                        Toast.makeText(this, getString(R.string.error_blank_points), Toast.LENGTH_LONG).show();
                        _points.setText("");
                        _points.requestFocus();
                    }
                    else {
                        FoodLogEntry entry;

                        // A food entry stores the per-serving value in its description along with
                        // nutrition, checklist ratings and barcode, while the entry itself gets
                        // the servings text and the computed total.
                        if ("2".equals(_type)) {
                            // getAsLong gives null when no "descid" was passed, so a new
                            // description is built without a link.
                            Long foodid = _edit != null ? _edit.getAsLong("descid") : null;

                            FoodDescription desc = new FoodDescription(description, value, foodid);
                            desc.setNutrition(_calories, _carbs, _fat, _satfat, _fiber, _protein, _sugar);
                            desc.setChecklist(_water.getRating(), _veggies.getRating(), _dairy.getRating(), _oil.getRating());
                            desc.setBarcode(_barcode, _codetype);

                            entry = new FoodLogEntry(manager, desc);
                            entry.setServings(_servings.getText().toString());
                            entry.setPoints(getTotalPoints());
                        }
                        else {
                            // An activity entry stores only its description and value; servings
                            // and nutrition are ignored.
                            entry = new FoodLogEntry(manager, new ActivityDescription(description, value));
                        }

                        // Rows that already have an "_id" are updated in place; all others are
                        // inserted as new entries.
                        if (_edit != null && _edit.containsKey("_id")) {
                            manager.updatePointLogEntry(_edit.getAsLong("_id"), entry);
                        }
                        else {
                            manager.insertPointLogEntry(entry);
                        }

                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        }
        catch (Throwable t) {
            Util.sendErrorReport(this, t);
        }
    }

    /**
     * Computes the total for the current form; food in computed mode uses the nutrient formula,
     * all else is points times servings.
     */
    private Float getTotalPoints() {
        String val = _points.getText().toString().trim();
        float points = 0;
        float servings = 1;

        // Both parses share one try, so if points fail, servings are never read: "3" and "1.5"
        // give 4.5, "3" with blank servings gives 3, blank points give 0.
        try {
            points = _formatter.parse(val).floatValue();
            servings = _formatter.parse(_servings.getText().toString()).floatValue();
        }
        catch (Exception ignore) {}

        // Food with the points field disabled is priced from nutrients and servings; callers show
        // a null result as 0.
        if (_type.equals("2") && !_points.isEnabled()) {
            return Util.calculateFoodPointValue(this, _calories, _carbs, _fat, _satfat, _fiber, _protein, _sugar, servings);
        }
        else {
            return Float.valueOf(points * servings);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // A successful scan delivers the code and its format name in "SCAN_RESULT" and
            // "SCAN_RESULT_FORMAT".
            if (requestCode == REQUEST_CODE_BARCODE && Activity.RESULT_OK == resultCode) {
                final String code = intent.getStringExtra("SCAN_RESULT");
                // The format name is lowercased, whatever the device's language, before it is
                // stored or searched.
                final String codetype = intent.getStringExtra("SCAN_RESULT_FORMAT") != null ? intent.getStringExtra("SCAN_RESULT_FORMAT").toLowerCase(Locale.US) : null;

                if (code != null) {
                    final ContentResolver resolver = getContentResolver();
                    // Looks for an existing entry with the same code, passing the code as a bound
                    // argument.
                    final Cursor cursor = resolver.query(ItemEntriesHandler.CONTENT_URI,
                            Constants.Projections.ITEM_ENTRY_DETAIL,
                            new StringBuffer("code").append(" = ?").toString(),
                            new String[] {code},
                            null);

                    // A local match fills the description and, for food, the points, nutrition and
                    // checklist ratings.
                    if (cursor.moveToFirst()) {
                        final ContentValues values = Util.getItemContentValuesFromCursor(cursor);

                        // The scanned code is kept on the form even for activity entries.
                        _barcode = code;
                        _codetype = codetype;

                        _item.setText(values.getAsString("desc"));

                        if (_type.equals("2")) {
                            String pps = values.getAsString("pps");
                            if (pps == null) {
                                _points.setText(values.getAsString("points"));
                            }
                            else {
                                _points.setText(pps);
                            }

                            _points.setGravity(Gravity.CENTER);

                            _calories = values.getAsFloat("cal");
                            _carbs = values.getAsFloat("carbs");
                            _fat = values.getAsFloat("fat");
                            _satfat = values.getAsFloat("satfat");
                            _sugar = values.getAsFloat("sugar");
                            _fiber = values.getAsFloat("fiber");
                            _protein = values.getAsFloat("protein");

                            Util.setSafeFloatValue(_water, values, "waterps", "water");
                            Util.setSafeFloatValue(_veggies, values, "veggieps", "veggie");
                            Util.setSafeFloatValue(_dairy, values, "dairyps", "dairy");
                            Util.setSafeFloatValue(_oil, values, "oilps", "oil");
                        }
                    }
                    else if (codetype != null) {
                        // With no local match and a known format, the online search is deferred
                        // through queueForResume instead of started here.
                        queueForResume(new Runnable() {
                            public void run() {
                                searchForBarcode(code, codetype);
                            }
                        });
                    }

                    // The cursor is closed whether or not a row matched.
                    cursor.close();
                }

                // The points mode is recomputed since a scan may have replaced the nutrition
                // values.
                setPointsFieldEnabled();
            }

            // Reads the calculator-results bundle from any OK result, which covers the food
            // calculator and the barcode result picker when they return it.
            if (resultCode == RESULT_OK) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Bundle data = extras.getBundle("com.weldatra.wwdiary.calculator.results");
                    if (data != null) {
                        String points = data.getString("pps");

                        _points.setText(points != null ? points : "");
                        if (points != null && !points.equals("")) {
                            _points.setGravity(Gravity.CENTER);
                        }

                        String desc = data.getString("desc");
                        if (desc != null) {
                            _item.setText(desc);
                        }

                        String code = data.getString("code");
                        if (code != null) {
                            _barcode = code;
                        }

                        String codetype = data.getString("codetype");
                        if (codetype != null) {
                            _codetype = codetype;
                        }

                        // A missing key comes back as -1 and is stored as null (unknown); e.g. a
                        // bundle without "fat" leaves _fat null.
                        Float calories = Float.valueOf(data.getFloat("cal", -1));
                        _calories = calories.floatValue() == -1 ? null : calories;

                        Float carbs = Float.valueOf(data.getFloat("carbs", -1));
                        _carbs = carbs.floatValue() == -1 ? null : carbs;

                        Float fat = Float.valueOf(data.getFloat("fat", -1));
                        _fat = fat.floatValue() == -1 ? null : fat;

                        Float satfat = Float.valueOf(data.getFloat("satfat", -1));
                        _satfat = satfat.floatValue() == -1 ? null : satfat;

                        Float sugar = Float.valueOf(data.getFloat("sugar", -1));
                        _sugar = sugar.floatValue() == -1 ? null : sugar;

                        Float fiber = Float.valueOf(data.getFloat("fiber", -1));
                        _fiber = fiber.floatValue() == -1 ? null : fiber;

                        Float protein = Float.valueOf(data.getFloat("protein", -1));
                        _protein = protein.floatValue() == -1 ? null : protein;

                        // The mode must be settled before the total, because getTotalPoints
                        // depends on whether points are enabled.
                        setPointsFieldEnabled();

                        Float total = getTotalPoints();
                        _total.setText(getString(R.string.item_total_points, _formatter.format(total == null ? 0.0f : total.floatValue())));
                    }
                }
            }
        }
        catch (Throwable t) {
            Util.sendErrorReport(this, t);
        }
    }

    /**
     * Slider progress is half servings: progress 3 writes "1.5" and 0 writes "0".
     */
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (fromUser) {
            // Only user moves write the text; the servings watcher then sets the slider to the
            // same value.
            _servings.setText(_formatter.format(progress / 2.0));
        }

        Float total = getTotalPoints();
        _total.setText(getString(R.string.item_total_points, _formatter.format(total == null ? 0.0f : total.floatValue())));
    }

    public void onStartTrackingTouch(final SeekBar seekBar) {}
    public void onStopTrackingTouch(final SeekBar seekBar) {}

    @Override
    public void onDialogResult(String result) {
        _points.setText(result != null ? result : "");
        if (result != null && !result.equals("")) {
            _points.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back first closes an open checklist drawer and only leaves the screen when it is already
        // closed.
        if (keyCode == KeyEvent.KEYCODE_BACK && _slider.isOpened()) {
            _slider.close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a progress dialog, runs the online barcode search, then opens the result picker on the
     * UI thread with either the results or the error.
     */
    private void searchForBarcode(final String barcode, final String type) {
        ProgressDialogFragment progressFragment = ProgressDialogFragment.newInstance(getText(R.string.message_searching_food_online));
        progressFragment.show(getSupportFragmentManager(), "progress");

        // The search runs on the shared HTTP executor; the next task waits on its Future.
        barcodeSearching = Util.HTTP_REQUEST_EXECUTOR.submit(new BarcodeSearchCallable(barcode, type));

        Util.HTTP_REQUEST_EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    final Intent intent = new Intent(ItemEntryActivity.this, SelectBarcodeResultActivity.class);

                    try {
                        // Blocks this worker thread until the search finishes or fails.
                        Bundle bundle = barcodeSearching.get();
                        intent.putExtra("com.weldatra.wwdiary.barcode.search.results", bundle.getString("data"));
                        intent.putExtra("com.weldatra.wwdiary.barcode.value", barcode);
                        intent.putExtra("com.weldatra.wwdiary.barcode.type", type);
                    }
                    catch (Exception e) {
                        // A failure's cause, if any, is passed to the picker in place of the
                        // wrapper exception.
                        Throwable te = e.getCause();
                        intent.putExtra("com.weldatra.wwdiary.barcode.search.error", te != null ? te : e);
                    }

                    // Dialog dismissal and starting the picker must happen on the UI thread, hence
                    // the post to handler.
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // The progress dialog is found again by its "progress" tag, since
                                // it may have been recreated; it is dismissed only if still
                                // present.
                                DialogFragment df = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
                                if (df != null) {
                                    df.dismiss();
                                }

                                ItemEntryActivity.this.startActivityForResult(intent, REQUEST_CODE_BARCODE_RESULT);
                            }
                            catch (Throwable t) {
                                // Failures here are only logged, so the progress dialog may stay
                                // open.
                                LOG.log(Level.WARNING, t.getMessage(), t);
                            }
                        }
                    });
                }
                catch (Throwable t) {
                    LOG.log(Level.WARNING, t.getMessage(), t);
                }
            }
        });
    }
}
