/*
 * Binds point-log cursor rows to list items, choosing the layout from the row's type column: "2"
 * gets the food layout with description, points and a favorite marker, "1" gets the activity
 * layout showing the points on both sides. newView inflates a layout and stores a holder in the
 * view's tag; bindView fills that holder on every bind and applies the app's font, so each
 * recycled view must keep the layout of its type. getItemViewType and getViewTypeCount tell the
 * list which views may be recycled for which rows.
 */
package com.weldatra.wwdiary.pointlog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;

import java.text.DecimalFormat;

public class PointLogCursorAdapter extends CursorAdapter {
    private static final int _activitylayout = R.layout.activity_log_entry;
    private static final int _foodlayout = R.layout.point_log_entry;

    public static class FoodViewHolder {
        public TextView description;
        public TextView value;
        public ImageView favorite;
    }

    public static class ActivityViewHolder {
        public TextView description;
        public TextView leftvalue;
        public TextView rightvalue;
    }

    /**
     * Default-locale number format shared by every bind for the points values.
     */
    private DecimalFormat _nativeFormatter = (DecimalFormat) DecimalFormat.getInstance();

    public PointLogCursorAdapter(Context context, Cursor c) {
        // false turns off automatic requery when the cursor's data changes.
        super(context, c, false);
        _nativeFormatter.setDecimalSeparatorAlwaysShown(false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        String type = cursor.getString(cursor.getColumnIndex("type"));
        // A row without a type gets the food layout with a "delete me" label and no holder in its
        // tag; bindView skips such rows, so the label stays.
        if (type == null) {
            Toast.makeText(context, "Please contact the developer manually about a 'null type error'.",
                    Toast.LENGTH_LONG).show();
            view = LayoutInflater.from(context).inflate(_foodlayout, parent, false);
            TextView tv = (TextView) view.findViewById(R.id.point_log_entry_description);
            tv.setText("delete me");
        } else if (type.equals("2")) {
            view = LayoutInflater.from(context).inflate(_foodlayout, parent, false);
            FoodViewHolder viewholder = new FoodViewHolder();
            viewholder.description = (TextView) view.findViewById(R.id.point_log_entry_description);
            viewholder.value = (TextView) view.findViewById(R.id.point_log_entry_value);
            view.setTag(viewholder);
        } else if (type.equals("1")) {
            view = LayoutInflater.from(context).inflate(_activitylayout, parent, false);

            ActivityViewHolder viewholder = new ActivityViewHolder();
            viewholder.description = (TextView) view.findViewById(R.id.activity_log_entry_value);
            viewholder.leftvalue = (TextView) view.findViewById(R.id.activity_log_entry_left_points);
            viewholder.rightvalue = (TextView) view.findViewById(R.id.activity_log_entry_right_points);
            view.setTag(viewholder);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Typeface font = WWDiary.getFont();
        int fontSize = WWDiary.getFontSize();
        String type = cursor.getString(cursor.getColumnIndex("type"));
        if (type != null) {
            if (type.equals("2")) {
                FoodViewHolder fvh = (FoodViewHolder) view.getTag();
                fvh.description.setText(cursor.getString(cursor.getColumnIndex("desc")));
                float servings = cursor.getFloat(cursor.getColumnIndex("serv"));
                // Servings other than exactly 1 are appended to the description, so 2.5 servings
                // of "Apple" shows "Apple x 2.5" where the locale uses a point, and 2 shows "x 2"
                // with no separator.
                if (servings != 1f) {
                    DecimalFormat nativeFormatter = (DecimalFormat)
                            DecimalFormat.getNumberInstance();
                    nativeFormatter.setDecimalSeparatorAlwaysShown(false);
                    String curtxt = fvh.description.getText().toString();
                    String appendtxt = " x " + nativeFormatter.format(servings);
                    fvh.description.setText(curtxt + appendtxt);
                }
                String points = _nativeFormatter.format(cursor.getFloat(cursor.getColumnIndex("points")));
                fvh.value.setText(points);

                fvh.favorite = (ImageView) view.findViewById(R.id.favorite_img);
                // favid decides the marker: non-null shows the image, null removes it from the
                // layout with GONE.
                if (!cursor.isNull(cursor.getColumnIndex("favid"))) {
                    fvh.favorite.setVisibility(View.VISIBLE);
                } else {
                    fvh.favorite.setVisibility(View.GONE);
                }

                // With no app font set, the views keep the typeface and size from their layout.
                if (font != null) {
                    // The typeface is only set when it differs. The size is set on every bind, so
                    // a size change also reaches views that are already styled.
                    if (fvh.description.getTypeface() != font) {
                        fvh.description.setTypeface(font);
                    }
                    fvh.description.setTextSize(fontSize);
                    if (fvh.value.getTypeface() != font) {
                        fvh.value.setTypeface(font);
                    }
                    fvh.value.setTextSize(fontSize);
                }

            } else if (type.equals("1")) {
                ActivityViewHolder avh = (ActivityViewHolder) view.getTag();
                avh.description.setText(cursor.getString(cursor.getColumnIndex("desc")));
                String points = _nativeFormatter.format(cursor.getFloat(cursor.getColumnIndex("points")));
                // The same formatted points go into both the left and the right value views.
                avh.leftvalue.setText(points);
                avh.rightvalue.setText(points);
                // Activity rows use a text size five smaller than food rows, so an app size of 18
                // gives 13.
                fontSize -= 5;
                if (font != null) {
                    if (avh.description.getTypeface() != font) {
                        avh.description.setTypeface(font);
                    }
                    avh.description.setTextSize(fontSize);
                    if (avh.leftvalue.getTypeface() != font) {
                        avh.leftvalue.setTypeface(font);
                    }
                    avh.leftvalue.setTextSize(fontSize);
                    if (avh.rightvalue.getTypeface() != font) {
                        avh.rightvalue.setTypeface(font);
                    }
                    avh.rightvalue.setTextSize(fontSize);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the shared cursor to read the row's type; CursorAdapter moves it again to the
        // right row before binding. Types 1 and 2 become view types 1 and 2, below the count of 3
        // declared next.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getInt(cursor.getColumnIndex("type"));
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }
}
