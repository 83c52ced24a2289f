package org.me.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import org.me.constant.Services;

/**
 * Yes/no dialog with an optional custom view and a value carried to the callback, which gets the
 * dialog itself on the positive button so it can read the view and the value.
 */
public class CustomDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	public static interface HazeCallback {
		public void onPositive(CustomDialog dialog, int id);

		public void onNegative(int id);
	}

	/**
	 * Pass DISABLED for any resource id to leave out that title, message or button.
	 */
	public static final int DISABLED = -1;
	private final int mId;
	private final View mView;
	private final HazeCallback mCallback;
	private Object mValue = null;

	public static View getInflated(Context context, int layout) {
		return Services.getLayoutInflater(context).inflate(layout, null);
	}

	public CustomDialog(Context context, int id, int title, int message, View view, HazeCallback callback) {
		super(context);
		mId = id;
		mView = view;
		mCallback = callback;

		// Not cancelable, so only the buttons close the dialog.
		setCancelable(false);
		if (title != DISABLED)
			setTitle(title);
		if (message != DISABLED)
			setMessage(message);
		if (view != null)
			setView(view);
	}

	public void setValue(Object value) {
		mValue = value;
	}

	public Object getValue() {
		return mValue;
	}

	public View getView() {
		return mView;
	}

	public void deploy(int positive, int negative) {
		if (positive != DISABLED)
			setPositiveButton(positive, this);
		if (negative != DISABLED)
			setNegativeButton(negative, this);

		show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			mCallback.onPositive(this, mId);
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			mCallback.onNegative(mId);
			break;
		}
	}
}
