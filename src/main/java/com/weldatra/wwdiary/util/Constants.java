/*
 * Shared constants: HTTP header names, storage keys, log tags, SQL column lists for queries
 * joining pointlog, descriptions and favorites, column and table names with a column-to-Java-type
 * map, sync action codes, request codes and weight goal types. The two static methods read a
 * system property on every call, so setting or clearing it applies to the next URL or domain they
 * build.
 */
package com.weldatra.wwdiary.util;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Constants {

	/**
	 * Name of a custom HTTP header, marked non-standard by its X- prefix.
	 */
	public static final String CLIENT_DB_VERSION_HEADER = "X-CLIENT-DB-VERSION";

	/**
	 * System property holding a base URL without a trailing slash, e.g. http://127.0.0.1:8080.
	 * When it is set, every server URL goes to that base and the sign-in cookie is set for its
	 * host; unset, the fixed URLs stay.
	 */
	public static final String SERVER_PROPERTY = "wwdiary.server";

	/** The fixed URL, or with SERVER_PROPERTY set, the same path on that base. */
	public static String server(String url) {
		String base = System.getProperty(SERVER_PROPERTY);
		// The pattern matches a lowercase scheme, "://" and everything up to the first slash, so
		// only scheme and host:port are replaced while the path and query stay; a URL with an
		// uppercase scheme comes back unchanged. The base is a replaceFirst replacement string, so
		// a "$" or backslash in it is read as a group reference or an escape.
		return base == null ? url : url.replaceFirst("^[a-z]+://[^/]+", base);
	}

	/** The fixed cookie domain, or with SERVER_PROPERTY set, the host of that base. */
	public static String serverDomain(String domain) {
		String base = System.getProperty(SERVER_PROPERTY);
		// Only the host is kept, so any port in the base is dropped. URI.create throws
		// IllegalArgumentException for a malformed base, and getHost returns null when the base
		// has no host part.
		return base == null ? domain : URI.create(base).getHost();
	}

	public static interface Preference {
		@SuppressWarnings("unused")
		public static final int FOO = 0;
	}

	public static interface Headers {
		/**
		 * Custom request header names for a barcode and its type.
		 */
		public static final String BARCODE = "X-Barcode";
		public static final String CODETYPE = "X-Barcode-Type";
	}

	/**
	 * Support constants for point calculation dialog
	 * 
	 */
	public static interface PointCalc {
		/**
		 * Key strings sharing the dialog.pointallowance.calc. prefix; changing one makes it refer
		 * to a different stored entry.
		 */
		public static final String KEY_STORED_ACTIVITY = "dialog.pointallowance.calc.activity";
		public static final String KEY_STORED_WEIGHT = "dialog.pointallowance.calc.weight";
		public static final String KEY_STORED_HEIGHT = "dialog.pointallowance.calc.height";
		public static final String KEY_STORED_AGE = "dialog.pointallowance.calc.age";
		public static final String KEY_STORED_NURSING = "dialog.pointallowance.calc.nursing";
		public static final String KEY_STORED_SEX = "dialog.pointallowance.calc.sex";

		public static final String FEMALE = "female";
		public static final String MALE = "male";
	}

	public static interface Preferences {
		public static interface WeightLogPrefs {
			public static final String GOAL_START_DATE = "weightlog.goalstartdate";
			public static final String GOAL_START_WEIGHT = "weightlog.goalstartweight";
		}
	}

	public static interface Logging {
		public static interface Tags {
			/**
			 * SYNC uses a colon where the other tags use a hyphen, so a filter on the wwdiary-
			 * prefix does not catch it.
			 */
			public static final String MAIN = "wwdiary";
			public static final String AUTH = "wwdiary-auth";
			public static final String SYNC = "wwdiary:sync";
			public static final String PREFS = "wwdiary-prefs";
			public static final String BALANCE = "wwdiary-balance";
			public static final String WWIDGET = "wwdiary-weight-widget";
			public static final String PWIDGET = "wwdiary-point-widget";
			public static final String TRACECLOSE = "wwdiary-db-cls";
			public static final String TRACEDEL = "wwdiary-db-del";
		}
	}

	public static interface Projections {
		/**
		 * Columns for a pointlog row joined to its descriptions and favorites rows. All three
		 * tables have an _id, so qualified names with aliases keep the result columns apart.
		 * Unqualified names such as type or code must belong to only one joined table. The
		 * literals descid and favid must stay equal to DynamicColumns.DESCID and FAVID.
		 */
		public static final String[] ITEM_ENTRY_DETAIL = new String[] {
				"pointlog." + DatabaseConstants.Columns.ID + " as " + DatabaseConstants.Columns.ID,
				"descriptions." + DatabaseConstants.Columns.DESCRIPTION + " as " + DatabaseConstants.Columns.DESCRIPTION,
				"descriptions." + DatabaseConstants.Columns.ID + " as descid",
				"type", "code", "cal", "carbs", "fat", "fiber", "protein",
				"pps", "serv", "points", "water", "veggie", "dairy", "waterps",
				"veggieps", "dairyps", "favorites." + DatabaseConstants.Columns.ID + " as favid", "codetype",
				"oil", "oilps", "satfat", "sugar" };

		/**
		 * A shorter form of ITEM_ENTRY_DETAIL with the same qualified names and aliases, limited
		 * to ids, description, type, points and servings.
		 */
		public static final String[] ITEM_ENTRY_SUMMARY = new String[] {
				"pointlog." + DatabaseConstants.Columns.ID + " as " + DatabaseConstants.Columns.ID,
				"descriptions." + DatabaseConstants.Columns.DESCRIPTION + " as " + DatabaseConstants.Columns.DESCRIPTION,
				"descriptions." + DatabaseConstants.Columns.ID + " as descid", "type",
				"points", "serv",
				"favorites." + DatabaseConstants.Columns.ID + " as favid" };

		/**
		 * Per-entry fields for totalling a week, including date and the four serving tallies; the
		 * widget variant below leaves the tallies out.
		 */
		public static final String[] WEEKLY_TOTAL_SCAN = new String[] { "descriptions." + DatabaseConstants.Columns.ID + " as descid", "type",
				"points", "date", "water", "veggie", "dairy", "oil" };

		public static final String[] WEEKLY_TOTAL_WIDGET_SCAN = new String[] { "descriptions."+ DatabaseConstants.Columns.ID+ " as descid", "type",
			"points", "date" };

		public static final String[] WEIGHT_LOSS_TOTAL = new String[] { "date", "weight" };

		/**
		 * Four unaliased aggregates, each summing one serving tally over the matched rows, in this
		 * order.
		 */
		public static final String[] DAILY_TOTALS = new String[] {
				"SUM(water)", "SUM(veggie)", "SUM(dairy)", "SUM(oil)" };

		/**
		 * These names are unqualified, so each must come from only one table in the query.
		 */
		public static final String[] DESCRIPTIONS_SUMMARY = new String[] {
				"cal", "carbs", "fat", "fiber", "protein",
				"pps", "waterps", "veggieps", "dairyps", "type", "desc", "code",
				"codetype", "oilps", "satfat", "sugar" };

		/**
		 * Here _id is pointlog's desc column, not pointlog._id, so each row is identified by the
		 * description it refers to.
		 */
		public static final String[] FAVORITES = new String[] {
				"pointlog." + DatabaseConstants.Columns.DESCRIPTION + " as " + DatabaseConstants.Columns.ID,
				"favorites." + DatabaseConstants.Columns.ID + " as favid",
				"descriptions." + DatabaseConstants.Columns.DESCRIPTION + " as " + DatabaseConstants.Columns.DESCRIPTION, "pps" };

		/**
		 * SQL COUNT on a column counts only rows where _id is not null.
		 */
		public static final String[] COUNT_ID = new String[] { "COUNT("
				+ DatabaseConstants.Columns.ID + ")" };

		public static final String[] ID = new String[] { DatabaseConstants.Columns.ID };
	}

	public static interface DatabaseConstants {
		public static interface Types {
			/**
			 * Strings holding the numeric codes kept in the type column, which Columns.types maps
			 * to Integer.
			 */
			public static final String ACTIVITY = "1";
			public static final String FOOD = "2";
		}

		/**
		 * An abstract class rather than an interface, because interfaces cannot hold the static
		 * initializer block that builds types.
		 */
		public static abstract class Columns {
			public static final String DATE = "date";
			public static final String ID = "_id";
			public static final String DESCRIPTION = "desc";
			public static final String POINTS = "points";
			public static final String WEIGHT = "weight";
			public static final String TYPE = "type";
			public static final String WATER = "water";
			public static final String VEGGIE = "veggie";
			public static final String DAIRY = "dairy";
			public static final String OIL = "oil";
			public static final String BARCODE = "code";
			public static final String BARCODE_TYPE = "codetype";
			public static final String SERVINGS = "serv";
			public static final String CALORIES = "cal";
			public static final String CARBS = "carbs";
			public static final String FAT = "fat";
			public static final String SATFAT = "satfat";
			public static final String SUGAR = "sugar";
			public static final String FIBER = "fiber";
			public static final String PROTEIN = "protein";
			public static final String POINTS_PER_SERVING = "pps";
			public static final String WATER_PER_SERVING = "waterps";
			public static final String VEGGIE_PER_SERVING = "veggieps";
			public static final String DAIRY_PER_SERVING = "dairyps";
			public static final String OIL_PER_SERVING = "oilps";
			public static final String MODIFIED = "modified";
			public static final String REMOTEID = "remoteid";
			public static final String TABLE = "tablename";
			public static final String KEY = "key";
			public static final String VALUE = "value";

			/**
			 * Maps a column name to the Java type of its values; names not in the map, such as the
			 * aliases in DynamicColumns, return null.
			 */
			public static final Map<String, Class<?>> types;
			static {
				Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
				typeMap.put(ID, Long.class);
				typeMap.put(DATE, Long.class);
				typeMap.put(DESCRIPTION, String.class);
				typeMap.put(POINTS, Float.class);
				typeMap.put(TYPE, Integer.class);
				typeMap.put(WEIGHT, Float.class);
				typeMap.put(WATER, Float.class);
				typeMap.put(VEGGIE, Float.class);
				typeMap.put(DAIRY, Float.class);
				typeMap.put(BARCODE, String.class);
				typeMap.put(BARCODE_TYPE, String.class);
				typeMap.put(SERVINGS, Float.class);
				typeMap.put(CALORIES, Float.class);
				typeMap.put(CARBS, Float.class);
				typeMap.put(FAT, Float.class);
				typeMap.put(SATFAT, Float.class);
				typeMap.put(SUGAR, Float.class);
				typeMap.put(FIBER, Float.class);
				typeMap.put(PROTEIN, Float.class);
				typeMap.put(POINTS_PER_SERVING, Float.class);
				typeMap.put(WATER_PER_SERVING, Float.class);
				typeMap.put(VEGGIE_PER_SERVING, Float.class);
				typeMap.put(DAIRY_PER_SERVING, Float.class);
				typeMap.put(OIL, Float.class);
				typeMap.put(OIL_PER_SERVING, Float.class);
				typeMap.put(MODIFIED, String.class);
				typeMap.put(REMOTEID, Long.class);
				typeMap.put(TABLE, String.class);
				typeMap.put(KEY, String.class);
				typeMap.put(VALUE, String.class);

				// Read-only once the class is loaded; put on it throws
				// UnsupportedOperationException.
				types = Collections.unmodifiableMap(typeMap);
			}
		}

		public static interface Tables {
			public static final String DESCRIPTIONS = "descriptions";
			public static final String DESCRIPTIONSTEMP = "descriptionstemp";
			public static final String POINTLOG = "pointlog";
			public static final String WEIGHTLOG = "weightlog";
			public static final String FAVORITES = "favorites";
			public static final String DELETIONS = "deletions";
			public static final String PREFS = "prefs";
		}

		public static interface DynamicColumns {
			/**
			 * Alias names used in the Projections lists, except itemid, which none of them uses.
			 */
			public static final String FAVID = "favid";
			public static final String DESCID = "descid";
			public static final String ITEMID = "itemid";
		}

		public static interface SyncActions {
			public static final int INSERT = 1;
			public static final int UPDATE = 2;
			public static final int DELETE = 3;
		}

		/**
		 * Adds nothing to Tables, so it offers exactly the same seven table names.
		 */
		public static interface SyncTables extends Tables {};
	}

	public static interface RequestCodes {
		/**
		 * Distinct codes 1 to 6; a new one needs a value not already used here.
		 */
		public static final int PREFERENCES = 1;
		public static final int WHATS_NEW = 2;
		public static final int WEIGHT_LOG = 3;
		public static final int FOOD_ENTRY = 4;
		public static final int ACTIVITY_ENTRY = 5;
		public static final int USE_FAVORITES = 6;
	}

	public static interface WeightLogGoalTypes {
		public static final int GOAL_START = 0;
		public static final int GOAL_PROGRESS = 1;
		public static final int NON_GOAL = 2;
	}
}
