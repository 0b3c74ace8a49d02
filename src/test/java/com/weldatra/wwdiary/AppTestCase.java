package com.weldatra.wwdiary;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weldatra.wwdiary.widgets.WidgetUpdater;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the Robolectric tests. WWDiary keeps its injector in a static field that outlives the
 * Application of one test; it is dropped after each test so that the next Application makes its
 * own, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@After
	public void dropStatics() throws Exception {
		clear(WWDiary.class, "injector");
		clear(com.weldatra.wwdiary.util.Util.class, "SDCARD_PATH");
		clear(com.weldatra.wwdiary.sync.SyncService.class, "SYNC_ADAPTER");
	}

	/** Waits until the widgets' own thread has run every refresh scheduled so far. */
	public static void awaitWidgetThread(Context context) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		WidgetUpdater.schedule(new WidgetUpdater(context) {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private static void clear(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
