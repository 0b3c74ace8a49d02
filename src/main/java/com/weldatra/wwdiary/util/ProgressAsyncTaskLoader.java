/*
 * Wraps an AsyncTaskLoader in an indeterminate spinner ProgressDialog and passes its results on to
 * its own listener sets. The constructor registers the loader with the base class as that class's
 * only listener, and onLoadComplete forwards each result to the collected listeners before
 * dismissing the dialog. onStartLoading shows the dialog and forces a load. Cancelling the dialog
 * cancels and stops the load, and onCanceled then notifies the cancel listeners. Subclasses can
 * record a failure with setError, which onReset clears.
 */
package com.weldatra.wwdiary.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.HashSet;

public abstract class ProgressAsyncTaskLoader<D> extends AsyncTaskLoader<D> implements Loader.OnLoadCompleteListener<D>, DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	private ProgressDialog progress;
	private HashSet<Loader.OnLoadCompleteListener<D>> listeners = new HashSet<Loader.OnLoadCompleteListener<D>>();
	private HashSet<OnLoadCancelledListener> clisteners = new HashSet<OnLoadCancelledListener>();
	private Throwable error = null;
	
	public ProgressAsyncTaskLoader(Context context, String message) {
		super(context);
		// Because registerListener is overridden below, later registrations never reach the base
		// Loader, so outside listeners hear only what onLoadComplete forwards.
		super.registerListener(0, this);
		this.progress = new ProgressDialog(context);
		progress.setMessage(message);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.setOnCancelListener(this);
		progress.setCancelable(true);
		// The Cancel button goes through onClick, which cancels the dialog and so reaches onCancel
		// just as the back key does.
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", this);
	}
	
	public ProgressAsyncTaskLoader(Context context, int messageRes) {
		this(context, context.getString(messageRes));
	}
	
	public ProgressDialog getProgressDialog() {
		return progress;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_NEGATIVE) {
			progress.cancel();
		}
	}
	
	@Override
	public void registerListener(int id, Loader.OnLoadCompleteListener<D> listener) {
		// The id is ignored and a HashSet holds the listeners, so a listener added twice is called
		// once and the call order is not defined.
		listeners.add(listener);
	}
	
	@Override
	public void unregisterListener(Loader.OnLoadCompleteListener<D> listener) {
		listeners.remove(listener);
	}
	
	public void registerCancelledListener(OnLoadCancelledListener l) {
		clisteners.add(l);
	}
	
	public void unregisterCancelledListener(OnLoadCancelledListener l) {
		clisteners.remove(l);
	}
	

	public static interface OnLoadCancelledListener {
		public void onLoadCancelled();
	}
	
	@Override
	public void onLoadComplete(Loader<D> loader, D res) {
		for(Loader.OnLoadCompleteListener<D> l : listeners) {
			l.onLoadComplete(loader, res);
		}
		
		// Any error from dismiss is swallowed, for example when the dialog's window is already
		// gone.
		try { progress.dismiss(); }
		catch(java.lang.Throwable t) {}
	}
	
	@Override
	public void onCanceled(D res) {
		super.onCanceled(res);
		
		for(OnLoadCancelledListener l : clisteners) {
			l.onLoadCancelled();
		}
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		progress.show();
		// A load is forced on every start, so each start runs the work again.
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		progress.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The load is cancelled first, and stopLoading then dismisses the dialog through
		// onStopLoading.
		cancelLoad();
		stopLoading();
	}
	
	public Throwable getError() {
		return error;
	}
	
	protected void setError(Throwable e) {
		this.error = e;
	}
	
	public boolean isError() {
		return error != null;
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Clearing the error on reset makes isError false again for the next load.
		this.error = null;
	}
}
