package org.me.options.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.caltebex.guardian.R;

/**
 * Colour stored as an int. The row shows the colour; its dialog picks a hue on a strip and the
 * saturation (across) and brightness (down) on a palette, and OK persists the choice.
 */
public class ColorSelectorPreference extends DialogPreference implements View.OnTouchListener {

	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };

	private int mValue = Color.BLACK;
	/** Hue, saturation and value of the colour being picked in the dialog. */
	private final float[] mHsv = new float[3];

	private View mGradient;
	private View mPalette;
	private View mSelected;
	private GradientDrawable mHue;

	public ColorSelectorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.color_selector);
		setWidgetLayoutResource(R.layout.color_selector_dialog_preference_widget);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		final View preview = view.findViewById(R.id.color_selector_preference_preview);
		if (preview != null)
			preview.setBackgroundColor(mValue);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		Color.colorToHSV(mValue, mHsv);

		mGradient = view.findViewById(R.id.color_selector_gradient);
		mGradient.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, HUES));
		mGradient.setOnTouchListener(this);

		// The hue whitened toward the left and darkened toward the bottom.
		mHue = new GradientDrawable();
		mPalette = view.findViewById(R.id.color_selector_palette);
		mPalette.setBackgroundDrawable(new LayerDrawable(new Drawable[] {
			mHue,
			new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { Color.WHITE, 0x00FFFFFF }),
			new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.TRANSPARENT, Color.BLACK }) }));
		mPalette.setOnTouchListener(this);

		mSelected = view.findViewById(R.id.color_selector_selected);
		showSelection();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final float x = Math.max(0f, Math.min(1f, event.getX() / view.getWidth()));
		if (view == mGradient) {
			mHsv[0] = x * 360f;
		} else {
			mHsv[1] = x;
			mHsv[2] = 1f - Math.max(0f, Math.min(1f, event.getY() / view.getHeight()));
		}
		showSelection();
		return true;
	}

	private void showSelection() {
		mHue.setColor(Color.HSVToColor(new float[] { mHsv[0], 1f, 1f }));
		mPalette.invalidate();
		mSelected.setBackgroundColor(Color.HSVToColor(mHsv));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// The change listener may refuse the colour; then nothing is stored.
		final int color = Color.HSVToColor(mHsv);
		if (positiveResult && callChangeListener(color)) {
			mValue = color;
			persistInt(mValue);
			notifyChanged();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		// Takes a colour literal or a @color reference.
		return typedArray.getColor(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			mValue = getPersistedInt(mValue);
		} else {
			mValue = (Integer) defaultValue;
			persistInt(mValue);
		}
	}
}
