/*
 * Sends every content provider call to a per-table handler, chosen by the first path segment of
 * the URI. onCreate fills the lookup map, so the routing methods depend on it having run first.
 * Each handler is given this provider when it is built.
 */
package com.weldatra.wwdiary.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

public class BaseProvider extends ContentProvider {	
	public static final Uri CONTENT_URI = Uri.parse("content://com.weldatra.wwdiary.provider");

	private HashMap<String, QueryHandler> _handlers;
	
	protected Uri getContentUri() {
		return CONTENT_URI;
	}
	
    @Override
	public boolean onCreate() {
    	// The map is sized for the six handlers registered below, and each key is the path segment
    	// that selects its handler.
    	_handlers = new HashMap<String, QueryHandler>(6);
    	_handlers.put("descriptions", new DescriptionsHandler(this));
    	_handlers.put("weightlog", new WeightLogHandler(this));
    	_handlers.put("favorites", new FavoritesHandler(this));
    	_handlers.put("itementries", new ItemEntriesHandler(this));
    	_handlers.put("pointlog", new PointLogHandler(this));
    	_handlers.put("prefs", new PrefsHandler(this));
    	
		return true;
	}

	private QueryHandler getImpl(Uri uri) {
		final String table = uri.getPathSegments().get(0);
		
        // An unregistered table name throws at once, instead of passing a null handler on to the
        // caller.
        if (!_handlers.containsKey(table)) {
        	throw new RuntimeException("Table handler not registered with wwdiary content provider.");
        }
        
        return _handlers.get(table);
	}
	
	@Override
    public String getType(Uri uri) {
        return null;
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return getImpl(uri).delete(uri, selection, selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return getImpl(uri).insert(uri, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return getImpl(uri).query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return getImpl(uri).update(uri, values, selection, selectionArgs);
	}
}
