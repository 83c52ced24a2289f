/*
 * Lock screen that unlocks an app with the fingerprint sensor. onShowSecure reads whether a rescue
 * password is stored, fills in the app icon and name, styles the views and starts a scan with a
 * fresh cancellation signal. The inner callback then reports success, failures and errors to
 * mCallBack. Each failed scan raises the fail count, and once it reaches mRescueThreashold a
 * rescue button appears, enabled only when a rescue password exists. disableInput and hideSecure
 * cancel the pending scan, and enableInput starts a new one.
 */
package org.me.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.caltebex.guardian.Global;
import org.caltebex.guardian.R;
import org.me.constant.Services;
import org.me.data.AplicationHolder;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.me.views.CancelImageButton;
import org.me.views.MenuImageButton;
import org.me.views.ProgressCircle;
import org.me.views.RewindImageButton;

public final class SecureFinger extends SecureScreen implements View.OnClickListener
{
	private final Autentication mAutenticatin = new Autentication();
	private String mPackage;
	private final FingerprintManager mFinger;
	/**
	 * The signal of the pending scan. Cancelling it stops that scan; each authenticate call takes a
	 * new one, since a cancelled signal stays cancelled.
	 */
	private CancellationSignal mCancel = new CancellationSignal();

	/**
	 * Whether a rescue password is stored; the rescue button is enabled only when it is.
	 */
	private boolean mRescue = false;
	/**
	 * Set through setRescueActive; while it is false no path in this class shows the rescue
	 * button.
	 */
	private boolean mRescueActive = true;

	public SecureFinger(Context theContext, SecureInterface theCallBack, boolean mBlockSelf)
	{
		super(theContext, R.layout.finger_window);
		mCallBack = theCallBack;

		CancelImageButton theCancel = (CancelImageButton) this.findViewById(R.id.cancel);
		theCancel.setOnClickListener(this);

		RewindImageButton theRescue = (RewindImageButton) this.findViewById(R.id.retake);
		theRescue.setOnClickListener(this);

		MenuImageButton theSettings = (MenuImageButton) this.findViewById(R.id.settings);
		// With mBlockSelf the settings button is removed and gets no listener.
		if(mBlockSelf)
			theSettings.setVisibility(View.GONE);
		else
			theSettings.setOnClickListener(this);

		mFinger = Services.getFingerprint(theContext);
	}

	@Override
	public void setRescueActive(boolean isActive)
	{
		mRescueActive = isActive;
	}

	@Override
	public void onConfigurationChanged(boolean mIsSmallScreen)
	{
		if(mIsSmallScreen)
		{
			findViewById(R.id.application).setVisibility(View.GONE);
		}
		else
		{
			// Details hidden because the app was unknown or details were turned off stay hidden
			// when the screen grows again.
			if(mDetalesGone == false)
			{
				findViewById(R.id.application).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public synchronized void onShowSecure(String thePackageName, boolean isCreate, int mForegroundColor,
			int mBackgroundColor, int mBackgroundAlpha, boolean mIsSmallScreen)
	{
		mPackage = thePackageName;

		SharedPreferences thePreferences = PreferenceLoader.getDefaultSharedPreferences(getContext());
		// Looks up the rescue password in the active profile's preferences, so the result follows
		// the profile chosen by PreferenceLoader.
		mRescue = PasswordManager.existPassword(thePreferences, "main_rescue_storage");

		setAplicationInfo(isCreate, !mIsSmallScreen);
		setParamatrs(mForegroundColor, mBackgroundColor, mBackgroundAlpha);

		mCancel = new CancellationSignal();
		// With a null crypto object and flags 0 this is a plain scan; results arrive in
		// mAutenticatin.
		mFinger.authenticate(null, mCancel, 0, mAutenticatin, null);
	}

	@Override
	public synchronized void hideSecure()
	{
		super.hideSecure();

		// Stops the pending scan when the screen goes away; the check skips a signal that
		// disableInput already cancelled.
		if(mCancel.isCanceled() == false)
			mCancel.cancel();
	}

	@Override
	public synchronized void onUpdateSecure(String thePackageName, boolean isCreate, boolean mIsSmallScreen)
	{
		mPackage = thePackageName;
		setAplicationInfo(isCreate, !mIsSmallScreen);
	}

	/******************************************/
	/* Set Partial Parameters Iterface Start */
	/******************************************/

	private void setParamatrs(int mForegroundColor, int mBackgroundColor, int mBackgroundAlpha)
	{
		TextView theName = (TextView) this.findViewById(R.id.name);
		TextView theReason = (TextView) this.findViewById(R.id.label);

		LinearLayout theProgress = (LinearLayout) this.findViewById(R.id.progress);
		LayoutInflater theInflater = Services.getLayoutInflater(getContext());

		setParamatrs(getView(), mBackgroundColor, mBackgroundAlpha);

		theName.setTextColor(mForegroundColor);
		theReason.setTextColor(mForegroundColor);

		setButtonStyle(mForegroundColor);

		// The progress circle is inflated only once; later shows reuse the one already in the
		// layout.
		if(theProgress.findViewById(R.id.circle) == null)
			theInflater.inflate(R.layout.progres_bar, theProgress);
		ProgressCircle theCircle = (ProgressCircle) theProgress.findViewById(R.id.circle);

		theCircle.setColor(mForegroundColor);
	}

	private void setButtonStyle(int mButtonColor)
	{
		CancelImageButton theCancel = (CancelImageButton) this.findViewById(R.id.cancel);
		theCancel.setColor(mButtonColor);

		RewindImageButton theRescue = (RewindImageButton) this.findViewById(R.id.retake);
		theRescue.setColor(mButtonColor);

		// Brings the rescue button back on a new show if earlier failures already reached the
		// threshold.
		if(getFailCount() >= mRescueThreashold && mRescueActive)
			theRescue.setVisibility(View.VISIBLE);

		MenuImageButton theSettings = (MenuImageButton) this.findViewById(R.id.settings);
		theSettings.setColor(mButtonColor);
	}

	/******************************************/
	/* Set Partial Parameters Iterface End */
	/******************************************/

	private void setAplicationInfo(boolean isCreate, boolean isShow)
	{
		if(mPackage != null)
		{
			ImageView theAplicationIcon = (ImageView) findViewById(R.id.icon);
			TextView theAplicationName = (TextView) findViewById(R.id.name);

			if(isCreate)
			{
				theAplicationIcon.setImageResource( R.drawable.sym_def_app_icon);
				theAplicationName.setText( R.string.create_session_title);
			}
			else
			{
				AplicationHolder theHolder = super.getApplication(mPackage);

				if(theHolder != null)
				{
					Drawable theIcon = theHolder.getIcon();
					if(theIcon != null)
						theAplicationIcon.setImageDrawable(theIcon);

					theAplicationName.setText(theHolder.getLabel());
				}
				else
				{
					findViewById(R.id.application).setVisibility(View.GONE);
					mDetalesGone = true;
				}
			}

			// Setting mDetalesGone keeps onConfigurationChanged from bringing the details back.
			if(isShow == false)
			{
				findViewById(R.id.application).setVisibility(View.GONE);
				mDetalesGone = true;
			}
			// Settings are disabled only when the locked package equals Global.THIS_PROCESS.
			if(mPackage.equals(Global.THIS_PROCESS))
			{
				findViewById(R.id.settings).setEnabled(false);
			}
			else
			{
				findViewById(R.id.settings).setEnabled(true);
			}
		}
		else
		{
			findViewById(R.id.application).setVisibility(View.GONE);
			mDetalesGone = true;
		}
	}

	@Override
	public void onClick(View theView)
	{
		switch(theView.getId())
		{
			case R.id.cancel:
				// Input is disabled, which also cancels the scan, before the callback runs.
				disableInput(true);

				if(mCallBack != null)
					mCallBack.onCancel(mPackage);
				break;
			case R.id.settings:

				// Unlike cancel and retake, settings leave the scan running.
				if(mCallBack != null)
					mCallBack.onSettings();

				break;
			case R.id.retake:

				disableInput(true);
				if(mCallBack != null)
					mCallBack.onRescue();

				break;
			default:
				break;
		}
	}

	@Override
	protected void disableInput(boolean hideCencel)
	{
		// Passing true also hides the cancel button; the retake, input and settings views are
		// hidden and the progress view shown on every call.
		if(hideCencel)
			findViewById(R.id.cancel).setVisibility(View.GONE);

		findViewById(R.id.retake).setVisibility(View.GONE);

		findViewById(R.id.input).setVisibility(View.GONE);
		findViewById(R.id.settings).setVisibility(View.GONE);
		findViewById(R.id.progress).setVisibility(View.VISIBLE);

		// Ends the scan so no further results arrive while input is off.
		if(!mCancel.isCanceled())
			mCancel.cancel();
	}

	@Override
	protected void enableInput()
	{
		findViewById(R.id.cancel).setVisibility(View.VISIBLE);

		if(getFailCount() >= mRescueThreashold && mRescueActive)
			findViewById(R.id.retake).setVisibility(View.VISIBLE);

		findViewById(R.id.input).setVisibility(View.VISIBLE);
		// Settings stay hidden once input is re-enabled.
		findViewById(R.id.settings).setVisibility(View.GONE);
		findViewById(R.id.progress).setVisibility(View.GONE);

		// Restarts scanning with a new signal because disableInput cancelled the old one.
		mCancel = new CancellationSignal();
		mFinger.authenticate(null, mCancel, 0, mAutenticatin, null);
	}

	private final class Autentication extends FingerprintManager.AuthenticationCallback
	{
		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult theResult)
		{
			super.onAuthenticationSucceeded(theResult);
			Log.d("Guardian", "Authentication Succeeded");

			// Success resets the fail count to zero before the callback runs.
			setFailCount(0);
			// This also cancels the scan, since the match is done.
			disableInput(true);

			if(mCallBack != null)
				mCallBack.onValid(mPackage);

		}

		@Override
		public void onAuthenticationFailed()
		{
			super.onAuthenticationFailed();
			Log.d("Guardian", "Authentication Failed");

			incFailCount();

			if(getFailCount() >= mRescueThreashold && mRescueActive)
			{
				findViewById(R.id.settings).setVisibility(View.GONE);

				View theRescue = findViewById(R.id.retake);
				theRescue.setVisibility(View.VISIBLE);
				// The button is shown but stays disabled when no rescue password is stored.
				theRescue.setEnabled(mRescue);
			}

			if(mCallBack != null)
				mCallBack.onNotValid();

			// When waiting is on and failures reach mWaitThreashold, startTemporaryDisable runs
			// after the callback.
			if(mWait && getFailCount() >= mWaitThreashold)
				startTemporaryDisable();
		}

		@Override
		public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
		{
			super.onAuthenticationHelp(helpMsgId, helpString);
			Log.d("Guardian", "Authentication Help " + helpMsgId + ", " + helpString);
		}

		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString)
		{
			super.onAuthenticationError(errMsgId, errString);
			Log.d("Guardian", "Authentication Error " + errMsgId + ", " + errString);

			// After a sensor error the rescue button is offered regardless of the failure count,
			// but not for the error that a cancel here reports.
			if(mRescueActive && !mCancel.isCanceled())
			{
				findViewById(R.id.settings).setVisibility(View.GONE);

				View theRescue = findViewById(R.id.retake);
				theRescue.setVisibility(View.VISIBLE);
				// The same enable rule applies as after repeated failures: enabled only with a
				// stored rescue password.
				theRescue.setEnabled(mRescue);
			}
		}
	}

}
