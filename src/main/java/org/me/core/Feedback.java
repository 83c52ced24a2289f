/*
 * Gives tap feedback by vibration or by a system-stream beep, chosen once in the constructor by
 * whether the device has a vibrator. prepare must run before touch, since it sets the strength and
 * obtains the Vibrator or a fresh ToneGenerator. touch plays one pulse or beep, and release drops
 * them. Errors, including calls out of order, are caught and logged.
 */
package org.me.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.Log;

import java.lang.reflect.Method;

import org.me.constant.Constant;
import org.me.constant.Services;
import org.me.reflection.Reflection;

public class Feedback {
	public static final int LOW = 1;
	public static final int NORMAL = 2;
	public static final int HIGH = 3;
	private ToneGenerator mTrack;
	private Vibrator mVibrator;
	private boolean isVibrator = false;
	private long mVibrationIntensivity = 35;
	private int mToneIntensivity = 60;
	public Feedback (Context context) {
		isVibrator = isVibrator(context);
	}
	
	public void prepare(Context context, int intensivity){
		// An unrecognised level keeps the previous strengths, which start at the NORMAL values of
		// 35 ms and volume 60.
		switch (intensivity) {
		
		case LOW:
			mVibrationIntensivity = 10;
			mToneIntensivity = 30;
			break;
		case NORMAL:
			mVibrationIntensivity = 35;
			mToneIntensivity = 60;
			break;
		case HIGH:
			mVibrationIntensivity = 70;
			mToneIntensivity = 90;
			break;
		}
		try{
			if(isVibrator){
				if(mVibrator == null){
					mVibrator = Services.getVibrator(context);
				}
			}else{
				if(mTrack != null){
					mTrack.release();
				}
				// The volume is fixed when a ToneGenerator is built, so prepare makes a new one
				// each time to apply a changed level.
				mTrack = getTrack();
			}
		}catch(Exception e){
			Log.d(Constant.LOG, "Cant Prepare Feedback "+e.getLocalizedMessage());
		}
	}
	
	public void release(){
		try{
			if(isVibrator){
				mVibrator = null;
				
			}else{
				mTrack.release();
				mTrack = null;
			}			
		}catch(Exception e){
			Log.d(Constant.LOG, "Cant Release Feedback "+e.getLocalizedMessage());
		}
	}
	
	public void touch(){
		try{
			if(isVibrator) {
				mVibrator.vibrate(mVibrationIntensivity);
			}else {
				mTrack.startTone(ToneGenerator.TONE_PROP_BEEP);
			}
		}catch(Exception e){
			Log.d(Constant.LOG, "Cant Run Feedback "+e.getLocalizedMessage());
		}
	}
	private ToneGenerator getTrack() {
		return new ToneGenerator(AudioManager.STREAM_SYSTEM, mToneIntensivity);
	}
	private static boolean isVibrator(Context context){
		Vibrator vibrator = Services.getVibrator(context);
		Method checkMethod = Reflection.getMethodFromClass(vibrator, "hasVibrator");
		// When the hasVibrator method cannot be found by reflection, the device is assumed to
		// vibrate.
		return checkMethod != null ? vibrator.hasVibrator() : true;		
	}
}
