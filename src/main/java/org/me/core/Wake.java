package org.me.core;

import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.me.constant.Constant;
import org.me.constant.Services;

public class Wake implements Constant
{
	
	private static final AtomicInteger mLock = new AtomicInteger(0);
	
	private static PowerManager.WakeLock mWakeLock = null;
	
	public static void getLock(Context context)
	{
		getLock(context, 0L);
	}
	
	/**
	 * The first caller acquires the platform lock, and so does a later one once a timeout has
	 * released it. A time above zero acquires it with that timeout.
	 */
	public static void getLock(Context context, long time)
	{
		synchronized (mLock) { //AUTO UNLOCK
			
			if (mWakeLock == null)
			{
				mWakeLock = Services.getPower(context).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Guardian");
				// The platform lock is not reference counted, so mLock alone decides when it is
				// released.
				mWakeLock.setReferenceCounted(false);
			}
			
			if (mLock.getAndIncrement() == 0 || !mWakeLock.isHeld())
			{
				if (time > 0L)
					mWakeLock.acquire(time);
				else
					mWakeLock.acquire();
			}
			
		}
	}
	
	public static void leaveLock()
	{
		synchronized (mLock) { //AUTO UNLOCK
			
			// Clamped at zero, so an extra leave cannot drive the count negative.
			if (mLock.decrementAndGet() < 0) mLock.set(0);
			
			//Chceck Lock
			if (mLock.get() == 0 && mWakeLock != null && mWakeLock.isHeld())
			{
				mWakeLock.release();
			}
			
		}
	}
	
	public static boolean isLock()
	{
		return (mLock.get() > 0);
	}
	
	
}
