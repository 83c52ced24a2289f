/*
 * Shows a modal dialog that cannot be cancelled and asks for one numeric, masked PIN, then reports
 * the typed text or a cancel to a RescueCheckCallback. OK stays disabled while the field is empty.
 * Either button calls the callback and then dismisses the dialog. A static flag is set in onShow
 * and cleared in onDismiss, so show() does nothing while any RescueCheck is on screen.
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

public class RescueCheck extends Dialog implements Constant, DialogInterface.OnShowListener, DialogInterface.OnDismissListener, View.OnClickListener, TextWatcher{

	/**
	 * Static, so one flag covers every RescueCheck instance; only the show and dismiss listeners
	 * write it.
	 */
	private static volatile boolean isShowing = false;
	
	private final EditText mInput;
	private final Button mOk;
	private final RescueCheckCallback mCallback;

	public RescueCheck(Context context, int information, RescueCheckCallback callback) {
		super(context, R.style.DialogLagre);
		// The back key cannot close the dialog, so it ends only through the two buttons.
		setCancelable(false);
		setOnShowListener(this);
		setOnDismissListener(this);		
		setTitle(R.string.rescue_input_title);

		mCallback = callback;
		
		View view = Services.getLayoutInflater(context).inflate(R.layout.rescue_check_layout, null);
		final TextView info = (TextView) view.findViewById(R.id.rescue_info);
		info.setText(context.getText(information).toString());
		mInput = (EditText) view.findViewById(R.id.rescue);
		mInput.setFilters(Input.PIN_FILTER);
		// numeric password input
		mInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		mInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mOk = (Button) view.findViewById(R.id.rescue_check_button_ok);
		mOk.setOnClickListener(this);
		// Starts disabled because the field is empty; afterTextChanged enables it once a digit is
		// typed.
		mOk.setEnabled(false);
		final Button cancel = (Button) view.findViewById(R.id.rescue_check_button_cancel);
		cancel.setOnClickListener(this);
		setContentView(view);
		mInput.addTextChangedListener(this);
	}
	
	@Override
	public void show(){
		// Tests the shared flag rather than this instance, so a second RescueCheck is not shown
		// while another is open.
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
	public boolean isShowing(){
		return isShowing;
	}
		
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.rescue_check_button_ok){
			final String input = mInput.getText().toString();
			// The callback runs before dismiss(), so it gets a dialog that is still showing; with
			// a null callback the click only closes the dialog.
			if(mCallback != null)
				mCallback.onOk(this, input);
		}else if(view.getId() == R.id.rescue_check_button_cancel){
			if(mCallback != null)
				mCallback.onCancel(this);
		}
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
		// Runs after every edit; for example, deleting the last digit leaves length 0 and disables
		// OK again.
		mOk.setEnabled(mInput.length() > 0);	
	}
	
	public interface RescueCheckCallback{
		public void onOk(RescueCheck dialog, String input);
		public void onCancel(RescueCheck dialog);
	}

}
