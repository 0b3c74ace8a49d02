/*
 * Lists weight entries newest first through a CursorLoader on the weight log content URI. The
 * first result creates a WeightLogCursorAdapter, and later results are handed to it with
 * changeCursor. The options menu opens the weigh-in screen or preferences. A per-row context menu
 * can delete, edit, mark the goal start or share an entry, reading the row's values from the
 * adapter's Holder tag. The goal start date and weight live in the preference service, which the
 * adapter reads to choose row layouts and compute progress. onResume restarts the loader when
 * units, font or font size change, so every row is rebound.
 */
package com.weldatra.wwdiary.weightlog;

import android.content.ContentUris;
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
import android.widget.ListView;

import com.weldatra.wwdiary.BaseWWDiaryFragment;
import com.weldatra.wwdiary.LogWeightActivity;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.prefs.Preferences;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.WeightLogHandler;
import com.weldatra.wwdiary.util.Util;

import java.util.logging.Logger;

import javax.inject.Inject;

public class WeightLogFragment extends BaseWWDiaryFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static String CLAZZ = WeightLogFragment.class.getCanonicalName();
	private static Logger LOG = Logger.getLogger(CLAZZ);
	/**
	 * Looked up through the activity in onActivityCreated, so the activity's view hierarchy must
	 * already contain the list.
	 */
	private ListView weightlog;
	
	@Inject
	private IPreferenceService prefs;
	
	/**
	 * These three fields hold the display settings last applied. fontsize is not set in
	 * onActivityCreated, so the first onResume restarts the loader whenever the font size is not
	 * 0.
	 */
	private String units;
	private Typeface font;
	private int fontsize;
	
	private Loader<Cursor> loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.weight_log_fragment, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		weightlog = (ListView) getActivity().findViewById(R.id.weight_log_list);
		registerForContextMenu(weightlog);
		// initLoader reuses an existing loader with id 0 if one exists, for example after a
		// configuration change, instead of querying again.
		loader = getLoaderManager().initLoader(0, null, this);
		
		units = Util.getWeightUnits(getActivity());
		font = WWDiary.getFont();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		String newunits = Util.getWeightUnits(getActivity());
		Typeface newfont = WWDiary.getFont();
		int newfontsize = WWDiary.getFontSize();
		
		// Typefaces are compared by reference, as the adapter does.
		if(!newunits.equals(units) || font != newfont || fontsize != newfontsize) {
			units = newunits;
			font = newfont;
			fontsize = newfontsize;
			// Restarted, not reset: the adapter keeps its cursor until the new one replaces it.
			loader = getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.weight, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent i = null;
		switch(id) {
			case R.id.menu_weight_weighin:
				i = new Intent(getActivity(), LogWeightActivity.class);
				startActivity(i);
				return true;
			case R.id.menu_main_preferences:
				i = new Intent(getActivity(), Preferences.class);
				startActivity(i);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the weight list gets the context menu.
		if (v.getId()==R.id.weight_log_list) {
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.weightlog_context, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// A value of -1 means no goal is set. Otherwise it is compared exactly with the entry's
		// epoch-millisecond date.
		long goalstartdate = prefs.getAsLong("weightlog.goalstartdate", -1);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// This tag is set in newView. Its values are those of the last bindView for this row.
		WeightLogCursorAdapter.Holder entry = (WeightLogCursorAdapter.Holder) info.targetView.getTag();
		
		switch (item.getItemId()) {
			case R.id.menu_options_pointslog_delete:

				//if this is the current goal, delete goal info from prefs
				if(goalstartdate == entry.nDate) {
					// Both keys are removed together, so the adapter sees no goal and no start
					// weight.
					prefs.remove("weightlog.goalstartdate");
					prefs.remove("weightlog.goalstartweight");
				}
				
				// info.id is the row's _id, which CursorAdapter takes from the cursor.
				getActivity().getContentResolver().delete(ContentUris.withAppendedId(WeightLogHandler.CONTENT_URI, info.id), null, null);
				Util.updateUserWeight(getActivity(), null, null, null, false);
				return true;
			case R.id.menu_options_pointslog_edit:
				final Intent intent = new Intent(getActivity(), LogWeightActivity.class);
				// This flag tells the edit screen that the entry is the current goal start.
				if(goalstartdate == entry.nDate) {
					intent.putExtra("currentgoal", true);
				}
				intent.putExtra("weight", entry.nWeight);
				intent.putExtra("date", entry.nDate);
				intent.putExtra("editid", info.id);
				startActivity(intent);
				return true;
			case R.id.menu_weight_context_goalstart:
				// Both values are stored as strings and read back through getAsLong and
				// getAsFloat.
				prefs.set("weightlog.goalstartdate", Long.toString(entry.nDate, 10));
				prefs.set("weightlog.goalstartweight", Float.toString(entry.nWeight));
				// No row changes here, but notifying the URI makes the loader deliver a fresh
				// cursor, so the rows are rebuilt with the new goal types.
				getActivity().getContentResolver().notifyChange(WeightLogHandler.CONTENT_URI, null);
				return true;
			case R.id.menu_weight_context_brag:
				Intent shareintent = new Intent(android.content.Intent.ACTION_SEND);
				shareintent.setType("text/plain");
				String shareext = this.getString(R.string.prompt_brag_using);
				// Progress rows share the amount lost and its percentage. lbs and deltaPercent are
				// set only when bindView found a stored start weight.
				if(entry instanceof WeightLogCursorAdapter.ProgressHolder) {
					WeightLogCursorAdapter.ProgressHolder progressholder = (WeightLogCursorAdapter.ProgressHolder) entry;
					String text = getString(R.string.brag_string, Util.getFormattedWeight(getActivity(), progressholder.lbs), progressholder.deltaPercent);
					shareintent.putExtra(Intent.EXTRA_TEXT, text);
				}
				else {
					String text = getString(R.string.brag_string_nodelta, Util.getFormattedWeight(getActivity(), entry.nWeight));
					shareintent.putExtra(Intent.EXTRA_TEXT, text);
				}
				startActivity(Intent.createChooser(shareintent, shareext));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}	
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = new CursorLoader(getActivity());
		loader.setUri(WeightLogHandler.CONTENT_URI);
		// Rows come newest first. Row types depend only on date comparisons, so this order does
		// not change them.
		loader.setSortOrder("date DESC");
		loader.startLoading();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		LOG.info("weightlog listener cursor loaded.");
		// The adapter is created on the first result and only while the fragment is attached to an
		// activity. After that, changeCursor swaps in the new cursor and closes the old one.
		WeightLogCursorAdapter adapter = (WeightLogCursorAdapter) weightlog.getAdapter();
		if(adapter == null && getActivity() != null) {
			adapter = new WeightLogCursorAdapter(WWDiary.getInjector(), getActivity(), cursor);
			weightlog.setAdapter(adapter);
		}
		else if(adapter != null) {
			adapter.changeCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

}
