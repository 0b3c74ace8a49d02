/*
 * Pages through the point log one day per page, with a page's position counted in days from
 * dayZero over 36500 positions. Pages share five slots by position modulo 5, each with a spare
 * bundle in viewbuffer for when the slot's bundle is still attached to another page.
 * instantiateItem points a bundle at its day, starts a loader for that day's item entries and one
 * for the week's totals, and styles the date header; destroyItem resets and detaches it. The
 * header's click and long click pass the chosen day or today to the CalendarDisplay set through
 * setCalendarDisplay.
 */
package com.weldatra.wwdiary.pointlog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.util.CalendarDisplay;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.IDateUtil;

import java.util.Calendar;

import javax.inject.Inject;

public class PointLogDayAdapter extends PagerAdapter {
    /**
     * Main bundle per slot, created on first use by getContentAtPosition; positions 7 and 12 both
     * use slot 2.
     */
    protected final PointLogViewBundle[] views = new PointLogViewBundle[5];
    /**
     * Spare per slot: an attached bundle is moved here when its slot is needed for another page.
     */
    protected final PointLogViewBundle[] viewbuffer = new PointLogViewBundle[5];
    private final LayoutInflater inflater;
    private CalendarDisplay calendarDisplay;

    @Inject
    private IDateUtil dateUtil;

    public PointLogDayAdapter(Context context) {
        super();
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Members are injected in the constructor, so dateUtil is set before the pager asks for
        // any page.
        WWDiary.getInjector().injectMembers(this);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {

        int idx = position % 5;
        PointLogViewBundle vb = viewbuffer[idx];
        // Prefers the spare bundle when it is attached, otherwise detaches the slot's main bundle.
        if (vb == null || !vb.attached) {
            vb = views[idx];
        }
        vb.reset();
        vb.attached = false;
        ((ViewPager) container).removeView(vb.view);
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public int getCount() {
        // Fixed page count; position 0 is dayZero and each later position is one day further.
        return 36500;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ViewPager viewpager = (ViewPager) container;
        int idx = position % 5;

        PointLogViewBundle vb = getContentAtPosition(viewpager, position);
        // Swapping puts the attached bundle in the spare slot and the former spare, possibly null,
        // in the main slot; on null, getContentAtPosition creates a fresh bundle.
        if (vb.attached) {
            // the bundle for this slot is still attached, so swap it
            // into the buffer and use the other one
            PointLogViewBundle tmp = viewbuffer[idx];
            viewbuffer[idx] = vb;
            views[idx] = tmp;
            vb = getContentAtPosition(viewpager, position);
        }

        vb.reset();

        vb.position = position;

        // The date is rebuilt from dayZero and zeroed each time, since a reused bundle still holds
        // its previous page's date.
        vb.date = dateUtil.dayZero();
        vb.date.add(Calendar.DAY_OF_MONTH, position);
        vb.date = dateUtil.zeroOutTime(vb.date);

        Bundle args = new Bundle();
        String[] selectionArgs = new String[] {
                Long.toString(vb.date.getTimeInMillis()),
                Long.toString(dateUtil.endOfDay(vb.date).getTimeInMillis()) };
        args.putStringArray("where", selectionArgs);
        args.putStringArray("projection", Constants.Projections.ITEM_ENTRY_SUMMARY);
        // Loader ids: the day loader uses the position and the week loader -1 - position, so page
        // 10 gets 10 and -11 and the two never share an id.
        vb.logLoader = vb.onCreateLoader(position, args);
        vb.logLoader.startLoading();

        // point loader
        selectionArgs = new String[] {
                Long.toString(dateUtil.beginningOfWeek(vb.date).getTimeInMillis()),
                Long.toString(dateUtil.endOfWeek(vb.date).getTimeInMillis()) };
        // The same Bundle is reused and its entries overwritten, which relies on the first
        // onCreateLoader call having already used the day's values.
        args.putStringArray("where", selectionArgs);
        args.putStringArray("projection", Constants.Projections.WEEKLY_TOTAL_SCAN);
        vb.pointLoader = vb.onCreateLoader(-1 - (position), args);
        vb.pointLoader.startLoading();

        int bgcolor = container.getResources().getColor(R.color.light_gray);
        // Today's header is light blue, every other day's light gray.
        if (dateUtil.isToday(vb.date)) {
            bgcolor = container.getResources().getColor(R.color.light_blue);
        }
        TextView tv = (TextView) vb.view.findViewById(R.id.date_header);
        tv.setText(DateFormat.format(IDateUtil.DATE_STRING_FORMAT, vb.date));
        tv.setBackgroundColor(bgcolor);

        vb.attached = true;
        // The page view is added at index 0 of the pager's children.
        viewpager.addView(vb.view, 0);
        return vb;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((PointLogViewBundle) object).view;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public void startUpdate(View container) {

    }

    public PointLogViewBundle getContentAtPosition(final ViewPager viewpager, final int position) {
        int idx = position % 5;
        if (views[idx] == null) {
            // create the view
            PointLogViewBundle vb = new PointLogViewBundle(viewpager.getContext(),
                    inflater.inflate(R.layout.point_log_page, viewpager, false),
                    position);
            // This date is replaced in instantiateItem; the listeners below read vb.date when
            // clicked, so they follow whichever day the bundle currently shows.
            vb.date = dateUtil.dayZero();
            vb.date.add(Calendar.DAY_OF_MONTH, position);

            TextView dateheader = (TextView) vb.view.findViewById(R.id.date_header);

            dateheader.setClickable(true);
            dateheader.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DatePickerDialog picker = new DatePickerDialog(viewpager.getContext(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // Starts from dayZero and sets only year, month and day,
                                    // keeping dayZero's other fields.
                                    Calendar newcal = dateUtil.dayZero();
                                    newcal.set(Calendar.YEAR, year);
                                    newcal.set(Calendar.MONTH, monthOfYear);
                                    newcal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    if (calendarDisplay != null) {
                                        calendarDisplay.changeDisplayTo(newcal);
                                    }
                                }
                            },
                            vb.date.get(Calendar.YEAR), vb.date.get(Calendar.MONTH), vb.date.get(Calendar.DATE));
                    picker.show();
                }
            });
            dateheader.setLongClickable(true);
            // A long click jumps the display to today and consumes the event.
            dateheader.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (calendarDisplay != null) {
                        calendarDisplay.changeDisplayTo(dateUtil.today());
                    }
                    return true;
                }
            });
            views[idx] = vb;
        }
        return views[idx];
    }

    /**
     * Calls unregisterAll on every bundle created so far, main and spare alike.
     */
    public void unregisterAll() {
        for (PointLogViewBundle bundle : views) {
            if (bundle != null) {
                bundle.unregisterAll();
            }
        }
        for (PointLogViewBundle bundle : viewbuffer) {
            if (bundle != null) {
                bundle.unregisterAll();
            }
        }
    }

    /**
     * Restarts only the day-entry loaders of main bundles; week-total loaders and spare bundles
     * are left as they are.
     */
    public void reloadViews() {
        for (PointLogViewBundle bundle : views) {
            if (bundle != null && bundle.logLoader != null) {
                bundle.logLoader.reset();
                bundle.logLoader.startLoading();
            }
        }
    }

    public void setCalendarDisplay(CalendarDisplay display) {
        calendarDisplay = display;
    }
}
