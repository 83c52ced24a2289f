/*
 * Shows a modal dialog that cannot be cancelled, where a numeric, masked PIN is typed twice. It
 * passes the first entry, and whether both entries match, to a RescueInputCallback. One
 * TextWatcher serves both fields and enables OK only while both hold text. A static flag is set on
 * show and cleared on dismiss or window detach, which keeps a second RescueInput from showing
 * while one is open. An action flag given at construction is only stored, and the caller reads it
 * through doAction().
 */
package org.me.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.caltebex.guardian.R;
import org.me.constant.Constant;
import org.me.constant.Services;
import org.me.filters.Input;

public class RescueInput extends Dialog implements Constant, DialogInterface.OnShowListener, DialogInterface.OnDismissListener, View.OnClickListener, TextWatcher {
	
	private static volatile boolean isShowing = false;
	
	private final EditText mInput;
	private final EditText mRepeat;
	private final Button mOk;
	private final RescueInputCallback mCallback;	
	/**
	 * Set once by the constructor; the three-argument constructor passes false.
	 */
	private boolean mAction = false;

	public RescueInput(Context context, boolean action, int information, RescueInputCallback callback) {
		super(context, R.style.Dialog);
		setCancelable(false);
		setOnShowListener(this);
		setOnDismissListener(this);		
		setTitle(R.string.rescue_input_title);
		
		mAction = action;
		mCallback = callback;
		
		View view = Services.getLayoutInflater(context).inflate(R.layout.rescue_input_layout, null);
		final TextView info = (TextView) view.findViewById(R.id.rescue_info);
		info.setText(context.getText(information).toString());
		mInput = (EditText) view.findViewById(R.id.rescue);
		mRepeat = (EditText) view.findViewById(R.id.rescue_repeat);
		mInput.setFilters(Input.PIN_FILTER);
		mRepeat.setFilters(Input.PIN_FILTER);
		// numeric password input
		mInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		mRepeat.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		mInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mRepeat.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mOk = (Button) view.findViewById(R.id.rescue_input_button_ok);
		mOk.setOnClickListener(this);
		mOk.setEnabled(false);
		final Button cancel = (Button) view.findViewById(R.id.rescue_input_button_cancel);
		cancel.setOnClickListener(this);
		setContentView(view);
		mInput.addTextChangedListener(this);
		// Both fields share this watcher, so afterTextChanged re-checks both lengths whichever
		// field changed.
		mRepeat.addTextChangedListener(this);
	}
	
	public RescueInput(Context context, int passwordInfo, RescueInputCallback callback) {
		this(context, false, passwordInfo, callback);
	}
	
	@Override
	public void show(){
		if(!isShowing())
			super.show();
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		isShowing = true;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		isShowing = false;
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Also reached when the activity is destroyed with the dialog open, where onDismiss
		// never runs.
		isShowing = false;
	}
	
	@Override
	public boolean isShowing(){
		return isShowing;
	}
	
	public boolean doAction(){
		return mAction;
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.rescue_input_button_ok){
			final String input = mInput.getText().toString();
			final String repeat = mRepeat.getText().toString();
			if(mCallback != null)
				mCallback.onOk(this, input, input.equals(repeat));
		}else if(view.getId() == R.id.rescue_input_button_cancel){
			if(mCallback != null)
				mCallback.onCancel(this);
		}
		// Runs after either callback, so the dialog closes on OK even when the entries do not
		// match; onDismiss then clears the static flag.
		dismiss();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {		
	}

	@Override
	public void afterTextChanged(Editable input) {
		// Only emptiness is checked here; whether the two entries are equal is decided when OK is
		// pressed.
		final boolean enabled =  mInput.length() > 0 && mRepeat.length() > 0;
		mOk.setEnabled(enabled);		
	}
	
	public interface RescueInputCallback{
		public void onOk(RescueInput dialog, String text, boolean equal);
		public void onCancel(RescueInput dialog);
	}

}
