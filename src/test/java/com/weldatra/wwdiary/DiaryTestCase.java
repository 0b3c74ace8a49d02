package com.weldatra.wwdiary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldatra.wwdiary.pointlog.PointLogDayAdapter;
import com.weldatra.wwdiary.pointlog.PointLogFragment;
import com.weldatra.wwdiary.pointlog.PointLogViewBundle;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.ItemEntriesHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;

/** Starts Main as the launcher does and lets the loaders' background work reach the screen. */
public abstract class DiaryTestCase extends AppTestCase {

	protected ActivityController<Main> mainController;

	/**
	 * Lets the work the screens started on other threads end before the next test, and forgets the
	 * day shown and the last jump to today, which the point log keeps in statics as a process would.
	 */
	@After
	public void forgetDayShown() throws Exception {
		settle();
		Field lastAccess = PointLogFragment.class.getDeclaredField("LAST_ACCESS_DATE_TIME");
		lastAccess.setAccessible(true);
		lastAccess.set(null, null);
		WWDiary.CALENDAR = Calendar.getInstance();
	}

	protected Main startMain() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.weldatra.wwdiary", Main.class.getName());
		mainController = Robolectric.buildActivity(Main.class, launcher).setup();
		settle();
		return mainController.get();
	}

	/** Runs the main looper while loaders and executors finish on their threads. */
	protected static void settle() {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ends the pager's smooth scroll as the frames drawn on a device do, then settles. */
	protected static void endScroll(Main main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.point_log_pager);
		settle();
		pager.computeScroll();
		pager.computeScroll();
		settle();
	}

	/** The page the pager shows, as the point log finds it. */
	protected static View currentPage(Main main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.point_log_pager);
		Object page = ((PointLogDayAdapter) pager.getAdapter()).getContentAtPosition(pager, pager.getCurrentItem());
		try {
			Field view = PointLogViewBundle.class.getDeclaredField("view");
			view.setAccessible(true);
			return (View) view.get(page);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static String text(android.app.Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Picks an options-menu item of Main (its own or its point log's) and builds what it starts. */
	protected ItemEntryActivity openEntry(Main main, int menuItem) {
		shadowOf(main).clickMenuItem(menuItem);
		return entryFrom(main);
	}

	/** Types an entry and presses OK. */
	protected static void enter(ItemEntryActivity entry, String desc, String points) {
		((TextView) entry.findViewById(R.id.item)).setText(desc);
		((TextView) entry.findViewById(R.id.item_value)).setText(points);
		entry.findViewById(R.id.item_ok).performClick();
		settle();
	}

	protected static ItemEntryActivity entryFrom(android.app.Activity starter) {
		return Robolectric.buildActivity(ItemEntryActivity.class, shadowOf(starter).getNextStartedActivity()).setup().get();
	}

	protected static ListView pointList(Main main) {
		return (ListView) currentPage(main).findViewById(R.id.point_log_list);
	}

	/** Picks a context-menu item on a list row, as a long press and a choice do. */
	protected static void contextItem(android.app.Activity activity, int itemId, ListView list, int position) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getChildAt(position), position, list.getItemIdAtPosition(position));
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		settle();
	}

	protected static IPreferenceService prefs() {
		return WWDiary.getInjector().getInstance(IPreferenceService.class);
	}

	/** The point log as "description points servings", oldest first. */
	protected static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ItemEntriesHandler.CONTENT_URI,
				new String[] { "descriptions.desc", "points", "serv" }, null, null, "date ASC");
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
		}
		c.close();
		return rows;
	}

}
