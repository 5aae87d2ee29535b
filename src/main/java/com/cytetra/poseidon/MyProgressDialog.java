/*
 * Builds, titles and shows a progress dialog in one call. The static show fills a new instance
 * with title, message and indeterminate mode, then returns it already showing.
 */
package com.cytetra.poseidon;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a forecast image is loaded.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.show();
		return dialog;
	}
}
