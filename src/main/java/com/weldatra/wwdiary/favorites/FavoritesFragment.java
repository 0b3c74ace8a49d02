/*
 * Lists the favorites from the favorites provider through loader 0, ordered A–Z by lowercased
 * description or in the provider's default order, as stored in a preference. The options menu
 * switches the order and saves it, and the context menu removes a favorite or uses it. Using a
 * favorite reads that description's row and copies its fields into ContentValues. It then starts
 * ItemEntryActivity as an activity entry or a food entry, passing on any date from the host's
 * intent. Each finished load creates the adapter or swaps its cursor, and fast scroll is enabled
 * only for name order.
 */
package com.weldatra.wwdiary.favorites;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.weldatra.wwdiary.BaseWWDiaryFragment;
import com.weldatra.wwdiary.ItemEntryActivity;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.DescriptionsHandler;
import com.weldatra.wwdiary.providers.FavoritesHandler;
import com.weldatra.wwdiary.util.Constants;

import java.util.logging.Logger;

import javax.inject.Inject;

public class FavoritesFragment extends BaseWWDiaryFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static String CLAZZ = FavoritesFragment.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);

	@Inject
	private IPreferenceService prefs;

	private ListView favorites;
	private Typeface font;
	private int fontsize;
	private boolean isSortByName;
	private Loader<Cursor> loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorites_fragment, container,
				false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get the listview
		favorites = (ListView) getActivity().findViewById(R.id.favorites_list);

		favorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				useFavorite(v, position, id);
			}
		});
		
		registerForContextMenu(favorites);
		
		// Passing null makes the first load use the stored sort preference.
		setSortOrder(null);

		// Only the typeface is recorded here; fontsize keeps its default 0 until onResume compares
		// it.
		this.font = WWDiary.getFont();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		final Typeface f = WWDiary.getFont();
		final int fsize = WWDiary.getFontSize();
		
		// check to see if font settings has changed 
		if(this.font != f || this.fontsize != fsize) {
			this.font = f;
			this.fontsize = fsize;
			// Restarted, not reset: the adapter keeps its cursor until the new one replaces it.
			setSortOrder(isSortByName);
		}
	}

	/**
	 * Set sort order.
	 */
	public boolean setSortOrder(Boolean sortByName) {
		// fall back to the stored sort order preference
		if (sortByName == null) {
			sortByName = prefs.getAsBoolean(
				R.string.preference_key_favorites_sortname, false);
		}
		
		this.isSortByName = sortByName;
		
		Bundle args = new Bundle();

		// The clause is "lower(descriptions.desc) ASC", a case-insensitive A–Z order. Otherwise no
		// sort argument is passed and the provider's default order applies.
		if (sortByName) {
			// sort by AZ
			args.putString(
				"sort",
				new StringBuffer().append("lower(").append("descriptions")
					.append(".").append("desc").append(") ")
					.append("ASC").toString());
		}

		// restartLoader drops any existing loader 0 and builds a new one from these args, so the
		// new order takes effect even when loader 0 already exists.
		loader = getLoaderManager().restartLoader(0, args, this);
		loader.startLoading();

		return true;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inf) {
		inf.inflate(R.menu.favorites, menu);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// Only the item that switches away from the current order is shown.
		final boolean sortByName = prefs.getAsBoolean(
			R.string.preference_key_favorites_sortname, false);

		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);

			switch (mi.getItemId()) {
			case R.id.menu_favorites_sortAZ:
				mi.setVisible(!sortByName);
				break;
			case R.id.menu_favorites_sortFreq:
				mi.setVisible(sortByName);
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_favorites_sortAZ:
			// The preference is saved first so that onPrepareOptionsMenu and later calls to
			// setSortOrder(null) see the new order.
			prefs.set(R.string.preference_key_favorites_sortname,
				Boolean.toString(true));
			return setSortOrder(true);
		case R.id.menu_favorites_sortFreq:
			prefs.set(R.string.preference_key_favorites_sortname,
				Boolean.toString(false));
			return setSortOrder(false);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		switch(v.getId()) {
		case R.id.favorites_list:
			getActivity().getMenuInflater().inflate(R.menu.favorites_context, menu);
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		final int id = item.getItemId();
		switch(id) {
		case R.id.menu_favorites_remove:
			// The list's row id is the description id, so this deletes the favorites rows whose
			// desc column matches that id.
			getActivity().getContentResolver().delete(
					FavoritesHandler.CONTENT_URI, new StringBuffer()
						.append("desc").append(" = ?").toString(),
					new String[] { Long.toString(menuInfo.id) });		
			return true;
		case R.id.menu_favorites_usethis:
			return useFavorite(menuInfo.targetView, menuInfo.position, menuInfo.id);
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private boolean useFavorite(View view, int position, long id) {
		final ContentValues data = new ContentValues();
    	// This id is replaced by the description text below if the row is found.
    	data.put("desc", id);

		// get the fields from the db record
    	final Cursor d = getActivity().getContentResolver().query(
			ContentUris.withAppendedId(DescriptionsHandler.CONTENT_URI, id),
			Constants.Projections.DESCRIPTIONS_SUMMARY, null, null, null);
    	
    	// If the description row is missing, nothing starts; the cursor is still closed and true
    	// is returned.
    	if(d.moveToFirst()) {
    		// get the column info
    		final String type = d.getString(d
				.getColumnIndex("type"));
			data.put("type", type);
			data.put("points", d.getString(d
				.getColumnIndex("pps")));
			data.put("waterps", d.getFloat(d
				.getColumnIndex("waterps")));
			data.put("veggieps", d.getFloat(d
				.getColumnIndex("veggieps")));
			data.put("dairyps", d.getFloat(d
				.getColumnIndex("dairyps")));
			data.put("desc", d.getString(d
				.getColumnIndex("desc")));
			// A favorite is always entered as one serving.
			data.put("serv", 1);
			
			data.put("cal", d.getString(d
				.getColumnIndex("cal")));
			data.put("carbs", d.getString(d
				.getColumnIndex("carbs")));
			data.put("fat", d.getString(d
				.getColumnIndex("fat")));
			data.put("satfat", d.getString(d
				.getColumnIndex("satfat")));
			data.put("sugar", d.getString(d
				.getColumnIndex("sugar")));
			data.put("fiber", d.getString(d
				.getColumnIndex("fiber")));
			data.put("protein", d.getString(d
				.getColumnIndex("protein")));
			data.put("code", d.getString(d
				.getColumnIndex("code")));
			data.put("codetype", d.getString(d
				.getColumnIndex("codetype")));
			data.put("oilps", d.getString(d
				.getColumnIndex("oilps")));

			// go to ItemEntryActivity
			final Intent intent = new Intent(getActivity(), ItemEntryActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("cvalues", data);
			
			// A date from the host's intent, when present, is passed on to the entry screen.
			final Bundle bundle = getActivity().getIntent().getExtras();
			if(bundle != null && bundle.containsKey("date")) {
				intent.putExtra("date",
						bundle.getLong("date"));
			}
			
			int requestCode;
			// Type "1" opens an activity entry; every other type opens a food entry.
			if(type.equals("1")) {
				requestCode = Constants.RequestCodes.ACTIVITY_ENTRY;
			} else {
				requestCode = Constants.RequestCodes.FOOD_ENTRY;
			}
			
			startActivityForResult(intent, requestCode);
    	}
    	d.close();
		return true;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader rtn = new CursorLoader(getActivity());
		rtn.setUri(FavoritesHandler.CONTENT_URI);
		rtn.setProjection(Constants.Projections.FAVORITES);

		// setSortOrder always passes a bundle, so args is never null here; only its "sort" key is
		// optional.
		if (args.containsKey("sort")) {
			rtn.setSortOrder(args.getString("sort"));
		}
		
		return rtn;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		LOG.info("favorites listener cursor loaded.");
		
		final ListAdapter adapter = favorites.getAdapter();
		
		// The adapter is created on the first load. Later loads swap in the new cursor, and
		// changeCursor closes the old one.
		if (adapter == null) {
			favorites.setAdapter(new FavoritesCursorAdapter(getActivity(), data));
		} else {
			((FavoritesCursorAdapter)adapter).changeCursor(data);
		}
		
		// Sections are letters, so fast scroll only makes sense when the list is in name order.
		favorites.setFastScrollEnabled(isSortByName);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// nothing
	}
}
