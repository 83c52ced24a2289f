/*
 * Edits an integer setting with a seek bar, a text label and an optional inverted scale. The
 * maximum, the inverse flag and the divider flag come from the valueSelector styleable.
 * onSetInitialValue restores or seeds the value. The value is persisted only when the finger lifts
 * and the change listener accepts it, while dragging only relabels through the callback's
 * translateValue. For non-persistent preferences, SavedState carries the value and flags across
 * instance-state save and restore.
 */
package org.me.options.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.caltebex.guardian.R;
import org.me.constant.Constant;

public class SeekPreference extends Preference implements Constant, SeekBar.OnSeekBarChangeListener {
	
	public interface SeekPreferenceInterface {
		public String translateValue(String key, int value);
	}
	
	/**
	 * The label from the last bind; it is null before the first bind, which is why
	 * onProgressChanged checks it.
	 */
	private TextView mDisplay;
	
	/**
	 * The stored value always uses the real scale; with inverse set, the bar shows it mirrored.
	 */
	private int mValue;
	private int mMax = 0;
	private boolean mInverse = false;
	private boolean mDivider = false;
	
	private SeekPreferenceInterface mCallback = null;
	
	public SeekPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.seek_preference);
		setSelectable(false);
		
		final TypedArray valueSelector = context.obtainStyledAttributes(attrs, R.styleable.valueSelector, 0, 0);
		try {
			// With no max given the bar's range is 0 to 0.
			mMax = valueSelector.getInt(0, 0);
			mInverse = valueSelector.getBoolean(1, false);
			mDivider = valueSelector.getBoolean(2, false);
		} finally {
			valueSelector.recycle();
		}
	}
	
	public void setCallback(final SeekPreferenceInterface callback) {
		mCallback = callback;
		notifyChanged();
	}
	
	protected void onBindView(final View view) {
		super.onBindView(view);
		
		mDisplay = (TextView) view.findViewById(R.id.current);
		
		final SeekBar seek = (SeekBar) view.findViewById(R.id.seek);
		seek.setMax(mMax);
		if(mInverse) {
			// With max 10 and stored value 3, the bar sits at |3-10| = 7. translateValue gets 7
			// here, just as onProgressChanged gets raw bar positions, so the label always follows
			// the bar position.
			seek.setProgress(Math.abs(mValue - mMax));
			if(mCallback != null) {
				final String value = mCallback.translateValue(getKey(), Math.abs(mValue - mMax));
				if(value != null) {
					mDisplay.setText(value);
				}
			}
		} else {
			seek.setProgress(mValue);
			if(mCallback != null) {
				final String value = mCallback.translateValue(getKey(), mValue);
				if(value != null) {
					mDisplay.setText(value);
				}
			}
		}
		seek.setOnSeekBarChangeListener(this);
		// The bar is enabled or disabled to match the preference on every bind.
		seek.setEnabled(isEnabled());
		
		final View divider = view.findViewById(R.id.divider);
		// The seek_preference layout must contain current, seek and divider views, since only the
		// label is null-checked elsewhere.
		divider.setVisibility(mDivider ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onClick() {
		//Nothing to do
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		// The XML default is read as an integer, and 0 is used when the attribute holds none.
		return typedArray.getInteger(index, 0);
	}
	
	@Override
	protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
		if(restoreValue) {
			// Uses the persisted value, or the current mValue when nothing is stored. Without
			// restore, the XML default is taken and written at once.
			mValue = getPersistedInt(mValue);
		} else {
			mValue = (Integer) defaultValue;
			persistInt(mValue);
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		if(mDisplay != null && mCallback != null) {
			final String result = mCallback.translateValue(getKey(), value);
			if(result != null) {
				mDisplay.setText(result);
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(final SeekBar seek) {
		//Nothing to do
	}
	
	@Override
	public void onStopTrackingTouch(final SeekBar seek) {
		int progress;
		if(mInverse) {
			// The bar position maps back to the real scale the same way, so bar 7 with max 10
			// stores 3.
			progress = Math.abs(seek.getProgress() - mMax);
		} else {
			progress = seek.getProgress();
		}
		// When the listener rejects the change, nothing is stored and the bar snaps back to the
		// stored value's position.
		if (callChangeListener(progress)) {
			mValue = progress;
			persistInt(mValue);
		} else {
			seek.setProgress(mInverse ? Math.abs(mValue - mMax) : mValue);
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads from storage, so only a non-persistent one saves its own
		// state.
		if (!isPersistent()) {
			SavedState myState = new SavedState(superState);
			myState.mValue = mValue;
			myState.mMax = mMax;
			myState.mInverse = mInverse;
			myState.mDivider = mDivider;
			return myState;
		}
		return superState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState is unpacked; any other state goes to the superclass as it is.
		if (!state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		mValue = myState.mValue;
		mMax = myState.mMax;
		mInverse = myState.mInverse;
		mDivider = myState.mDivider;
		// notifyChanged rebinds the row so the bar and label show the restored values.
		notifyChanged();
	}
	
	private static class SavedState extends BaseSavedState {
		private int mValue;
		private int mMax;
		private boolean mInverse;
		private boolean mDivider;

		/**
		 * Fields must be read in the order writeToParcel writes them: value, max, inverse,
		 * divider, with the booleans stored as 0 or 1.
		 */
		public SavedState(Parcel source) {
			super(source);
			mValue = source.readInt();
			mMax = source.readInt();
			mInverse = source.readInt() != 0;
			mDivider = source.readInt() != 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(mValue);
			dest.writeInt(mMax);
			dest.writeInt(mInverse ? 1 : 0);
			dest.writeInt(mDivider ? 1 : 0);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * The framework uses CREATOR to rebuild SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
