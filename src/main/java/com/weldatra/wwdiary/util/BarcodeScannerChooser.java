package com.weldatra.wwdiary.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldatra.wwdiary.R;

/**
 * Shown when no app answers the scanner intent: offers to install a barcode scanner app.
 */
public class BarcodeScannerChooser extends DialogFragment implements DialogInterface.OnClickListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_barcode_installapp_title)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.google.zxing.client.android"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no store app either: nothing to install from
		}
	}
}
