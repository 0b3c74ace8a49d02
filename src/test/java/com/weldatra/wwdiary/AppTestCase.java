package com.weldatra.wwdiary;

import java.lang.reflect.Field;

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

	private static void clear(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
