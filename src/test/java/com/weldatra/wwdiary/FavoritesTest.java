/*
 * Exercises the favorites screen end to end from the main diary screen. Three food entries are
 * logged and two log rows are made favorites. The favorites screen opened from Main's menu is then
 * checked for its default order, its A–Z sort and the preference that sort saves, opening an entry
 * by click and by context menu, and removal. shown turns the list's rows into the strings these
 * checks compare.
 */
package com.weldatra.wwdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.weldatra.wwdiary.favorites.FavoritesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FavoritesTest extends DiaryTestCase {

	/**
	 * Joins each row's description and value with a space, as "Pear 1". It reads the ListView's
	 * child views, so it sees only rows that have been laid out.
	 */
	private static List<String> shown(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(text(list.getChildAt(i), R.id.point_log_entry_description) + " " + text(list.getChildAt(i), R.id.point_log_entry_value));
		}
		return rows;
	}

	@Test
	public void favoritesAreListedSortedUsedAndRemoved() {
		Main main = startMain();
		enter(openEntry(main, R.id.menu_main_enter_food), "Pear", "1");
		enter(openEntry(main, R.id.menu_main_enter_food), "Apple", "2");
		// Pear is logged twice and Apple once, which puts Pear ahead in the default order checked
		// below.
		enter(openEntry(main, R.id.menu_main_enter_food), "Pear", "1");
		contextItem(main, R.id.menu_options_pointslog_addfavorite, pointList(main), 0);
		contextItem(main, R.id.menu_options_pointslog_addfavorite, pointList(main), 1);

		shadowOf(main).clickMenuItem(R.id.menu_main_usefavorites);
		// The menu click only records the started intent, so the favorites screen is built here
		// from that intent.
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		settle();
		ListView list = (ListView) favorites.findViewById(R.id.favorites_list);
		// the most used first
		assertEquals(Arrays.asList("Pear 1", "Apple 2"), shown(list));

		shadowOf(favorites).clickMenuItem(R.id.menu_favorites_sortAZ);
		settle();
		assertEquals(Arrays.asList("Apple 2", "Pear 1"), shown(list));
		assertTrue(prefs().getAsBoolean(R.string.preference_key_favorites_sortname, false));

		shadowOf(list).performItemClick(0);
		ItemEntryActivity entry = entryFrom(favorites);
		assertEquals("Apple", text(entry, R.id.item));
		assertEquals("2", text(entry, R.id.item_value));
		contextItem(favorites, R.id.menu_favorites_usethis, list, 1);
		assertEquals("Pear", text(entryFrom(favorites), R.id.item));

		contextItem(favorites, R.id.menu_favorites_remove, list, 0);
		assertEquals(Arrays.asList("Pear 1"), shown(list));
	}
}
