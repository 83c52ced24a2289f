/*
 * Detects device movement from the accelerometer. enable registers this listener; each event is
 * smoothed by lowPass, and the largest absolute axis value is compared with the value stored at
 * the last detected movement. A change of at least mSensitivity marks movement, calls the listener
 * and stores the new reference value. The flag clears only when a later, smaller change arrives
 * more than one second after the last movement.
 */
package org.me.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import org.me.constant.Constant;

public class Movement implements SensorEventListener, Constant{
	private static final float FILTER_ALPHA = 0.15f; 
	private MovementListener mCallback = null;
	private float mSensitivity = 0.2f;
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;
	private boolean isMovement = false;
	private long lastMovement  = 0;
	private float lastReadng = 0f;
	private boolean mEnabled = false;
	private final float[] curReading = new float[3];
	public Movement(MovementListener  callback){
		mCallback = callback;
	}
	public boolean isEnabled(){
		return mEnabled;
	}
	/**
	 * When already enabled, only the sensitivity changes and the listener is not registered twice.
	 * mEnabled becomes true only if an accelerometer exists and registration succeeds.
	 */
	public void enable(Context context, float sensitivity){
		this.mSensitivity = sensitivity;
		if(mEnabled){
			Log.d(Constant.LOG, "Movement Monitor Update " + mSensitivity);
		}else{
			try{
				mSensorManager= (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
				mAccelerometer= mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		    	
		    	if(mAccelerometer != null){
		    		if(mSensorManager.registerListener(this ,mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL)){
		    			mEnabled = true;
		    		}
		    	} else {
		    		Log.w(Constant.LOG, "No Acceleration");
		    	}				
			}catch(Exception e){
				Log.d(Constant.LOG, "Movement Monitor Enabled Fail");
			}
	    	
	    	if(mEnabled) Log.d(Constant.LOG, "Movement Monitor Enabled " + mSensitivity);
		}
	}
	public void disable(){
		try{
			if(mEnabled && mSensorManager != null){	
				mEnabled = false;
				mSensorManager.unregisterListener(this);
				Log.d(Constant.LOG, "Movement Monitor Disabled");
			}
		} catch (Exception e) {
			Log.d(Constant.LOG, "Movement Monitor Disabled Fail");
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	@Override
	public void onSensorChanged(SensorEvent event) {
	    switch (event.sensor.getType()) {
	    case Sensor.TYPE_ACCELEROMETER:
	    	lowPass(event.values,  curReading);
	    	float curentReading = 0f;
	    	for(int i = 0; i < 3; i++){
	    		float reading = Math.abs(curReading[i]);
	    		if(reading > curentReading) curentReading = reading; 
	    	}
	    	
	    	// Example: a filtered maximum of 1.47 against a stored 0 gives a difference of 1.47,
	    	// above the default 0.2, so movement is reported.
	    	double deferent = MathUtils.round(Math.abs(curentReading - lastReadng), 2);
	    	if(deferent < mSensitivity){	    		
	    		if(System.currentTimeMillis() - lastMovement  > ONE_SECOND) isMovement = false;	    		
	    	}else{
	    		lastMovement = System.currentTimeMillis();
	    		isMovement = true;
	    		if(mCallback != null) mCallback.onMovement();
	    		lastReadng = curentReading;
	    	}
	    	break;
	    }
	    
	}
	
	/**
	 * Exponential smoothing with alpha 0.15; the output carries state between events. Starting
	 * from 0 with input 9.8, it goes to 1.47, then to 2.72.
	 */
	protected static float[] lowPass( float[] input, float[] output ) { 
		for ( int i=0; i<input.length; i++ ) { 
			output[i] = output[i] + FILTER_ALPHA * (input[i] - output[i]); 
		} 
		return output; 
	}
	/**
	 * Keeps its last value after disable, since only onSensorChanged changes it.
	 */
	public boolean isMovement(){
		return isMovement;
	}
	public interface MovementListener{
		void onMovement();
	}	
}
