/*
 * Binds rows of a favorites cursor, using their description and points columns, to the point-log
 * entry layout with the favorite icon shown. Each row is drawn in the app's current font and size.
 * It also serves fast-scroll sections built from the lowercased first letter of each description.
 * getSections fills the positions array that getPositionForSection and getSectionForPosition read,
 * so it must run before them.
 */
package com.weldatra.wwdiary.favorites;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.pointlog.PointLogCursorAdapter;
import com.weldatra.wwdiary.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FavoritesCursorAdapter extends CursorAdapter implements SectionIndexer {

	private static final int _regular_layout = R.layout.point_log_entry;
	
	private Context _context;
	private int _descindex;
	private int _pointsindex;
	private Integer[] positions;
	
	public FavoritesCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, false);
		
		_context = context;
		// Column indexes are taken once from the first cursor. Later cursors passed to
		// changeCursor are expected to use the same projection.
		_descindex = cursor.getColumnIndex("desc");
		_pointsindex = cursor.getColumnIndex("pps");
	}

	/** {@inheritDoc} */
	@Override
	protected void onContentChanged() {
		try {
			super.onContentChanged();
		} catch (Throwable t) {
			// The report also records whether the cursor was already closed when the refresh
			// failed.
			Util.sendErrorReport(_context, t, getCursor().isClosed());
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(ctx);
    	final View view = inflater.inflate(_regular_layout, parent, false);
		final PointLogCursorAdapter.FoodViewHolder holder = new PointLogCursorAdapter.FoodViewHolder();

		holder.description = (TextView)view.findViewById(R.id.point_log_entry_description);
		holder.value = (TextView)view.findViewById(R.id.point_log_entry_value);
		holder.favorite = (ImageView)view.findViewById(R.id.favorite_img);
		// Every row in this list is a favorite, so the icon is always shown.
		holder.favorite.setVisibility(View.VISIBLE);
		
		view.setTag(holder);
		return view;
	}
	
	/** {@inheritDoc} */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final Typeface font = WWDiary.getFont();
		final int fontSize = WWDiary.getFontSize();
		final PointLogCursorAdapter.FoodViewHolder holder = (PointLogCursorAdapter.FoodViewHolder)view.getTag();
		
    	holder.description.setText(cursor.getString(_descindex));
    	
    	final float pval = cursor.getFloat(_pointsindex);
    	// Formatted in the default locale, so 2.5 shows as "2.5" or "2,5" depending on the device.
    	holder.value.setText(DecimalFormat.getInstance().format(pval));

    	if(font != null) {
    		// The typeface is set only when it differs; the size is set on every bind, so a size
    		// change also reaches a recycled view.
    		if(holder.description.getTypeface() != font) {
    			holder.description.setTypeface(font);
    		}
    		holder.description.setTextSize(fontSize);
    		if(holder.value.getTypeface() != font) {
    			holder.value.setTypeface(font);
    		}
    		holder.value.setTextSize(fontSize);
    	}
	}

	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections are clamped to a valid index. With positions {0,3,7}, section 9
		// returns 7 and section -1 returns 0.
		return positions[Math.min(positions.length-1, Math.max(0, section))];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Scans from the last section back and returns the first one that starts at or before the
		// position. With {0,3,7}, position 5 gives section 1.
		for(int i = positions.length-1; i >= 0; i--) {
			if(positions[i] == position || positions[i] < position) {
				return i;
			}
		}
		
		return 0;
	}

	@Override
	public Object[] getSections() {
		final List<Object> sections = new ArrayList<Object>(26);
		final List<Integer> positions = new ArrayList<Integer>(26);
		final Cursor c = this.getCursor();

		// An empty cursor yields no sections and an empty positions array.
		if (c.moveToFirst()) {
			String curr;
			String prev = null;
			int position = 0;

			do {
				// Only a change of first letter from the previous row opens a section. For
				// "apple", "Avocado", "bread" this gives sections a and b starting at 0 and 2,
				// which is only meaningful when the rows are sorted by name.
				curr = c.getString(c.getColumnIndex("desc"))
						.toLowerCase().substring(0, 1);

				if (!curr.equals(prev)) {
					sections.add(curr);
					positions.add(position);
				}

				position++;
				prev = curr;

			} while (c.moveToNext());
		}
		
		this.positions = positions.toArray(new Integer[0]);
		
		return sections.toArray();
	}
	
    /** {@inheritDoc} */
    @Override
	public int getItemViewType(int position) {
    	// Every row uses the same layout, so there is a single view type.
    	return 0;
    }

    /** {@inheritDoc} */
    @Override
	public int getViewTypeCount() {
    	return 1;
    }
}
