/*
 * A retained dialog fragment that shows an indeterminate progress dialog with a message from its
 * arguments and a Cancel button. Both the Cancel button and a back-press cancel end up in
 * onCancel. onCancel forwards the cancel to the host activity if it implements
 * DialogInterface.OnCancelListener.
 */
package com.weldatra.wwdiary.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ProgressDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener {

	private static final String MESSAGE = "MESSAGE";

	public static ProgressDialogFragment newInstance(CharSequence message) {
		final Bundle args = new Bundle();
		args.putCharSequence(MESSAGE, message);

		final ProgressDialogFragment f = new ProgressDialogFragment();
		
		f.setCancelable(true);
		f.setArguments(args);
		// Keeping the instance across activity recreation means the same fragment and its
		// arguments outlive a configuration change.
		f.setRetainInstance(true);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ProgressDialog pd = new ProgressDialog(getActivity());
		final CharSequence message = getArguments().getCharSequence(MESSAGE);
		pd.setMessage(message);
		pd.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", this);
		pd.setIndeterminate(true);
		return pd;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		final FragmentActivity activity = getActivity();
		if (activity instanceof DialogInterface.OnCancelListener) {
			((DialogInterface.OnCancelListener) activity).onCancel(dialog);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancelling, rather than dismissing, triggers onCancel, so the Cancel button reaches the
		// activity the same way a back-press does.
		dialog.cancel();
	}
	
	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the retained dialog's teardown on a configuration
		// change from dismissing the fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
}
