/*
 * Base for the app's dialogs: it wraps an AlertDialog.Builder and makes the subclass the OK
 * button's click listener. The constructor runs member injection, then inflates the optional
 * layout and sets the optional title and message. Subclasses find child views through findViewById
 * and may add buttons through getBuilder before create() builds the dialog. getDialog returns null
 * until create() has been called.
 */
package com.weldatra.wwdiary.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;

public abstract class MyAlertDialog implements DialogInterface.OnClickListener {
	
	private final Context context;
	private View _view;
	private AlertDialog.Builder _builder;
	private AlertDialog _dialog;

	public MyAlertDialog(Context context, final Integer layoutResID, final Integer titleResID, final Integer messageResId) {
		// Injection runs before anything else, so a subclass's @Inject fields are ready when its
		// own constructor body starts.
		WWDiary.getInjector().injectMembers(this);
		
		this.context = context;
		
		this._builder = new AlertDialog.Builder(context);
		if(layoutResID != null) {
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this._view = inflater.inflate(layoutResID, null);
			this._builder.setView(_view);
		}
		if(titleResID != null) {
			this._builder.setTitle(titleResID);
		}
		if(messageResId != null) {
			this._builder.setMessage(messageResId);
		}
		this._builder.setPositiveButton(R.string.dialog_button_ok, this);
	}
	
	public Context getContext() {
		return context;
	}

	public AlertDialog.Builder getBuilder() {
		return _builder;
	}
	
	public AlertDialog create() {
		this._dialog = _builder.create();
		return _dialog;
	}
	
	public AlertDialog getDialog() {
		return this._dialog;
	}
	
	public View findViewById(int id) {
		// Returns null when no layout ID was given, since then no view was inflated.
		return (_view == null)?null:_view.findViewById(id);
	}

	public abstract void onClick(DialogInterface di, int which);
}
