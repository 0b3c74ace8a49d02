/*
 * An Android Service that creates one SyncAdapter, shared by every instance of the service under a
 * lock, and hands that adapter's binder to clients that bind.
 */
package com.weldatra.wwdiary.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
	
	private static SyncAdapter SYNC_ADAPTER = null;
	private static final Object SYNC_LOCK = new Object();

	@Override
	public void onCreate() {
		synchronized(SYNC_LOCK) {
			if (SYNC_ADAPTER == null) {
				SYNC_ADAPTER = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// SYNC_ADAPTER is set in onCreate, which the platform runs before onBind.
		return SYNC_ADAPTER.getSyncAdapterBinder();
	}

}
