/*
 * Base cursor adapter for item entry suggestions. Subclasses supply the filter query, and this
 * class inflates and fills each row from the cursor. Each row shows the item's description and a
 * point value formatted for the device's locale. The row's values are stored as the view's tag.
 */
package com.weldatra.wwdiary.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.util.Util;

import java.text.DecimalFormat;

public abstract class ItemEntryAdapter extends CursorAdapter {

    protected Context             _context;
    protected Handler             _handler;
    protected LayoutInflater      _inflater;
    protected DecimalFormat       _nativeFormatter;

    public ItemEntryAdapter(final Context context, final Handler handler) {
        // The adapter starts with no cursor. Rows appear only once a subclass's query result is
        // swapped in.
        super(context, null);
        _context = context;
        _handler = handler;
        _inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This uses the default locale's number format, with the decimal separator hidden for
        // whole numbers. So 2.0 shows as "2", and 2.5 shows as "2.5", or "2,5" where the comma is
        // the separator.
        _nativeFormatter = (DecimalFormat) DecimalFormat.getInstance();
        _nativeFormatter.setDecimalSeparatorAlwaysShown(false);
    }

    @Override
    protected void onContentChanged() {

        // A failure while reacting to changed data is sent as an error report instead of
        // propagating. The report notes whether the cursor was already closed.
        try {
            super.onContentChanged();
        } catch (Throwable e) {
            Util.sendErrorReport(_context, e, getCursor().isClosed());
        }
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        final ContentValues item = Util.getItemContentValuesFromCursor(cursor);

        if (item != null) {
            // Keep the item as the view's tag
            view.setTag(item);

            // Set the description
            final TextView description = (TextView) view.findViewById(R.id.point_log_entry_description);
            final TextView points = (TextView) view.findViewById(R.id.point_log_entry_value);
            description.setText(item.getAsString("desc"));
            String p = null;
            // pps is tried first. When it is missing, getAsFloat returns null and format throws.
            // Catching that exception lets the points column be tried next, and if both fail the
            // row shows "?".
            try {
                p = _nativeFormatter.format(item.getAsFloat("pps"));
            } catch (Exception e) {
                // Ignore exceptions
            }
            try {
                if (p == null || p.equals("")) {
                    p = _nativeFormatter.format(item.getAsFloat("points"));
                }
            } catch (Exception e) {
                // Ignore exceptions
            }
            if (p == null || p.equals("")) {
                p = "?";
            }
            points.setText(p);
        }
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup group) {
        View v = _inflater.inflate(R.layout.enter_item_autocomplete, null);
        bindView(v, context, cursor);
        return v;
    }

    @Override
    public CharSequence convertToString(final Cursor cursor) {
        // The completion text is the cursor's second column, so any projection used here must
        // place the text to insert at index 1.
        return cursor.getString(1);
    }

    @Override
    public abstract Cursor runQueryOnBackgroundThread(final CharSequence constraint);
}
