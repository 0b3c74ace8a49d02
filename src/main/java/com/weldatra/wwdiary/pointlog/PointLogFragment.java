/*
 * Shows the point log as a ViewPager with one day per page, and keeps the shared selected day in
 * WWDiary.CALENDAR. Selecting a page moves the single ContentObserver onto that day's view bundle.
 * When the data changes, the observer pushes the day's totals to the hosting activity as a
 * DayChangeListener. For the selected day with a known allowance, it also hands a snapshot to the
 * point balancer. The options and context menus start the entry, favorites and weight activities,
 * and they edit, delete or favorite log rows through content providers. onActivityResult and a
 * static last-access time together decide whether onResume jumps back to today.
 */
package com.weldatra.wwdiary.pointlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.weldatra.wwdiary.BaseWWDiaryFragment;
import com.weldatra.wwdiary.ItemEntryActivity;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.favorites.FavoritesActivity;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.DescriptionsHandler;
import com.weldatra.wwdiary.providers.FavoritesHandler;
import com.weldatra.wwdiary.providers.ItemEntriesHandler;
import com.weldatra.wwdiary.providers.PointLogHandler;
import com.weldatra.wwdiary.util.CalendarDisplay;
import com.weldatra.wwdiary.util.CommonUtil;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.DayChangeListener;
import com.weldatra.wwdiary.util.IDateUtil;
import com.weldatra.wwdiary.util.Util;
import com.weldatra.wwdiary.weightlog.WeightLogActivity;

import java.text.ParseException;
import java.util.Calendar;
import java.util.logging.Logger;

import javax.inject.Inject;

public class PointLogFragment extends BaseWWDiaryFragment implements CalendarDisplay, ViewPager.OnPageChangeListener {
    private static String CLAZZ = PointLogFragment.class.getName();
    private static Logger LOG = Logger.getLogger(CLAZZ);

    @Inject
    private IDateUtil dateUtil;

    @Inject
    private IPreferenceService prefs;

    @Inject
    private IPointLogBalancer balancer;

    /**
     * Static so it outlives fragment instances. It is null until the first resume, and that null
     * forces a jump to today.
     */
    private static Calendar LAST_ACCESS_DATE_TIME = null;

    /**
     * Bound to the creating thread's Looper, so observer callbacks are posted to that thread.
     */
    private final Handler handler = new Handler();
    private ContentObserver observer;
    /**
     * Page index last reported by onPageSelected. It stays null until a page is selected, and the
     * observer does nothing while it is null.
     */
    private Integer position;
    private DayChangeListener listener;
    private ViewPager pager;

    private Typeface font;
    private int fontsize;

    /**
     * Result code of the last activity started for a result. It is non-null only on the resume
     * right after returning, where it suppresses the always-open-today preference.
     */
    private Integer result = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.point_log_fragment, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // NOTE: at this point the activity should be created. The activity is required to proceed.
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must implement DayChangeListener, otherwise this cast throws
        // ClassCastException.
        listener = (DayChangeListener) getActivity();

        // set up content observer for the selected day
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                if (position == null) {
                    return;
                }
                // acquire handles to pager's adapter and selected view
                final PointLogDayAdapter adapter = (PointLogDayAdapter) pager.getAdapter();
                // A null bundle for the tracked position ends the update with nothing reported.
                final PointLogViewBundle vb = adapter.getContentAtPosition(pager, position);
                if (vb == null) {
                    return;
                }
                // verify that the day's values are loaded
                if (!(CommonUtil.isAnyNull(vb.waterSum, vb.veggieSum, vb.dairySum, vb.oilSum, vb.usedWp, vb.usedAp, vb.earnedAp, vb.usedPoints))) {
                    // Reached only when every sum is non-null, so a partially loaded day is never
                    // sent to the listener or the balancer.
                    LOG.info("calling ondaychange...");
                    // weekly point allowance as text
                    final String totalWp = Util.getWeeklyPointAllowance(getActivity().getApplicationContext());
                    // calculate the allowance, which might be null
                    final Double allowance = balancer.getPointAllowance(WWDiary.CALENDAR);
                    // invoke the listener
                    listener.OnDayChange(
                            vb.waterSum,
                            vb.veggieSum,
                            vb.dairySum,
                            vb.oilSum,
                            vb.usedAp,
                            vb.earnedAp,
                            vb.usedWp,
                            vb.usedPoints,
                            allowance,
                            totalWp);

                    // invoke the balancer, if the conditions are appropriate
                    double weeklyPointAllowance;
                    try {
                        // The allowance text is parsed back with the same DECIMAL_FORMAT. Text
                        // that fails to parse counts as zero weekly points in the snapshot.
                        weeklyPointAllowance = Util.DECIMAL_FORMAT.parse(totalWp).doubleValue();
                    } catch (ParseException e) {
                        weeklyPointAllowance = 0D;
                    }
                    // Balancing happens only when the bundle's day equals the selected day and an
                    // allowance exists, so pages loaded beside the visible one never trigger it.
                    // The null check also guards the unboxing in getAllowance.
                    if (dateUtil.isEqual(WWDiary.CALENDAR, vb.date) && allowance != null) {
                        // Cloned so that later reassignment or mutation of the shared
                        // WWDiary.CALENDAR does not change the day the balancer sees.
                        final Calendar cal = (Calendar) WWDiary.CALENDAR.clone();
                        final double totalWpFinal = weeklyPointAllowance;
                        // The snapshot reads vb each time a getter is called, so the balancer sees
                        // the bundle's values as they are when it asks, not as they were when
                        // balance was invoked.
                        balancer.balance(new IPointLogSnapshot() {

                            @Override
                            public Calendar getDay() {
                                return cal;
                            }

                            @Override
                            public double getTotalWeeklyPoints() {
                                return totalWpFinal;
                            }

                            @Override
                            public double getUsedWater() {
                                try {
                                    // The day's sums are held as display text. Each of these
                                    // getters parses its text and falls back to zero on a
                                    // ParseException.
                                    return Util.DECIMAL_FORMAT.parse(vb.waterSum).doubleValue();
                                } catch (ParseException e) {
                                    return 0D;
                                }
                            }

                            @Override
                            public double getUsedVeggie() {
                                try {
                                    return Util.DECIMAL_FORMAT.parse(vb.veggieSum).doubleValue();
                                } catch (ParseException e) {
                                    return 0D;
                                }
                            }

                            @Override
                            public double getUsedOil() {
                                try {
                                    return Util.DECIMAL_FORMAT.parse(vb.oilSum).doubleValue();
                                } catch (ParseException e) {
                                    return 0D;
                                }
                            }

                            @Override
                            public double getUsedDairy() {
                                try {
                                    return Util.DECIMAL_FORMAT.parse(vb.dairySum).doubleValue();
                                } catch (ParseException e) {
                                    return 0D;
                                }
                            }

                            @Override
                            public double getEarnedActivityPoints() {
                                return vb.earnedAp;
                            }

                            @Override
                            public double getUsedFoodPoints() {
                                // Reports usedPointsNoBonus, whereas the listener above was given
                                // usedPoints.
                                return vb.usedPointsNoBonus;
                            }

                            @Override
                            public double getUsedWeeklyPoints() {
                                return vb.usedWp;
                            }

                            @Override
                            public double getUsedActivityPoints() {
                                return vb.usedAp;
                            }

                            @Override
                            public double getUsedActivityPointsToday() {
                                return vb.usedApToday;
                            }

                            @Override
                            public double getUsedWeeklyPointsToday() {
                                return vb.usedWpToday;
                            }

                            @Override
                            public double getAllowance() {
                                return allowance;
                            }
                        });
                    }
                }
            }
        };

        // set up pager
        PointLogDayAdapter adapter = new PointLogDayAdapter(getActivity());
        // Registers this fragment as the adapter's CalendarDisplay.
        adapter.setCalendarDisplay(this);
        pager = (ViewPager) getActivity().findViewById(R.id.point_log_pager);
        pager.setAdapter(adapter);
        // Page changes drive onPageSelected, which updates CALENDAR and moves the observer.
        pager.setOnPageChangeListener(this);

        font = WWDiary.getFont();

        // restore state if possible
        if (savedInstanceState != null &&
                savedInstanceState.containsKey("com.weldatra.wwdiary.LAST_ACCESS_DATE_TIME") &&
                savedInstanceState.containsKey("com.weldatra.wwdiary.CALENDAR")) {
            // Both saved instants are restored by taking fresh Calendar instances from dateUtil
            // and overwriting their millis. This happens only when both keys are present. onResume
            // still decides afterwards whether to keep them or jump to today.
            LAST_ACCESS_DATE_TIME = dateUtil.now();
            LAST_ACCESS_DATE_TIME.setTimeInMillis(savedInstanceState.getLong("com.weldatra.wwdiary.LAST_ACCESS_DATE_TIME"));
            WWDiary.CALENDAR = dateUtil.today();
            WWDiary.CALENDAR.setTimeInMillis(savedInstanceState.getLong("com.weldatra.wwdiary.CALENDAR"));
        }

    }

    @Override
    public void onDestroyView() {
        final PointLogDayAdapter adapter = (PointLogDayAdapter) pager.getAdapter();
        // Both the adapter's live views and its buffered views are reset, and null slots are
        // skipped.
        for (PointLogViewBundle bundle : adapter.views) {
            if (bundle != null) {
                bundle.reset();
            }
        }
        for (PointLogViewBundle bundle : adapter.viewbuffer) {
            if (bundle != null) {
                bundle.reset();
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // check if the font has changed
        final Typeface fontnow = WWDiary.getFont();
        final int fontsizenow = WWDiary.getFontSize();
        if (font != fontnow || fontsize != fontsizenow) {
            font = fontnow;
            fontsize = fontsizenow;
        }

        // The preference applies only when no activity result has arrived since the last resume.
        // Returning from an entry, favorites or weight screen therefore keeps the displayed day.
        final boolean shouldOpenToday = result == null && prefs.getAsBoolean(R.string.preference_key_always_open_today, false);
        // Cleared here so the suppression lasts for a single resume only.
        result = null; // clear

        // Jumps to today when the preference applies, when no access time exists yet, or when
        // dateUtil reports an hour difference above one. LAST_ACCESS_DATE_TIME is not refreshed on
        // ordinary resumes, so the interval counts from the last jump or restore.
        if (shouldOpenToday || LAST_ACCESS_DATE_TIME == null || dateUtil.difference(LAST_ACCESS_DATE_TIME, dateUtil.now(), Calendar.HOUR_OF_DAY) > 1) {
            LAST_ACCESS_DATE_TIME = dateUtil.now();
            WWDiary.CALENDAR = dateUtil.today();
        }
        // Moves the pager to the CALENDAR day. If the page actually changes, onPageSelected then
        // re-registers the observer for it.
        changeDisplayTo(WWDiary.CALENDAR);

        // reload the pager's views
        ((PointLogDayAdapter) pager.getAdapter()).reloadViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as millis. If LAST_ACCESS_DATE_TIME has never been set, this line dereferences
        // null.
        outState.putLong("com.weldatra.wwdiary.LAST_ACCESS_DATE_TIME", LAST_ACCESS_DATE_TIME.getTimeInMillis());
        outState.putLong("com.weldatra.wwdiary.CALENDAR", WWDiary.CALENDAR.getTimeInMillis());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the point list view gets this context menu.
        if (v.getId() == R.id.point_log_list) {
            final MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.point_log_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final Context context = getActivity();
        final int menu_id = item.getItemId();
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor cursor = null;
        ContentResolver cr = null;
        // info.id is the row id of the long-pressed list item. The same id is appended to the
        // point log URI for delete and to the item entries URI for edit and favorite.
        if (menu_id == R.id.menu_options_pointslog_delete) {
            cr = context.getContentResolver();
            // The id is part of the URI, so no selection or arguments are passed.
            cr.delete(
                    ContentUris.withAppendedId(PointLogHandler.CONTENT_URI, info.id),
                    null,
                    null
            );
        } else if (menu_id == R.id.menu_options_pointslog_edit) {
            cr = context.getContentResolver();
            cursor = cr.query(
                    ContentUris.withAppendedId(ItemEntriesHandler.CONTENT_URI, info.id),
                    Constants.Projections.ITEM_ENTRY_DETAIL,
                    null,
                    null,
                    null
            );
            // An empty cursor or a row without a type starts nothing, but the cursor is still
            // closed below.
            if (cursor.moveToFirst()) {
                int type_index = cursor.getColumnIndex("type");
                String type = cursor.getString(type_index);
                if (type != null) {
                    ContentValues values = Util.getItemContentValuesFromCursor(cursor);
                    // Request codes match the options menu: activity entries (type "1") and food
                    // entries otherwise.
                    int reqcode = (type.equals("1")) ? Constants.RequestCodes.ACTIVITY_ENTRY : Constants.RequestCodes.FOOD_ENTRY;
                    Intent intent = new Intent(context, ItemEntryActivity.class);
                    // The whole row travels as the cvalues extra, and the type is also sent
                    // separately as its own extra.
                    intent.putExtra("cvalues", values);
                    intent.putExtra("type", values.getAsString("type"));
                    // Started for a result, so onActivityResult sets result and the next resume
                    // keeps the displayed day.
                    startActivityForResult(intent, reqcode);
                }
            }
            cursor.close();
        } else if (menu_id == R.id.menu_options_pointslog_addfavorite) {
            cr = context.getContentResolver();
            cursor = cr.query(
                    ContentUris.withAppendedId(ItemEntriesHandler.CONTENT_URI, info.id),
                    Constants.Projections.ITEM_ENTRY_DETAIL,
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                ContentValues entryValues = new ContentValues();
                ContentValues itemValues = Util.getItemContentValuesFromCursor(cursor);
                long desc_id = itemValues.getAsLong("descid");
                String type = itemValues.getAsString("type");
                // Only food rows (type "2") write values back to their description. Other types
                // become favorites carrying just the description id.
                boolean isFood = type.equals("2");
                if (isFood) {
                    Util.putSafeNullableValue(entryValues, "pps", itemValues.getAsFloat("pps"), itemValues.getAsFloat("points"));
                    Util.putSafeNullableValue(entryValues, "waterps", itemValues.getAsFloat("waterps"), itemValues.getAsFloat("water"));
                    Util.putSafeNullableValue(entryValues, "veggieps", itemValues.getAsFloat("veggieps"), itemValues.getAsFloat("veggie"));
                    Util.putSafeNullableValue(entryValues, "dairyps", itemValues.getAsFloat("dairyps"), itemValues.getAsFloat("dairy"));
                    Util.putSafeNullableValue(entryValues, "oilps", itemValues.getAsFloat("oilps"), itemValues.getAsFloat("oil"));

                    // Updates the shared description row, addressed by the entry's descid, before
                    // the favorite is created.
                    context.getContentResolver().update(
                            ContentUris.withAppendedId(DescriptionsHandler.CONTENT_URI, desc_id),
                            entryValues,
                            null,
                            null
                    );
                    // These keys are removed so the per-serving values written to the description
                    // are not sent with the favorites insert.
                    entryValues.remove("pps");
                    entryValues.remove("waterps");
                    entryValues.remove("veggieps");
                    entryValues.remove("dairyps");
                    entryValues.remove("oilps");
                }
                entryValues.put("desc", desc_id);
                // The favorite points at the description through its desc column.
                context.getContentResolver().insert(FavoritesHandler.CONTENT_URI, entryValues);
            }

            cursor.close();

        } else {
            // Unhandled items return false so other handlers can process them.
            return false;
        }
        return true;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This local SharedPreferences shadows the injected prefs field within this method.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A boolean preference chooses between the normal and the reversed menu layout.
        boolean order = prefs.getBoolean(getString(R.string.preference_key_menu_order), false);
        if (order) {
            inflater.inflate(R.menu.point_log_menu_reversed, menu);
        } else {
            inflater.inflate(R.menu.point_log_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_main_weight:
                //Launch Activity to view weight information
                Intent wiActivity = new Intent(getActivity(), WeightLogActivity.class);
                // Any result sets result, which suppresses always-open-today on the next resume.
                startActivityForResult(wiActivity, Constants.RequestCodes.WEIGHT_LOG);
                return true;
            case R.id.menu_main_enter_food:
                // Enter FOOD item
                return newEntry(
                        Constants.RequestCodes.FOOD_ENTRY,
                        "2",
                        ItemEntryActivity.class
                );
            case R.id.menu_main_activity_points:
                // Enter ACTIVITY item
                return newEntry(
                        Constants.RequestCodes.ACTIVITY_ENTRY,
                        "1",
                        ItemEntryActivity.class
                );
            case R.id.menu_main_usefavorites:
                // Pick a favorite
                return newEntry(
                        Constants.RequestCodes.USE_FAVORITES,
                        null,
                        FavoritesActivity.class
                );
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void changeDisplayTo(Calendar calendar) {
        // The page index is the day difference between the calendar and dateUtil.dayZero(), cast
        // to int. For example, a difference of 10 days selects page 10.
        final int position = (int) dateUtil.difference(calendar, dateUtil.dayZero(), Calendar.DATE);
        pager.setCurrentItem(position);
    }

    private boolean newEntry(final int requestCode, String type, Class<? extends Activity> cls) {
        final Intent intent = new Intent(getActivity(), cls);
        if (type != null) {
            intent.putExtra("type", type);
        }

        // For any day other than today the user picks a target day, and the activity starts only
        // from the dialog's click handler.
        if (!dateUtil.isToday(WWDiary.CALENDAR)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        // Choosing today moves the pager to today and sends no date extra.
                        Calendar now = dateUtil.today();
                        changeDisplayTo(now);
                    } else {
                        // enter the item for the displayed day, in milliseconds
                        intent.putExtra("date", WWDiary.CALENDAR.getTimeInMillis());
                    }
                    startActivityForResult(intent, requestCode);
                }
            };
            builder.setPositiveButton(R.string.prompt_past_food_entry_today, ocl);
            builder.setNeutralButton(R.string.prompt_past_food_entry_past, ocl);
            // The title tells a future day from a past one by comparing CALENDAR with
            // dateUtil.today().
            int title = (WWDiary.CALENDAR.after(dateUtil.today())) ? R.string.prompt_past_food_entry_title_future
                    : R.string.prompt_past_food_entry_title_past;
            builder.setTitle(title);
            builder.setMessage(R.string.prompt_past_food_entry_message);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            startActivityForResult(intent, requestCode);
        }
        // Always true, so the menu item counts as handled even while the dialog is still open.
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        // track the position
        this.position = position;
        // grab the adapter
        final PointLogDayAdapter adapter = (PointLogDayAdapter) pager.getAdapter();
        // get the new view
        final PointLogViewBundle selected = adapter.getContentAtPosition(pager, position);
        // update calendar
        WWDiary.CALENDAR = selected.date;
        // unregister all content observers and register the appropriate one for the new view
        adapter.unregisterAll();
        // After unregisterAll, only the newly selected bundle holds the observer, so onChange
        // reacts to the page being shown.
        selected.registerObserver(observer);
        // register the new bundle's context menus
        selected.registerPointListForContextMenu(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { /* no op */ }

    @Override
    public void onPageScrollStateChanged(int state) { /* no op */ }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any code, including a cancel, is stored. onResume only checks whether result is
        // non-null.
        result = resultCode;
    }
}
