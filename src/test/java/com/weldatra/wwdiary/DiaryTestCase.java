package com.weldatra.wwdiary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts Main as the launcher does and lets the loaders' background work reach the screen. */
public abstract class DiaryTestCase extends AppTestCase {

	protected ActivityController<Main> mainController;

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
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page the pager shows. */
	protected static View currentPage(Main main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.point_log_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX()) {
				return page;
			}
		}
		throw new AssertionError("no page shown");
	}

	protected static String text(android.app.Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
