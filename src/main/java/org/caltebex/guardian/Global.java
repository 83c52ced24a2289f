/*
 * Application object that stores the package name in a static field at startup, attaches the crash
 * handler under the tag "Guardian", and holds a temporary profile name that is read once.
 */
package org.caltebex.guardian;

import android.app.Application;

import org.caltebex.stabilty.stacktrace.ExceptionHandler;
import org.me.constant.Constant;

public class Global extends Application 
				    implements Constant 
{
	
	public static String THIS_PROCESS; 
	
	public String mTemporaryProfile = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		THIS_PROCESS = getApplicationContext().getPackageName();
		ExceptionHandler.atache("Guardian", getApplicationContext());
	}

	public void setTempraryProfile(String profile) {
		mTemporaryProfile = profile;
	}
	
	// Returns the stored profile once and clears it
	public String getTempraryProfile() {
		// The second read returns null until a new profile is set.
		String profile = mTemporaryProfile;
		mTemporaryProfile = null;
		return profile;
	}
	
	public boolean isTeporaryProfile() {
		// An empty string counts as no profile.
		return (mTemporaryProfile != null && !mTemporaryProfile.isEmpty());
	}
	

}
