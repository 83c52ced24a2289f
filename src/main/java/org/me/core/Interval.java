/*
 * Runs interval() repeatedly on a background worker until end() is called or interval() throws.
 * begin starts it once. A ConditionVariable provides the pause between runs, and end() cuts that
 * pause short by opening it. An exception stops the loop and fires the optional callback on the
 * worker thread.
 */
package org.me.core;

import android.os.ConditionVariable;
import android.util.Log;

import org.me.constant.Constant;

public abstract class Interval<Parametr> extends MonitorThread<Parametr, Object, Object> implements Constant {
	private volatile boolean mWork = false;	
	private final ConditionVariable mLock = new ConditionVariable();
    private long mWait = SCAN_INTERVAL;
    private OnExceptionCallback mCallback = null;
	
	public synchronized void begin(Interval.OnExceptionCallback callback, Parametr ...params ){
		if(!mWork){
			mWork = true;
			mCallback = callback;
			mLock.close();
			try {   
				this.execute(params);
	    	} catch (Exception e) {
	    		Log.d(Constant.LOG, "Timer Alredy Running", e);
	        }
		}
	}
	public synchronized boolean isRunning(){
		return mWork;
	}
	public synchronized void end(){
		mWork = false;		
		mLock.open();		
	}
	protected abstract int interval(Parametr ...params) throws Exception;
	
	
	@Override
	protected Object doInBackground(Parametr... params) {
	    try {
        	while (mWork){
        		if(mWork){
        			// The returned value is the pause in milliseconds before the next call.
        			// Closing the lock afterwards makes the next block wait the full time unless
        			// end() opens it.
        			mWait = interval(params);
        			mLock.close();
        		}                          
	            mLock.block(mWait);
	        }
	    } catch (Exception ex) {
	        Log.d(Constant.LOG, "Exception In Timer Thread", ex);
	        mWork = false;
	        if(mCallback != null) mCallback.onException();
	    } 
	    return null;
	}
	public interface OnExceptionCallback {
		void onException();
	}
	
}
