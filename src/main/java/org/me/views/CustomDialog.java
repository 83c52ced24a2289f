package org.me.views;

import android.content.Context;
import android.view.View;

import org.me.constant.Services;

/**
 * Yes/no dialog with an optional custom view and a value carried to the callback, which gets the
 * dialog itself on the positive button so it can read the view and the value.
 */
public class CustomDialog extends Alarm {
	public static interface HazeCallback {
		public void onPositive(CustomDialog dialog, int id);

		public void onNegative(int id);
	}

	private final View mView;
	private final HazeCallback mHaze;
	private Object mValue = null;

	public static View getInflated(Context context, int layout) {
		return Services.getLayoutInflater(context).inflate(layout, null);
	}

	public CustomDialog(Context context, int id, int title, int message, View view, HazeCallback callback) {
		super(context, id, title, message, null);
		mView = view;
		mHaze = callback;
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

	@Override
	protected void onPositive(int id) {
		mHaze.onPositive(this, id);
	}

	@Override
	protected void onNegative(int id) {
		mHaze.onNegative(id);
	}
}
