/*
 * Builds a non-cancelable alert whose title, message and buttons are resource ids, any of which
 * can be skipped by passing DISABLED, and forwards positive and negative button clicks to a
 * HazeCallback.
 */
package org.me.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	public static interface HazeCallback {
		public void onNegative();

		public void onPositive();
	}

	public static final int DISABLED = -1;
	private HazeCallback mCallback = null;

	public MessageDialog(Context context, int title, int message, HazeCallback callback) {
		super(context);
		this.mCallback = callback;

		setCancelable(false);
		if (title != DISABLED)
			setTitle(title);
		if (message != DISABLED)
			setMessage(message);
	}

	/**
	 * Adds the requested buttons and shows the dialog. Both buttons route to this builder's
	 * onClick, so a callback is needed whenever a button is added.
	 */
	public void deploy(int positive, int negiative) {
		if (positive != DISABLED)
			setPositiveButton(positive, this);
		if (negiative != DISABLED)
			setNegativeButton(negiative, this);

		show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			mCallback.onPositive();
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			mCallback.onNegative();
			break;
		}
	}
}
