package org.me.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Yes/no dialog that reports the pressed button to its callback with the id it was built with.
 */
public class Alarm extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	public static interface AlarmCallback {
		public void onPositive(int id);

		public void onNegative(int id);
	}

	/**
	 * Pass DISABLED for any resource id to leave out that title, message or button.
	 */
	public static final int DISABLED = -1;
	private final int mId;
	private final AlarmCallback mCallback;

	public Alarm(Context context, int id, int title, int message, AlarmCallback callback) {
		this(context, id, title != DISABLED ? context.getText(title) : null,
				message != DISABLED ? context.getText(message) : null, callback);
	}

	/**
	 * A null title or message is left out.
	 */
	public Alarm(Context context, int id, CharSequence title, CharSequence message, AlarmCallback callback) {
		super(context);
		mId = id;
		mCallback = callback;

		// Not cancelable, so only the buttons close the dialog.
		setCancelable(false);
		if (title != null)
			setTitle(title);
		if (message != null)
			setMessage(message);
	}

	public void deploy(int positive, int negative) {
		if (positive != DISABLED)
			setPositiveButton(positive, this);
		if (negative != DISABLED)
			setNegativeButton(negative, this);

		show();
	}

	protected void onPositive(int id) {
		mCallback.onPositive(id);
	}

	protected void onNegative(int id) {
		mCallback.onNegative(id);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			onPositive(mId);
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			onNegative(mId);
			break;
		}
	}
}
