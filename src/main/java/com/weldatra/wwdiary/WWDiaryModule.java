/*
 * Supplies the application context and a Handler as fixed instances and maps each service
 * interface to its implementation, so every class the injector builds or injects receives these
 * types. WWDiary.getInjector(Context) constructs it with the application context and a Handler
 * from the calling thread.
 */
package com.weldatra.wwdiary;

import android.content.Context;
import android.os.Handler;

import com.weldatra.wwdiary.pointlog.IPointLogBalancer;
import com.weldatra.wwdiary.pointlog.IPointLogManager;
import com.weldatra.wwdiary.pointlog.PointLogBalancer;
import com.weldatra.wwdiary.pointlog.PointLogManager;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.prefservice.SyncablePreferenceService;
import com.weldatra.wwdiary.util.DateUtil;
import com.weldatra.wwdiary.util.IDateUtil;
import com.weldatra.wwdiary.util.sql.DatabaseUtil;
import com.weldatra.wwdiary.util.sql.IDatabaseUtil;
import com.weldatra.wwdiary.util.sql.IRowTypeUtil;
import com.weldatra.wwdiary.util.sql.RowTypeUtil;
import com.google.inject.AbstractModule;

public class WWDiaryModule extends AbstractModule {

	private final Context context;
	private final Handler handler;

	public WWDiaryModule(Context context, Handler h) {
		this.context = context;
		this.handler = h;
	}

	@Override
	protected void configure() {
		// Instance bindings give every injection point the same object. The interface bindings
		// below create a new object for each injection unless the implementation is scoped.
		bind(Context.class).toInstance(context);
		bind(Handler.class).toInstance(handler);
		bind(IPreferenceService.class).to(SyncablePreferenceService.class);
		bind(IPointLogBalancer.class).to(PointLogBalancer.class);
		bind(IDatabaseUtil.class).to(DatabaseUtil.class);
		bind(IRowTypeUtil.class).to(RowTypeUtil.class);
		bind(IPointLogManager.class).to(PointLogManager.class);
		bind(IDateUtil.class).to(DateUtil.class);
	}
}
