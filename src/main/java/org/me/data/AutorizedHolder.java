/*
 * Keeps a set of authorized process names and a session flag, saved to the app-private file
 * "cache" one name per line. The session is stored in that set as its own marker entry. Changes to
 * the set rewrite the whole file, and a failed write deletes the file instead. Afterwards the
 * listener gets the current isAutorization result. On construction the file is read back unless it
 * is older than AUTORIZED_CACHE_EXPIRE.
 */
package org.me.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.caltebex.guardian.Global;
import org.me.constant.Constant;

public class AutorizedHolder implements Constant
{
	
	private static final String ENDING = System.getProperty("line.separator");
	private static final String SESSION_ID = "org.caltebex.session.exists";
	private static final String AUTORIZED_FILE = "cache";
	
	
	//Lista Procesów
	private final Set<String> mList = Collections.synchronizedSet(new HashSet<String>());
	private final Context mContext;
	private boolean mSesion = false;
	private final AutorizedHolderCallback mCallback;
	private String mSingleAutorization = null;
	
	
    public AutorizedHolder(Context context, AutorizedHolderCallback callback)
    {
    	mContext = context;
    	mCallback = callback;
    	try {
    		loadAutorized();
    	} catch (Exception e) {
    		Log.d("Guardian", "Can't Load Cache");
    		// A read failure keeps whatever lines were loaded before it and deletes the file.
    		resetAutorized(mContext);
    	}
    }
	
	
    public void setSingleAutorization(String process)
    {
    	mSingleAutorization = process;
    }
    
    /**
     * One-shot grant: a match returns true once and clears the stored name, so checking the same
     * process again gives false until setSingleAutorization is called again.
     */
    public boolean isSingleAutorization(String process)
    {
    	if (mSingleAutorization == null) return false;
    	boolean result = process.equals(mSingleAutorization);
    	if (result) mSingleAutorization = null;
    	return result;
    }
    
	public void createSesion()
	{
		mSesion = true;
		// The session marker shares the set with process names, so existsProcess and
		// isAutorization also see an open session through it.
		if (mList.add(SESSION_ID))
		{
			try {
				saveAutorized();
			} catch (Exception e) {
				resetAutorized(mContext);
			}
		}
		if (mCallback != null)
		{
			mCallback.onLockChanged(isAutorization());
		}
	}
	
	public void destroySesion()
	{
		mSesion = false;
		if (mList.remove(SESSION_ID))
		{
			try {
				saveAutorized();
			} catch (Exception e) {
				resetAutorized(mContext);
			}
		}
		if (mCallback != null)
		{
			mCallback.onLockChanged(isAutorization());
		}
	}
	
	public boolean isSesion()
	{
		return mSesion;
	}
	
	public void addProcess(String process)
	{
		if (mList.add(process))
		{
			try {
				saveAutorized();
			} catch (Exception e) {
				resetAutorized(mContext);
			}
			if (mCallback != null)
			{
				mCallback.onLockChanged(isAutorization());
			}
		}
	}
	
	public void removeProcess(String process)
	{
		if (mList.remove(process))
		{
			try {
				saveAutorized();
			} catch (Exception e) {
				resetAutorized(mContext);
			}
			if (mCallback != null)
			{
				mCallback.onLockChanged(isAutorization());
			}
		}
	}
	
	public void clearProcess(boolean except)
	{
		mList.clear();
		// With except true, only this app's own process name stays in the set, and that is what
		// gets written back.
		if (except) mList.add(Global.THIS_PROCESS);
		try {
			saveAutorized();
		} catch (Exception e) {
			resetAutorized(mContext);
		}
		if (mCallback != null)
		{
			mCallback.onLockChanged(isAutorization());
		}
	}
	
	public boolean existsProcess()
	{
		return (!mList.isEmpty());
	}
	
	public boolean containsProcess(String process)
	{
		return mList.contains(process);
	}

	public boolean isAutorization()
	{
		// True only when no session is open and the set is empty; the session marker alone already
		// makes it false.
		return (!mSesion && mList.isEmpty());
	}
	
	public void resetAutorization()
	{
		mSesion = false;
		mList.clear();
		try {
			saveAutorized();
		} catch (Exception e) {
			resetAutorized(mContext);
		}
		if (mCallback != null)
		{
			mCallback.onLockChanged(isAutorization());
		}
	}
	
	
	public static void resetAutorized(Context context)
	{
		//Reset Cache File
		File cacheFile = context.getFileStreamPath(AUTORIZED_FILE);
		if (cacheFile.exists()) cacheFile.delete();
	}
	
	
	//Wczytywanie Listy
	private void loadAutorized() throws Exception
	{
		BufferedReader reader = null;
		File cacheFile = mContext.getFileStreamPath(AUTORIZED_FILE);
		
		//Modification Time
		if (isExpired(cacheFile.lastModified()))
		{
		    Log.d("Guardian", "Autorization Cache Expired");
		    // An expired file is left on disk unread; the next save overwrites it.
		    return; //Ignore
		}
		
		try {
			reader = new BufferedReader(new FileReader(cacheFile));

			String data = null;
			do
			{
				data = reader.readLine();
				if (data != null && !data.isEmpty())
				{
					// The marker line restores the open session and is also added to the set like
					// any other entry.
					if (data.equals(SESSION_ID)) mSesion = true;
					mList.add(data);
				}
				
			} while (data != null);
			
		} finally {
		    if (reader != null) reader.close();
		}
		
	}
	
	//Zapisywanie Listy
	private void saveAutorized() throws Exception
	{
		BufferedWriter writer = null;
		try {
			// The file is opened without append, so each save replaces the old contents with the
			// current set.
			writer = new BufferedWriter(new FileWriter(mContext.getFileStreamPath(AUTORIZED_FILE), false), DEFAULT_BUFFER);

			Iterator<String> iterator = mList.iterator();
			while (iterator.hasNext())
			{
				writer.append(iterator.next());
				writer.append(ENDING);
			}
		} finally {
		    if (writer != null) writer.close();
		}
	}
	
	
	private boolean isExpired(long modificationTime)
	{
		// Example: a file last changed one millisecond more than AUTORIZED_CACHE_EXPIRE ago counts
		// as expired; a file of exactly that age does not.
		return (System.currentTimeMillis() - modificationTime > AUTORIZED_CACHE_EXPIRE);
	}
	
	public interface AutorizedHolderCallback
	{
		public void onLockChanged(boolean lock);
	}
	
	
}
