/*
 * Counts users of one shared BlockDatabase. getDatabase adds a user and opens the database when
 * none is held, and leaveDatabase removes one and closes it at zero. Each successful getDatabase
 * or reiseLock needs one matching leaveDatabase.
 */
package org.me.database;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import org.me.constant.Constant;

//Static Database Driver
public class BlockConnector implements Constant
{
	
	private static final AtomicInteger mLock = new AtomicInteger(0);
	
	private static BlockDatabase mDatabase = null;
	
	public static BlockDatabase getDatabase(Context context)
	{
		//Static Database Driver
		synchronized (mLock) { //AUTO UNLOCK
			mLock.incrementAndGet();
			
			//Open Database
			if (mDatabase == null)
			{
				mDatabase = new BlockDatabase(context);
				
				//Check Access
				if (mDatabase.getDatabase() == null)
				{
					// A failed open takes back this call's count and returns null, so that caller
					// has nothing to leave.
					if (mLock.decrementAndGet() < 0) mLock.set(0);
					mDatabase = null;
				}
			}
			return mDatabase;
		}
	}
	
	
	public static void reiseLock()
	{
		synchronized (mLock) { //AUTO UNLOCK
			mLock.incrementAndGet();
		}
	}
	
	public static void leaveDatabase()
	{
		synchronized (mLock) { //AUTO UNLOCK
			if (mLock.decrementAndGet() < 0) mLock.set(0);
			// Example: two callers get the database and the count is 2. The first leave drops it
			// to 1 and keeps the database open; the second drops it to 0 and closes it.
			if (mDatabase != null && mLock.get() == 0)
			{
				mDatabase.onDestroy();
				mDatabase = null;
			}
		}
	}
	
	public static boolean pendingDatabase()
	{
		//Protection
		synchronized (mLock) { //AUTO UNLOCK
			
			return (mLock.get() != 0);
			
		}
	}
	
	
	public static boolean validDatabase()
	{
		synchronized (mLock) { //AUTO UNLOCK
			
			return (
					mDatabase != null 
					&&
					mDatabase.getDatabase() != null
					&&
					mDatabase.getDatabase().isOpen()
			);
			
		}
	}
	
	
}
