/*
 * Static helpers shared across the app. They cover buffered stream and file copying with optional
 * gzip, error-report emails, weight storage and unit formatting, nutrient-to-point evaluation
 * through a lazily built expression parser, authenticated HTTP calls with JSON parsing, database
 * backup and restore on external storage, cursor swapping for list adapters, and text and colour
 * for points left. Several pieces of static state tie them together: one HTTP context whose cookie
 * store sendRequest fills, one parser whose expression is replaced only when the configured
 * formula changes, a cached storage folder and two number formats. updateUserWeight saves
 * kilograms converted to pounds, then refreshes the preference that getLastSavedUserWeight reads
 * back. Backup and restore copy the database on an AsyncTask and send failures through
 * sendErrorReport.
 */
package com.weldatra.wwdiary.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Adapter;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.Toast;

import com.altatix.mathparser.IFunction;
import com.altatix.mathparser.IMathParser;
import com.altatix.mathparser.IParameter;
import com.altatix.mathparser.MathParserFactory;
import com.weldatra.wwdiary.ItemEntryActivity;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.DescriptionsHandler;
import com.weldatra.wwdiary.providers.FavoritesHandler;
import com.weldatra.wwdiary.providers.ItemEntriesHandler;
import com.weldatra.wwdiary.providers.PointLogHandler;
import com.weldatra.wwdiary.providers.PrefsHandler;
import com.weldatra.wwdiary.providers.WeightLogHandler;
import com.weldatra.wwdiary.sync.NoSubscriptionException;
import com.weldatra.wwdiary.util.sql.IDatabaseUtil;
import com.weldatra.wwdiary.util.sql.IRowTypeUtil;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Util
{	
	/**
	 * The logger is named after ItemEntryActivity's class, so records from these helpers appear
	 * under that name rather than Util's.
	 */
	private static String CLAZZ = ItemEntryActivity.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);
	
	/**
	 * Fixed pool of three threads: at most three submitted tasks run at once and the rest wait in
	 * its queue.
	 */
	public static final ExecutorService HTTP_REQUEST_EXECUTOR = Executors.newFixedThreadPool(3);
	/**
	 * US separators with at most one decimal and no trailing zero part, so 3.0 prints "3" and 3.27
	 * prints "3.3".
	 */
	public static DecimalFormat DECIMAL_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	/**
	 * Same US format but always with one decimal and the point shown, so 3 prints "3.0".
	 */
	public static DecimalFormat DECIMAL_FORMAT_SHOW_ZEROS = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	/**
	 * One synchronized HTTP context shared by every request made through sendRequest; its cookie
	 * store carries the auth cookie from call to call.
	 */
	public static HttpContext HTTP_CONTEXT = new SyncBasicHttpContext(new BasicHttpContext());
	/**
	 * Cached by getSDCardPath on its first call and never reset afterwards.
	 */
	private static File SDCARD_PATH;
	/**
	 * Created on first use by calculateFoodPointValue and kept for the life of the process,
	 * together with its expression, functions and variables.
	 */
	private static IMathParser MATH_PARSER;
	public static IFunction FUNC_ROUNDISH;
	/**
	 * Shown in place of missing point values and used as the allowance preference default;
	 * Integer.parseInt rejects it, so getPointsLeftColor then falls back to a total of 0.
	 */
	public final static String PREF_POINT_ALLOWANCE_NAN = "--";

	static {
		DECIMAL_FORMAT.setMaximumFractionDigits(1);
		DECIMAL_FORMAT.setDecimalSeparatorAlwaysShown(false);
		DECIMAL_FORMAT_SHOW_ZEROS.setMaximumFractionDigits(1);
		DECIMAL_FORMAT_SHOW_ZEROS.setMinimumFractionDigits(1);
		DECIMAL_FORMAT_SHOW_ZEROS.setDecimalSeparatorAlwaysShown(true);
		
		// sendRequest reads this attribute and casts it to CookieStore, so it must be installed
		// before any request goes out.
		HTTP_CONTEXT.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		
		// Formula function "roundish" leaves a value alone when its fraction is exactly one half
		// and rounds every other value to the nearest whole number. So 2.5 stays 2.5, 2.4 becomes
		// 2 and 2.6 becomes 3.
		FUNC_ROUNDISH = new IFunction(){

			@Override
			public double run(IParameter[] param)
			{
				double x = param[0].getValue();
				// The floor makes the test work for negatives too: -2.5 has floor -3 and a
				// difference of 0.5, so it is kept as it is.
				if(x - Math.floor(x) == 0.5) {
					return x;
				}
				return Math.round(param[0].getValue());
			}

			@Override
			public int getNumberOfParams()
			{
				return 1;
			}
		
		};
	}
	
	/**
	 * Receives the backup file when createBackup succeeds, or null when copying failed.
	 */
	public interface BackupListener 
	{
		public void onBackupComplete(File backupFile);
	}
	
	/**
	 * Resolves the app's folder on external storage: the storage root plus a subfolder named after
	 * the package, created if missing. When the root does not exist it falls back to the fixed
	 * "/sdcard" path with no subfolder. The context is read only on the first call, because the
	 * result is cached.
	 */
	public static File getSDCardPath(Context context) {
		
		if(SDCARD_PATH == null) {
			SDCARD_PATH = Environment.getExternalStorageDirectory();
			if(!SDCARD_PATH.exists()){
				SDCARD_PATH = new File("/sdcard");
			} else {
				SDCARD_PATH = new File(SDCARD_PATH, context.getPackageName());
				if (!SDCARD_PATH.exists()) {
					// If mkdir fails, the path is still cached and returned, so callers can
					// receive a folder that does not exist.
					if (!SDCARD_PATH.mkdir()) {
						return SDCARD_PATH;
					}
				}
			}
		}
		return SDCARD_PATH;
	}

	/**
	 * Pumps the stream through a 5 KiB buffer until read returns -1, then flushes and closes both
	 * streams, so the caller gives up both. A read or write failure still closes them before it
	 * propagates. Failures while flushing or closing are swallowed. The method returns true
	 * whenever it returns normally.
	 */
	public static boolean copy(InputStream in, OutputStream out) throws IOException
    {
        final byte[] buff = new byte[5 * 1024];
        int read;

        try {
	        while(true)
	        {
                read = in.read(buff);
                if(read == -1)
                {
                    break;
                }
	            out.write(buff, 0, read);
	        }
        } finally {
        	try {
            	out.flush();
        	} catch (IOException e) {
        		// let it go
			}
        	
        	try {
	        	out.close();
        	} catch (IOException e) {
        		// let it go
			}
        	
        	try {
	        	in.close();
        	} catch (IOException e) {
        		// let it go
			}
        }
        
        return true;
    }

	/**
	 * Character version of the stream copy, with the same buffer size, closing rules and return
	 * value; sendErrorReport uses it to append log files to a StringWriter.
	 */
	public static boolean copy(Reader in, Writer out) throws IOException
    {
        final char[] buff = new char[5 * 1024];
        int read;

        try {
	        while(true)
	        {
                read = in.read(buff);
                if(read == -1)
                {
                    break;
                }
	            out.write(buff, 0, read);
	        }
        } finally {
        	try {
            	out.flush();
        	} catch (IOException e) {
        		// let it go
			}
        	
        	try {
	        	out.close();
        	} catch (IOException e) {
        		// let it go
			}
        	
        	try {
	        	in.close();
        	} catch (IOException e) {
        		// let it go
			}
        }
        
        return true;
    }

	/**
	 * Splits the target into its parent folder and file name for the private overload, which
	 * creates the folder when needed and replaces an existing file.
	 */
	public static boolean copyFile(File src, File destFile) 
		throws IOException
					   
	{
		return copyFile(src, destFile.getParentFile(), destFile.getName());
	}

	/**
	 * Checks run in order: missing source, a target that is a directory, a folder that cannot be
	 * made, then a file that cannot be created. Each one throws IOException before any bytes move.
	 */
	private static boolean copyFile(File src, File destPath, String destName)
	throws IOException
	{
		File dest = new File(destPath, destName);
		
		if (!src.exists()) {
			throw new IOException("Could not open source file...");
		}
		
		if (dest.exists() && dest.isDirectory()) {
			throw new IOException("Cannot overwrite directory.");
		}
	
		// mkdirs returns false when the folder already exists, so success is judged by the
		// existence check that follows rather than by its result.
		destPath.mkdirs();
		
		if(!destPath.exists()) {
			throw new IOException("Could not create destination folder...");
		}
	
		if (dest.exists()) {
            // An existing target is deleted first; the log line records whether that delete
            // succeeded.
            LOG.info(Boolean.toString(dest.delete()));
		}
	
		dest.createNewFile();
	
		if (!dest.exists()) {
			throw new IOException("Could not create destination file...");
		}
	
		InputStream in = new FileInputStream(src);
		OutputStream out;
		
		// Compression follows the file names. A ".gz" source into a plain target is unpacked, a
		// plain source into a ".gz" target is packed, and two ".gz" names copy the bytes as they
		// are. The source is closed if a stream cannot be opened.
		try {
			if(src.getName().endsWith(".gz") && !dest.getName().endsWith(".gz")){
				in = new GZIPInputStream(in);
			}
			
			out = new FileOutputStream(dest); 
			
			if(dest.getName().endsWith(".gz") && !src.getName().endsWith(".gz")) {
				out = new GZIPOutputStream(out);
			}
		} catch (IOException e) {
			in.close();
			throw e;
		}
    
		// copy takes over both streams and closes them, including any gzip wrapper, which writes
		// the gzip trailer on close.
		return copy(in, out);
	}

	/**
	 * Returns a new, empty, mutable list on each call.
	 */
	private static List<String> collectLogs()
	{
		return Lists.newLinkedList();
	}

	/**
	 * Logs the throwable, then opens a chooser for a send intent. Its text holds the app version,
	 * device product and model, the extras, the two log files from the app's files folder, and the
	 * stack trace with its cause. The context must be an Activity, because the method finishes it
	 * after the chooser starts; a failing cast there is caught and logged like any other failure
	 * in the block.
	 */
	public static void sendErrorReport(Context context, Throwable e, Object ... extras)
	{
		LOG.log(Level.SEVERE, e.getMessage(), e);
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "wwdiary: Fatal Error Report!");

		try
		{
			Writer writer = new StringWriter();
			PrintWriter pwriter = new PrintWriter(writer);
			
			writer.append("App Version: [");
			try{
				// Looks up its own package by a fixed name; if that lookup throws, the report says
				// the version could not be identified instead of aborting.
				PackageInfo info = context.getPackageManager().getPackageInfo("com.weldatra.wwdiary", 0);
				writer.append(Integer.toString(info.versionCode)).append('(').append(info.versionName).append(')');
			}catch (Throwable ignore){
				writer.append("Unable to identify...");
			}
			writer.append("]\n");
			writer.append(Build.PRODUCT).append(' ').append(Build.MODEL).append('\n');
			
			// Extras that are File objects become attachment Uris; every other extra is written
			// with toString. Only the first file is attached and later ones are dropped. A Uri
			// failure prints its trace into the report instead.
			if(extras != null) {
				writer.append("Args:\n");
				List<Uri> urls = Lists.newLinkedList();
				
				for(Object obj : extras) {
					if(obj instanceof File) {
						try {
							urls.add(Uri.fromFile((File)obj));
						} catch ( Exception ex) {
							ex.printStackTrace(pwriter);
							pwriter.flush();
							writer.append('\n');
						}
						
						continue;
					}
					writer.append(obj.toString()).append('\n');
				}

				if(urls.size() > 0) {
					sendIntent.putExtra(Intent.EXTRA_STREAM, urls.get(0));
					// The type set here is kept, because the plain text type below is applied only
					// when no type was set.
					sendIntent.setType("application/octet-stream");
				}
				
				writer.append('\n');
			}
			
			// copy closes the writer it is given, and closing a StringWriter has no effect, so
			// appending continues normally after each log file.
			final File logFile0 = new File(context.getFilesDir(), "wwdiary.log.0");
			if(logFile0.exists()){
				writer.append("Log 0:\n");
				copy(new FileReader(logFile0), writer);
				writer.append("\n\n");
			}
			
			final File logFile1 = new File(context.getFilesDir(), "wwdiary.log.1");
			if(logFile1.exists()){
				writer.append("Log 1:\n");
				copy(new FileReader(logFile1), writer);
				writer.append("\n\n");
			}
			
			// pwriter wraps the same StringWriter, so each flush pushes the trace text into writer
			// in order with the lines appended directly.
			e.printStackTrace(pwriter);
			pwriter.flush();

			if(e.getCause() != null) {
				writer.append("\nCause:\n");		
				e.getCause().printStackTrace(pwriter);
			}
			
			pwriter.flush();
			
			if(sendIntent.getType() == null) {
				sendIntent.setType("plain/text");
			}
			
			sendIntent.putExtra(Intent.EXTRA_TEXT, writer.toString());

			context.startActivity(Intent.createChooser(sendIntent, "Send error report email..."));

			((Activity)context).finish();
			
		}catch (Throwable t){
			LOG.log(Level.SEVERE, t.getMessage(), t);
		}
	}	
	
	/**
	 * Given a float for weight, do _necessary_ and _needed_ things to save the weight
	 * to the database and update local storage. Notifies user what  happened.
	 * 
	 * @param context Application Context
	 * @param weight Weight to save
	 * @param happenedOn When the weight measurement happened
	 * @param logId Log id to update
	 * @param silent Always saves, without notifying the user
	 * @return Float weight saved in lbs from kg
	 */
	public static Float updateUserWeight(final Context context, Double weight, Calendar happenedOn, Long logId, boolean silent)
	{
		// Weight arrives in kilograms and is stored in pounds, so 80 kg becomes about 176.37 lb. A
		// null weight skips saving, but the preference refresh below still runs.
		if(weight != null){
			weight = weight * 2.20462262;
			
			// Read from the preference that the query at the end of this method refreshes, so it
			// holds the newest entry found by an earlier call.
			Float lastSavedUserWeight = getLastSavedUserWeight(context);

			// A row is written when saving silently, when editing an existing log row, when no
			// weight is stored yet, or when the new pound value differs as a float from the stored
			// one. A repeated identical weight with no log id is therefore not saved again.
			if(silent || 
				 logId != null || 
				 lastSavedUserWeight == null || 
				 Float.compare(weight.floatValue(), lastSavedUserWeight.floatValue()) != 0){
				if(!silent){
					Toast.makeText(context, R.string.weightlog_entry_created, Toast.LENGTH_LONG).show();
				}
				
				// A missing date records the entry for today as IDateUtil reports it.
				happenedOn = (happenedOn == null) ? 
								WWDiary.getInjector().getInstance(IDateUtil.class).today() : 
								happenedOn;
				
				ContentValues values = new ContentValues();
				values.put("date", happenedOn.getTimeInMillis());
				values.put("weight", weight);
				
				// Without a log id a new row is inserted; with one, only that row gets the new
				// date and weight.
				if(logId == null){
					context.getContentResolver().insert(WeightLogHandler.CONTENT_URI, values);
				} else {
					context.getContentResolver().update(ContentUris.withAppendedId(WeightLogHandler.CONTENT_URI, logId), values, null, null);
				}
			}
		}
						
		//query the latest weight asynchronously and store it in the preferences
		new AsyncQueryHandler(context.getContentResolver()){
			// The query appends LIMIT 1 to a descending date sort, so the cursor holds at most the
			// newest entry by date. A back-dated save therefore leaves the preference at a newer
			// entry's weight. The goal start weight is also replaced when that entry's date equals
			// the stored goal start date.
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				if(cursor.moveToFirst()){
					IPreferenceService preferenceService = WWDiary.getInjector().getInstance(IPreferenceService.class);
					float latestWeight = cursor.getFloat(cursor.getColumnIndex("weight"));
					preferenceService
						.set("dialog.pointallowance.calc.weight", Float.toString(latestWeight));
					if(preferenceService.getAsLong("weightlog.goalstartdate", -1L) == cursor.getLong(cursor.getColumnIndex("date"))){
						preferenceService.set("weightlog.goalstartweight", Float.toString(latestWeight));
					}
				}
				cursor.close();
			};
		}.startQuery(-1, null, WeightLogHandler.CONTENT_URI, new String[]{"date", "weight"}, null, null, "date DESC LIMIT 1");
		
		// Returns the pound value computed above, even when no row was written because it matched
		// the stored weight.
		return (weight != null) ? weight.floatValue() : null;
	}
	
	/**
	 * With no unit set, the default is entry 1 of the unit values array. getFormattedWeight
	 * handles that entry through its pounds branch, since it is neither index 0 nor index 2.
	 */
	public static String getWeightUnits(Context context)
	{
		IPreferenceService preferenceService = WWDiary.getInjector().getInstance(IPreferenceService.class);
		String[] prefUnits = context.getResources().getStringArray(R.array.preference_values_default_weight_unit);
		return preferenceService.getAsString(R.string.preference_key_default_weight_unit, prefUnits[1]);
	}
	
	/**
	 * Takes pounds and formats them in the chosen unit through a string resource that always
	 * receives two numbers: the main value and the leftover pounds. Leftover pounds stay 0 except
	 * in stone mode.
	 */
	public static String getFormattedWeight(final Context context, float weight) 
	{
		String[] prefUnits = context.getResources().getStringArray(R.array.preference_values_default_weight_unit);
		String weightUnitKey = getWeightUnits(context);
		float lbs = 0;
		int titleResourceId;
		
		if(weightUnitKey.equals(prefUnits[0])){
			//kilogrmas format
			titleResourceId = R.string.weight_display_kg;
			// 176.37 lb times 0.45359237 is about 80.0 kg.
			weight = (float)(weight * 0.453592370);
		}else if(weightUnitKey.equals(prefUnits[2])){
			//stone format
			titleResourceId = R.string.weight_display_st;
			// 200 lb gives 14 whole stones (196 lb) with 4 lb left over.
			int stones = (int)(weight / 14.0f);
			lbs = weight - (stones * 14);
			
			weight = stones;
		}else{
			//pounds format
			titleResourceId = R.string.weight_display_lbs;
		}
		
		// Rounded to two decimals first, then DECIMAL_FORMAT keeps at most one, so 80.004 becomes
		// 80.0 and prints "80".
		weight = ((Math.round(weight * 100) / 100.0f));
		lbs = ((Math.round(lbs * 100) / 100.0f));
		
		return context.getString(titleResourceId, 
				DECIMAL_FORMAT.format(weight),
				DECIMAL_FORMAT.format(lbs));
	}
	
	/**
	 * Same conversion but without unit text. Only kilograms are converted, so both the pound and
	 * stone settings print the pound value.
	 */
	public static String getFormattedWeightNoUnits(final Context context, float weight) 
	{
		String[] prefUnits = context.getResources().getStringArray(R.array.preference_values_default_weight_unit);
		String weightUnitKey = getWeightUnits(context);		
		
		if(weightUnitKey.equals(prefUnits[0])){
			//kilogrmas format
			weight = (float)(weight * 0.453592370);
		}
		
		weight = ((Math.round(weight * 100) / 100.0f));
		
		return DECIMAL_FORMAT.format(weight);
	}

	/**
	 * Simple method to convert an item row to content values
	 */
	public static ContentValues getItemContentValuesFromCursor(Cursor cursor) 
	{
		// The cursor must sit on a row whose columns follow exactly this order, from index 0 to
		// 24. Any exception while reading is logged and yields null rather than partly filled
		// values.
		ContentValues values = null;
		
		try{
			values = new ContentValues();
			
			//Simple populator
			values.put("_id", cursor.getLong(0));
			values.put("desc", cursor.getString(1));
			values.put("descid", cursor.getLong(2));
			values.put("type", cursor.getLong(3));
			values.put("code", cursor.getString(4));
			values.put("cal", cursor.getFloat(5));
			values.put("carbs", cursor.getFloat(6));
			values.put("fat", cursor.getFloat(7));
			values.put("fiber", cursor.getFloat(8));
			values.put("protein", cursor.getFloat(9));
			values.put("pps", cursor.getString(10));
			values.put("serv", cursor.getString(11));
			values.put("points", cursor.getString(12));
			values.put("water", cursor.getFloat(13));
			values.put("veggie", cursor.getFloat(14));
			values.put("dairy", cursor.getFloat(15));
			values.put("waterps", cursor.getFloat(16));
			values.put("veggieps", cursor.getFloat(17));
			values.put("dairyps", cursor.getFloat(18));
			values.put("favid", cursor.getLong(19));
			values.put("codetype", cursor.getString(20));
			values.put("oil", cursor.getFloat(21));
			values.put("oilps", cursor.getFloat(22));
			values.put("satfat", cursor.getFloat(23));
			values.put("sugar", cursor.getFloat(24));
			
		} catch (Exception e){
			LOG.log(Level.SEVERE, e.getMessage(), e);
			values = null;
		}
		
		return values;
	}
	
	/**
	 * Tries the keys in the order given and uses the first one whose value reads as a Float; with
	 * no match the bar keeps its current rating.
	 */
	public static void setSafeFloatValue(RatingBar ratingBar, ContentValues itemValues, String ... options)
	{
		Float rating = null;
		int count = 0;
		
		while(rating == null && count < options.length){
			rating = itemValues.getAsFloat(options[count++]);
		}
		
		if(rating != null){
			ratingBar.setRating(rating.floatValue());
		}	
	}	
	
	/**
	 * The following set of methods take one or more values, finds the first non-null and sets the
	 * specified value in the ContentValues instance. Values which are null are set as null,
	 * otherwise their value is placed in the supplied ContentValues instance
	 */
	public static void putSafeNullableValue(ContentValues contentValues, String key, Boolean ... values){
		Boolean value = null;
		int count = 0;
		
		while(value == null && count < values.length){
			value = values[count++];
		}
		
		if(value == null){
			contentValues.putNull(key);
		} else {
			contentValues.put(key, value);
		}		
	}
	
	public static void putSafeNullableValue(ContentValues contentValues, String key, Byte ... bytes)
	{
		Byte value = null;
		int count = 0;
		
		while(value == null && count < bytes.length){
			value = bytes[count++];
		}
		
		if(value == null){
			contentValues.putNull(key);
		} else {
			contentValues.put(key, value);
		}
	}
	
	public static void putSafeNullableValue(ContentValues contentValues, String key, byte[] ... bytes)
	{
		byte[] value = null;
		int count = 0;
		
		while(value == null && count < bytes.length){
			value = bytes[count++];
		}
		
		if(value == null){
			contentValues.putNull(key);
		} else {
			contentValues.put(key, value);
		}
	}
	
	public static void putSafeNullableValue(ContentValues contentValues, String key, Double ... values)
	{
		Double value = null;
		int count = 0;
		
		while(value == null && count < values.length){
			value = values[count++];
		}
		
		if(value == null){
			contentValues.putNull(key);
		} else {
			contentValues.put(key, value);
		}
	}
	
	public static void putSafeNullableValue(ContentValues contentValues, String key, Float ... values)
	{
		Float value = null;
		int count = 0;
		
		while(value == null && count < values.length){
			value = values[count++];
		}
		
		if(value == null){
			contentValues.putNull(key);
		} else {
			contentValues.put(key, value);
		}
	}
	
	public static void putSafeNullableValue(ContentValues contentValues, String key, Integer ... values)
	{
		Integer value = null;
		int count = 0;
		
		while(value == null && count < values.length){
			value = values[count++];
		}
		
		if(value == null){
			contentValues.putNull(key);
		} else {
			contentValues.put(key, value);
		}
	}	
	
	public static void putSafeNullableValue(ContentValues contentValues, String key, Long ... values)
	{
		Long value = null;
		int count = 0;
		
		while(value == null && count < values.length){
			value = values[count++];
		}
		
		if(value == null){
			contentValues.putNull(key);
		} else {
			contentValues.put(key, value);
		}
	}
	
	public static void putSafeNullableValue(ContentValues contentValues, String key, Short ... values)
	{
		Short value = null;
		int count = 0;
		
		while(value == null && count < values.length){
			value = values[count++];
		}
		
		if(value == null){
			contentValues.putNull(key);
		} else {
			contentValues.put(key, value);
		}
	}
	
	public static void putSafeNullableValue(ContentValues contentValues, String key, String ... values)
	{
		String value = null;
		int count = 0;
		
		while(value == null && count < values.length){
			value = values[count++];
		}
		
		if(value == null){
			contentValues.putNull(key);
		} else {
			contentValues.put(key, value);
		}
	}
	
	/**
	 * Stores the first non-null number after converting it to clazz with the standard Number
	 * narrowing, so a Double 3.7 with Integer.class stores 3. A clazz outside the six boxed types
	 * stores nothing and leaves the key as it was.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Number> void putSafeNullableValue(ContentValues contentValues, 
																													String key,
																													Class<T> clazz, 
																													Number ... values)
	{
		Number value = null;
		int count = 0;
			
		while(value == null && count < values.length){
			value = values[count++];
		}
		
		if(value == null){
			contentValues.putNull(key);
		} else {
			if(Byte.class.equals(clazz)){
				contentValues.put(key, Byte.valueOf(value.byteValue()));
			} else if(Short.class.equals(clazz)){
				contentValues.put(key, Short.valueOf(value.shortValue()));
			} else if(Integer.class.equals(clazz)){
				contentValues.put(key, Integer.valueOf(value.intValue()));
			} else if(Long.class.equals(clazz)){
				contentValues.put(key, Long.valueOf(value.longValue()));
			} else if(Float.class.equals(clazz)){
				contentValues.put(key, Float.valueOf(value.floatValue()));
			} else if(Double.class.equals(clazz)){
				contentValues.put(key, Double.valueOf(value.doubleValue()));
			}
		}	
	}
	
	/**
	 * Convenience form that evaluates the nutrients unscaled, with a multiplier of 1.
	 */
	public static Float calculateFoodPointValue(
			final Context context,
			final Float calories, 
			final Float carbs,
			final Float fat,
			final Float satfat,
			final Float fiber,
			final Float protein,
			final Float sugar
		)
	{
		return calculateFoodPointValue(context, calories, carbs, fat, satfat, fiber, protein, sugar, 1.0f);
	}
	
	/**
	 * Evaluates the configured point formula against the given nutrients on the shared parser and
	 * returns the result as a float. When parsing or evaluation throws, it shows a toast with the
	 * error, logs it and returns null. The parser's expression, functions and variables all live
	 * in the static field between calls.
	 */
	public static Float calculateFoodPointValue(
			final Context context,
			final Float calories, 
			final Float carbs,
			final Float fat,
			final Float satfat,
			final Float fiber,
			final Float protein,
			final Float sugar,
			final float multiplier
		)
	{

		Float points = null;
		
		if(MATH_PARSER == null){
			MATH_PARSER = MathParserFactory.create();			
		}
		
		String calculationFormula = getPointCalcFormula(context);
		String currentFormula = MATH_PARSER.getExpression();
		
		// The expression is replaced only when the formula text changed, so repeated calls with
		// the same preference reuse the parsed expression.
		if(currentFormula == null || !currentFormula.equals(calculationFormula)){
			MATH_PARSER.setExpression(calculationFormula);
			
		}
		
		try{
			// The isFunction checks keep round and roundish from being registered twice on the
			// shared parser.
			if(!MATH_PARSER.isFunction("round")){
				MATH_PARSER.createFunc("round", new Round());
			}
			if(!MATH_PARSER.isFunction("roundish")){
				MATH_PARSER.createFunc("roundish", FUNC_ROUNDISH);
			}
			// Each given nutrient is scaled by the multiplier, so a multiplier of 2.0 turns 100
			// calories into 200. An earlier call's values are dropped first, so a nutrient not
			// given is unknown to the formula.
			MATH_PARSER.deleteAllVars();
			if(calories != null) MATH_PARSER.setVariable("calories", calories * multiplier);
			if(carbs != null) MATH_PARSER.setVariable("carbs", carbs * multiplier);
			if(fat != null) MATH_PARSER.setVariable("fat", fat * multiplier);
			if(satfat != null) MATH_PARSER.setVariable("satfat", satfat * multiplier);
			if(fiber != null) MATH_PARSER.setVariable("fiber", fiber * multiplier);
			if(protein != null) MATH_PARSER.setVariable("protein", protein * multiplier);
			if(sugar != null) MATH_PARSER.setVariable("sugar", sugar * multiplier);
			
			// The parser's double result is narrowed to a float.
			points = (float)MATH_PARSER.evaluate();
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.point_calc_formula_error) + '\n' + e.getMessage(), Toast.LENGTH_LONG).show();
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}	
				
		return points;
	}

	/**
	 * The custom formula is used only when its toggle preference is on and its text is not blank;
	 * otherwise the default formula string resource applies.
	 */
	public static String getPointCalcFormula(final Context context)
	{
		IPreferenceService preferenceService = WWDiary.getInjector().getInstance(IPreferenceService.class);
		String calculationFormula = 
			preferenceService.getAsString(R.string.preference_key_point_calc_formula, null);		
		
		if(!preferenceService.getAsBoolean(R.string.preference_key_use_point_calc_formula, false) || 
				calculationFormula == null || 
				calculationFormula.trim().equals("")) {
			calculationFormula = context.getString(R.string.point_calc_formula);
		}
		return calculationFormula;
	}
	
	/**
	 * Returns the weekly allowance preference, default "49", as a whole-number string parsed in
	 * the default locale. "30abc" gives "30", because parsing stops at the first character it
	 * cannot read, and "28.7" gives "28" where the point is the decimal separator. If parsing
	 * fails, the raw preference string already assigned is returned, not "49".
	 */
	public static String getWeeklyPointAllowance(final Context context)
	{
		IPreferenceService preferenceService = WWDiary.getInjector().getInstance(IPreferenceService.class);
		String weeklyPointAllowance = "49";

		try {
			weeklyPointAllowance = 
				preferenceService.getAsString(R.string.preference_key_weekly_point_allowance, weeklyPointAllowance);		
			weeklyPointAllowance = Integer.toString(
					NumberFormat.getInstance().parse(weeklyPointAllowance).intValue());
		} catch (ParseException ignored){
		}
				
		return weeklyPointAllowance;
	}
	
	/**
	 * Executes the request with the account's auth token set as a cookie
	 * 
	 * @param context Application context
	 * @param httpClient HttpClient to use
	 * @param request Operation to perform
	 * @param account Account to send request for
	 * @param retryUnauthorized Attempt to reauth if unauthorized
	 * @return response HttpResponse of this run
	 * @throws AuthenticatorException
	 * @throws IOException
	 * @throws OperationCanceledException
	 */
	public static HttpResponse sendRequest(Context context,
			final HttpClient httpClient, final HttpUriRequest request,
			final Account account, boolean retryUnauthorized)
			throws AuthenticatorException, IOException,
			OperationCanceledException
	{
		// blockingGetAuthToken waits on the account framework and must not run on the main thread.
		// Passing true lets the framework notify the user when they must sign in again.
		AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
		String authToken = accountManager.blockingGetAuthToken(account, "com.weldatra.wwdiary.forum", true);

		// A missing token is sent as an empty cookie value; the request is still made.
		if(authToken == null) authToken = "";

		// In the shared cookie store, a cookie with the same name, domain and path replaces the
		// previous one, so each request carries only the latest token.
		final BasicClientCookie2 cookie = new BasicClientCookie2("Vanilla", authToken);
		cookie.setDomain(Constants.serverDomain(".forum.example"));
		cookie.setPath("/");

		((CookieStore)(Util.HTTP_CONTEXT.getAttribute(ClientContext.COOKIE_STORE))).addCookie(cookie);

		// The auth token can expire on the server. When it does, invalidate it on the device.

		HttpResponse response = httpClient.execute(request, Util.HTTP_CONTEXT);
		int status = response.getStatusLine().getStatusCode();

		// The 401 body is consumed so the connection can be reused. The token is invalidated so
		// the next lookup fetches a fresh one instead of the cached value.
		if(status == HttpStatus.SC_UNAUTHORIZED){
			response.getEntity().consumeContent();
			accountManager.invalidateAuthToken("com.weldatra.wwdiary.forum", authToken);

			// There is at most one retry, which reuses the same cookie object with the new value.
			// Thread.interrupted clears the interrupt flag as it tests it. An interrupted caller
			// therefore gets back the original 401 response, whose body is already consumed.
			if(retryUnauthorized && !Thread.interrupted()) {
				String newToken = accountManager.blockingGetAuthToken(account, "com.weldatra.wwdiary.forum", true);
				cookie.setValue(newToken != null ? newToken : "");
				((CookieStore)(Util.HTTP_CONTEXT.getAttribute(ClientContext.COOKIE_STORE))).addCookie(cookie);

				if(!Thread.interrupted()) {
					response = httpClient.execute(request, Util.HTTP_CONTEXT);
				}
			}
		}

		return response;
	}

	/**
	 * -1 is the marker for no stored weight and maps to null; the async query in updateUserWeight
	 * writes this preference.
	 */
	public static Float getLastSavedUserWeight(Context context)
	{
		Float userWeight = WWDiary.getInjector().getInstance(IPreferenceService.class).getAsFloat("dialog.pointallowance.calc.weight", -1f);
		if(userWeight.floatValue() == -1f){
			userWeight = null;
		}
		return userWeight;
	}

	public static abstract class AsyncCallback<T> {
		
		/**
		 * Implementations should handle, publish or report any errors to the user
		 */
		public abstract void run(T t) throws Throwable;
	}
	
	/**
	 * Copies the database into a named file in the app's external storage folder on a background
	 * task. Meanwhile a non-cancellable progress bar with a maximum of 4 advances once per
	 * copyTables callback. A null database means the one IDatabaseUtil provides. When storage is
	 * not mounted nothing is copied and the listener is never called.
	 */
	public static void createBackup(final Context context, SQLiteDatabase database, final String dbBackupName, final boolean silent, final BackupListener listener)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			
			final File dbBackupFile = new File(getSDCardPath(context), dbBackupName);
			
			final ProgressDialog progress = new ProgressDialog(context);
			progress.setCancelable(false);
			progress.setMessage(context.getString(R.string.preference_progress_backup_start));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setProgress(0);
			progress.setMax(4);
			progress.show();

			final IDatabaseUtil dbutil = WWDiary.getInjector().getInstance(IDatabaseUtil.class);
			
			if(database == null){
				database = dbutil.getDatabase();
			}
			
			final SQLiteDatabase source = database;
			
			new AsyncTask<Object, Integer, Exception>(){
				int curentProgress = 0;
				
				@Override
				protected Exception doInBackground(Object ... params)
				{
					try{
						DatabaseOpenHelper.copyTables(context, source, dbBackupFile, new Runnable(){
							@Override
							public void run()
							{
								publishProgress(++curentProgress);
							}
						});
					}catch (SQLException e){
						// Only SQLException is returned for reporting; onPostExecute then handles
						// it on the main thread.
						return e;
					}
					return null;
				}
				
				@Override
				protected void onProgressUpdate(Integer ... values)
				{
					progress.setProgress(values[0]);
				}
				
				@Override
				protected void onPostExecute(Exception e){
					// A failure goes to sendErrorReport, which finishes the activity behind the
					// context; the listener still runs afterwards, receiving null.
					if(e != null){
						sendErrorReport(context, e);
					} else {
						if(!silent){
							Toast.makeText(context, R.string.preference_toast_backup_success, Toast.LENGTH_SHORT).show();
						}
					}
					
					if(listener != null){
						listener.onBackupComplete(e == null ? dbBackupFile : null);
					}
					
					progress.dismiss();
				}
				
			}.execute((Object[])null);
		
		}else{
			if(!silent){
				Toast.makeText(context, R.string.error_message_insert_sdcard, Toast.LENGTH_LONG).show();
			} else {
				LOG.info("external storage not mounted");
			}
		}
	}
	
	/**
	 * Restores a backup file from the external storage folder into the live database on a
	 * background task, after the user confirms. The file's existence is checked before the dialog
	 * and storage is checked after confirming; cancel does nothing. onSuccess must be non-null,
	 * because it is run on success.
	 */
	public static void restoreBackup(final Context context, final String filename, final Runnable onSuccess)
	{
		final File dbBackupFile = new File(getSDCardPath(context), filename);

		if(!dbBackupFile.exists()){
			Toast.makeText(context, R.string.preference_restore_file_not_found, Toast.LENGTH_SHORT).show();
		} else {		
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.preference_alert_confirm_dbrestore);
			builder.setPositiveButton(context.getString(R.string.dialog_button_ok),	new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					
					if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){

						// The work is done on a copy with a ".temp" suffix, so the upgrade below
						// never alters the backup itself. Because that name never ends in ".gz",
						// copyFile unpacks a gzipped backup: "diary.db.gz" is restored through an
						// unpacked "diary.db.gz.temp".
						final File dbRestoreFile = new File(getSDCardPath(context), filename + ".temp");
						
						final ProgressDialog progress = new ProgressDialog(context);
						progress.setCancelable(false);
						progress.setMessage(context.getString(R.string.preference_progress_restore_start));
						progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progress.setProgress(0);
						// Progress advances once after opening and upgrading, once per copyTables
						// callback, and once after clearing sync data.
						progress.setMax(6);
						progress.show();
						
						final IDatabaseUtil dbutil = WWDiary.getInjector().getInstance(IDatabaseUtil.class);
						final IRowTypeUtil rtypeutil = WWDiary.getInjector().getInstance(IRowTypeUtil.class);
						
						new AsyncTask<Object, Integer, Exception>(){
							int curentProgress = 0;
							
							@Override
							protected Exception doInBackground(Object ... params)
							{
								SQLiteDatabase database = null;
								try{									
									dbRestoreFile.delete();
									copyFile(dbBackupFile, dbRestoreFile);

									DatabaseOpenHelper dbHelper = dbutil.getDbHelper();
									
									database = SQLiteDatabase.openOrCreateDatabase(dbRestoreFile, null);
									int dbVersion = database.getVersion();
									
									// Backups older than the current schema version are upgraded
									// before copying. Newer ones are copied as they are.
									if(dbVersion < DatabaseOpenHelper.CURENT_DB_VERSION){
										dbHelper.onUpgrade(database, dbVersion, DatabaseOpenHelper.CURENT_DB_VERSION);
									}
									
									final SQLiteDatabase target = dbutil.getDatabase();
									
									publishProgress(++curentProgress);
									
									DatabaseOpenHelper.copyTables(context, database, target, new Runnable(){										
										@Override
										public void run()
										{
											publishProgress(++curentProgress);
										}
									});
	
									// Runs on the live target after the rows are copied, not on
									// the temp copy.
									dbHelper.clearSyncData(context, target);
	
									publishProgress(++curentProgress);
									
									database.close();
									dbRestoreFile.delete();
		
								} catch (Exception e) {
									// The copy is closed and removed on a failure too.
									if (database != null) database.close();
									dbRestoreFile.delete();
									return e;
								}
								return null;
							}
							@Override
							protected void onProgressUpdate(Integer ... values)
							{
								progress.setProgress(values[0]);
							}
							@Override
							protected void onPostExecute(Exception e){
								if(e != null){
									sendErrorReport(context, e);
								} else {
									// On success the local sync bookkeeping is reset: the remote
									// sync time is removed, the unfinished flag is cleared, and
									// the client id and last sync are set to null.
									rtypeutil.clearState();
	
									//reset the sync state of the restored database
									SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
									editor.remove(context.getString(R.string.preference_key_last_sync_time_remote));
									editor.putBoolean(context.getString(R.string.preference_key_last_sync_unfinished), false);
									editor.commit();
									
									dbutil.setClientId(null);
									dbutil.setLastSync(null);
									
									//generate events on all providers and triggers screen refreshes in app
									context.getContentResolver().notifyChange(DescriptionsHandler.CONTENT_URI, null);
									context.getContentResolver().notifyChange(FavoritesHandler.CONTENT_URI, null);
									context.getContentResolver().notifyChange(ItemEntriesHandler.CONTENT_URI, null);
									context.getContentResolver().notifyChange(PointLogHandler.CONTENT_URI, null);
									context.getContentResolver().notifyChange(WeightLogHandler.CONTENT_URI, null);
									context.getContentResolver().notifyChange(PrefsHandler.CONTENT_URI, null);
									
									onSuccess.run();
								}
								// Dismissed on both outcomes, and after onSuccess has run.
								progress.dismiss();
							}
						}.execute((Object[])null);
											
					} else {
						//sd card not accessible
						Toast.makeText(context, R.string.error_message_insert_sdcard, Toast.LENGTH_LONG).show();
					}
				}
			});

			builder.setNegativeButton(context.getString(R.string.dialog_button_cancel),	new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){}
			});
			builder.create().show();
		}	
	}

	/**
	 * Reads the whole body as UTF-8 and parses a single JSON object from it. A 403 status raises
	 * NoSubscriptionException and any other non-200 status raises an IOException with the code and
	 * reason, both before the body is read. The finally block consumes the entity even after those
	 * throws, so the connection is released.
	 */
	public static JSONObject getJSONResponse(HttpResponse response) 
		throws NoSubscriptionException, IOException
	{
		StringBuffer responseBuffer = new StringBuffer();
		HttpEntity entity = response.getEntity();
		
		try{
			StatusLine status = response.getStatusLine();
			if(status.getStatusCode() != HttpStatus.SC_OK){
				if(status.getStatusCode() == HttpStatus.SC_FORBIDDEN){
					throw new NoSubscriptionException();
				} else {
					throw new IOException(status.getStatusCode() + " - " + status.getReasonPhrase());
				}
			}

			BufferedReader buffer = new BufferedReader(
					new InputStreamReader(entity.getContent(), "UTF-8"), 512);

			String line = null;
			while ((line = buffer.readLine()) != null) {
				// readLine drops the line breaks, so lines are joined directly; this parses the
				// same, since line breaks between JSON tokens are only whitespace.
				responseBuffer.append(line);
			}
		} finally {
			entity.consumeContent();
		}

		try{
			JSONTokener jsonparser = new JSONTokener(responseBuffer.toString());
			// A body whose first value is not an object, such as an array, fails the cast. That
			// failure and any syntax error become an IOException whose message is the raw body,
			// with the original exception as its cause.
			return (JSONObject)jsonparser.nextValue();
		} catch (Exception e){
			IOException ioe = new IOException(responseBuffer.toString());
			ioe.initCause(e);
			throw ioe;
		}
	}
	/**
	 * For a CursorAdapter, stops the activity from managing the adapter's cursor, closes the
	 * cursor if it is still open, then detaches it. Null and other adapter types are ignored; a
	 * null activity skips only the unmanage step.
	 */
	public static void closeAdapterCursor(Activity activity, Adapter adapter)
	{
		if(adapter != null && adapter instanceof CursorAdapter){
			CursorAdapter listAdapter = (CursorAdapter)adapter;
			Cursor currentCursor = listAdapter.getCursor();
			
			if(currentCursor != null){
				if(activity != null) {
						activity.stopManagingCursor(currentCursor);
				}
				if(!currentCursor.isClosed()){
					currentCursor.close();
				}
			}			
			listAdapter.changeCursor(null);
		}			
	}

	/**
	 * Gives newCursor to the activity to manage and to the adapter, then unmanages and closes the
	 * previous cursor. The activity must be non-null when a new cursor is passed. Returns true for
	 * any CursorAdapter, with or without a new cursor, and false otherwise.
	 */
	public static boolean changeAdapterCursor(Activity activity, Adapter adapter, Cursor newCursor)
	{
		boolean changed = false; 
		if(adapter != null && adapter instanceof CursorAdapter){
			CursorAdapter listAdapter = (CursorAdapter)adapter;
			
			Cursor currentCursor = listAdapter.getCursor();
			if(newCursor != null){
				activity.startManagingCursor(newCursor);
				listAdapter.changeCursor(newCursor);
			}
			
			if(currentCursor != null && activity != null) {
					activity.stopManagingCursor(currentCursor);
					// changeCursor may already have closed the old cursor, hence the isClosed
					// check.
					if(!currentCursor.isClosed()){
						currentCursor.close();
					}
			}
			changed = true;
		}		

		return changed;
	}
	
	/**
	 * Maps points left to a colour running from green through yellow to red, with blue always 0
	 * and red and green each clamped to 0..225. With a 26-point allowance, the red slope is
	 * -255/26 in integer division, -9, and the green slope is 255/7 truncated to 36. So 10 left
	 * gives rgb(165, 225, 0), 0 gives rgb(225, 225, 0), -3 gives rgb(225, 147, 0), and -7 or lower
	 * gives rgb(225, 3, 0).
	 */
	public static int getPointsLeftColor(Context context, Double pointsLeft)
	{
		IPreferenceService preferenceService = WWDiary.getInjector().getInstance(IPreferenceService.class);
		
		float rangeMaxValue = 255;
		float rangeMaxExceedValue = 225;
		float rightExceedOver = -7;
		float rightStart = 0;
		float staticColorValue = 0;
		
		float newLeftValue;
		float newRightValue;
		float adjustedLeftValue;
		float adjustedRightValue; 

		// Null counts as the lowest value and anything below -7 is raised to -7, so every
		// overspend beyond seven points shows the same colour.
		float newPointsLeft = (pointsLeft == null) ? -7 : Math.max(pointsLeft.floatValue(), rightExceedOver);

		int pointsTotal = 0;
		try{
			// A missing or non-integer allowance, including the "--" default, leaves the total at
			// 0, which then counts as 1.
			pointsTotal = Integer.parseInt(preferenceService.getAsString(R.string.preference_key_pointallowance, PREF_POINT_ALLOWANCE_NAN));

		} catch (Throwable t) {
		}
			
		//this is done generically to avoid division by zero, ie a user may have a 0 point allowance it can
		//happen and shouldn't crash the app
		float difference = -255 / Math.max(pointsTotal, 1);
		float rangeStart = rangeMaxValue / Math.abs(rightExceedOver);
		
		// red fades in as points are used up, green fades out once the allowance is exceeded
		newLeftValue = (int)difference * newPointsLeft + rangeMaxValue;
		newRightValue = (int)rangeStart * newPointsLeft + rangeMaxValue;
		
		adjustedLeftValue = Math.max(Math.min(newLeftValue, rangeMaxExceedValue), rightStart);
		adjustedRightValue = Math.max(Math.min(newRightValue, rangeMaxExceedValue), rightStart); 
		
		return Color.rgb((int)adjustedLeftValue, (int)adjustedRightValue, (int)staticColorValue);
	}
	
	/**
	 * Null shows "--"; otherwise at most one decimal is shown, so 12.46 prints "12.5" and 12.0
	 * prints "12".
	 */
	public static final String getPointsDisplay(Double points)
	{
		return (points == null) ? PREF_POINT_ALLOWANCE_NAN : DECIMAL_FORMAT.format(points);
	}
	
	public static final void initiateBarcodeScan(FragmentActivity activity)
	{
		final PackageManager packageManager = activity.getPackageManager();
		// Checking for a handler before launching avoids starting an intent nothing can handle,
		// which would throw ActivityNotFoundException.
		final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		// REQUEST_CODE_BARCODE is what the caller's onActivityResult must match. If no app handles
		// the scan intent, a chooser dialog is shown instead.
		if(list.size() > 0){
				activity.startActivityForResult(intent, ItemEntryActivity.REQUEST_CODE_BARCODE);			
		} else {
			//download dialog
			new BarcodeScannerChooser().show(activity.getSupportFragmentManager(), "dialog");
		}
	}

}
