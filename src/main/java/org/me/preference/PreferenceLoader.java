/*
 * Keeps the app's profile list in a serialized file in the files directory and maps the active
 * profile to a SharedPreferences file name and a database file name. The first public getter that
 * needs the list loads it lazily into the static mProfile. When the file is missing or unreadable
 * it falls back to a fresh one-entry list, and later getters reuse that cached object. A temporary
 * profile reported by the application object overrides the default when its display name is found
 * in the list. Helpers build package-prefixed file names, copy the default XML into a new profile
 * and order profiles by display name.
 */
package org.me.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.caltebex.guardian.Global;
import org.me.constant.Constant;
import org.me.constant.Implements;

@SuppressWarnings({ "deprecation", "unchecked" })
public class PreferenceLoader implements Constant
{
	public static final String PROFILE = "profile";
	public static final String DEFAULT = "preferences";

	public static final String FOLDER = "shared_prefs";
	public static final String EXTENDS_PROFILE = ".xml";
	public static final String EXTENDS_DATABASE = ".db";
	// Upper bound on stored profiles, default included; ProfileList sizes its map with it and
	// isLimit compares against it.
	public static final int LIMIT = 10;

	public static final String COMPATIBLE_DATABASE = "Block.db";

	// Cached result of getPreferenceDefault, built on the first call and reused afterwards.
	private static String mDefaulProfile = null;
	// Shared cache of the loaded profile list; each public entry point except
	// isSharedPreferenceLimit loads it on first use.
	private static ProfileList mProfile = null;

	public static String getDefaultDatabase(Context theContext)
	{
		if(mProfile == null)
			mProfile = getProfile(theContext);

		// The default key already carries the package prefix, so a key such as "p_preferences"
		// gives "p_preferences.db".
		String theFileName = mProfile.getDefault().concat(EXTENDS_DATABASE);

		// Move a database left under the old fixed name to the profile's name
		File asCompatibleFilePat = theContext.getDatabasePath(COMPATIBLE_DATABASE);
		if(asCompatibleFilePat.exists())
		{
			File theNewFilePath = theContext.getDatabasePath(theFileName);
			// A successful rename removes the old file, so the existence check finds nothing on
			// later calls; if the rename fails the old file stays and the rename is tried again on
			// the next call.
			boolean isRenamed = asCompatibleFilePat.renameTo(theNewFilePath);

			Log.v("Guardian", "Copy Found Database "
					.concat( Boolean.toString(isRenamed)));
		}

		return theFileName;
	}

	// Returns the key of the profile whose display name equals the temporary profile name from the
	// application object, or theBaseProfile when no temporary profile is set or no name matches.
	// It reads mProfile directly, so callers load the list before calling it.
	private static String chackTemporaryProfile(Context theContext, String theBaseProfile)
	{
		String theProfileKey = null;
		Global theGlobal = (Global) theContext.getApplicationContext();
		if(theGlobal.isTeporaryProfile())
		{
			String theProfilePrefName = theGlobal.getTempraryProfile();
			Log.d("Guardian", "Try To Load Temporary Profile " + theProfilePrefName);

			HashMap<String, String> theList = mProfile.getList();
			for(Map.Entry<String,String> entry: theList.entrySet())
			{
				String theKey = entry.getKey();
				String theName = entry.getValue();

				if(theName.equals(theProfilePrefName))
					theProfileKey = theKey;
			}
		}

		return theProfileKey != null?theProfileKey:theBaseProfile;
	}

	public static SharedPreferences getDefaultSharedPreferences(Context theContext)
	{
		if(mProfile == null)
			mProfile = getProfile(theContext);
		// The resolved key names the preferences XML file, opened private to the app.
		return theContext.getSharedPreferences(chackTemporaryProfile(theContext, mProfile.getDefault()),Context.MODE_PRIVATE);
	}

	public static void setDefaultSharedPreferences(PreferenceActivity theContext)
	{
		if(mProfile == null)
			mProfile = getProfile(theContext);

		PreferenceManager theManager = theContext.getPreferenceManager();
		// Points the activity's preference screens at the same profile file that
		// getDefaultSharedPreferences opens, so settings edits land in the active profile.
		theManager.setSharedPreferencesName(chackTemporaryProfile(theContext, mProfile.getDefault()));
		theManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
	}

	public static ProfileList getSharedPreferencesProfiles(Context theContext)
	{
		if(mProfile == null)
			mProfile = getProfile(theContext);
		return mProfile;
	}

	public static void setSharedPreferencesProfiles(Context theContext, ProfileList theNewProfie)
	{
		// Writes to disk first; a failed write is only logged, and the in-memory cache is still
		// replaced below.
		setProfile(theContext, theNewProfie);

		if(mProfile.equals(theNewProfie) == false)
		{
			mProfile = theNewProfie;
		}
	}

	// Reports the limit as reached while nothing has been loaded yet, so a caller gets no room to
	// add profiles before the list exists.
	public static boolean isSharedPreferenceLimit()
	{
		return mProfile == null?true:mProfile.isLimit();
	}

	private static ProfileList getProfile(Context theContext)
	{
		ProfileList theProfile = null;
		try
		{
			theProfile = loadProfile(theContext);
		}
		catch (Exception e)
		{
			Log.d("Guardian", "Can't Find Profile Load Default");
		}

		// A list without a default is treated like a missing file and replaced by a list holding
		// only the default profile.
		if(theProfile == null || theProfile.emptyDefault())
			theProfile = new ProfileList(theContext);

		Log.d("Guardian", "Using Profile ".concat(theProfile.getDefault()));

		return theProfile;
	}

	private static void setProfile(Context theContext, ProfileList theProfile)
	{
		try
		{
			saveProfile(theContext, theProfile);
		}
		catch (Exception e)
		{
			Log.d("Guardian", "Can't Save Profile", e);
		}
	}

	// Any I/O or deserialization exception, including a missing file, propagates to getProfile,
	// which logs it and falls back to a fresh list.
	private static ProfileList loadProfile(Context theContext) throws Exception
	{
		ProfileList theProfile = null;
		ObjectInputStream theInput = null;
		FileInputStream theFile = null;
		try
		{
			theFile = new FileInputStream(getProfileFile(theContext));
			theInput = new ObjectInputStream(theFile);
			theProfile = (ProfileList) theInput.readObject();
		}
		finally
		{
			// Closing the object stream also closes the file stream under it; the file stream is
			// closed directly only when the object stream was never built.
			if(theInput != null)
				theInput.close();
			else if(theFile != null)
				theFile.close();
		}
		return theProfile;
	}

	private static void saveProfile(Context theContext, ProfileList theProfile) throws Exception
	{
		File theProfileFile = getProfileFile(theContext);
		ObjectOutputStream theOutput = null;
		try
		{
			// Passing false truncates the file, so each save replaces the whole previous list.
			theOutput = new ObjectOutputStream(new FileOutputStream(theProfileFile, false));
			theOutput.writeObject(theProfile);
		}
		finally
		{
			if(theOutput != null)
				theOutput.close();
		}
		if(theProfileFile.exists())
		{
			// The second argument true limits read and write access to the owner.
			theProfileFile.setReadable(true, true);
			theProfileFile.setWritable(true, true);
		}
	}

	private static File getProfileFile(Context theContext)
	{
		return new File(theContext.getFilesDir(), PROFILE);
	}

	// Builds a preferences name by prefixing the package, e.g. package "p" and name "abc" give
	// "p_abc".
	public static String getPreference(Context theContext, String theName)
	{
		return String.format("%s_%s", theContext.getPackageName(), theName);
	}

	public static String getPreferenceDefault(Context theContext)
	{
		if(mDefaulProfile == null)
			mDefaulProfile = String.format("%s_%s", theContext.getPackageName(), DEFAULT);
		return mDefaulProfile;
	}

	public static File getPreferencesFolder(Context theContext)
	{
		// Shared preference XML files live in the shared_prefs folder under the app's data
		// directory, which is where createSharedPreferenceFile looks for them.
		return new File(theContext.getApplicationInfo().dataDir, FOLDER);
	}

	public static File createSharedPreferenceFile(File theFolder, String theProfile)
	{
		return new File(theFolder,
				theProfile.concat(EXTENDS_PROFILE));
	}

	public static File createSharedDatabaeFile(Context theContext, String theProfile)
	{
		return theContext.getDatabasePath(
				theProfile.concat(EXTENDS_DATABASE));
	}

	// Copies the default profile's XML to a file named after theNewProfile so a new profile starts
	// with the current settings. Returns false when the default file doesn't exist yet or any step
	// throws; the exception is only logged.
	public static boolean copyDefaultPreferenceFile(Context theContext, String theNewProfile)
	{
		boolean isCopy = false;
		try
		{
			File theFolder = getPreferencesFolder(theContext);
			File theSource = createSharedPreferenceFile(theFolder, getPreferenceDefault(theContext));
			File theDestination = createSharedPreferenceFile(theFolder, theNewProfile);

			if(theSource.exists())
			{
				FileInputStream theInput = new FileInputStream(theSource);
				FileOutputStream theOutput = new FileOutputStream(theDestination, false);

				try
				{
					Implements.copyStream(theInput, theOutput);
				}
				finally
				{
					Implements.closeStream(theInput);
					Implements.closeStream(theOutput);
				}

				if(theDestination.exists())
				{
					theDestination.setReadable(true, true);
					theDestination.setWritable(true, true);
					isCopy = true;
				}
			}
		}
		catch(Exception e)
		{
			Log.d("Guardian", "Can't Copy Default Profile", e);
		}
		return isCopy;
	}

	// Returns a new insertion-ordered map with the entries sorted by value in natural,
	// case-sensitive String order; the input map is not changed. The values act as sort keys in a
	// TreeSet, so two keys sharing one value yield a single entry.
	public static HashMap<String, String> sortHashMap(HashMap<String, String> theInput)
	{
		Map<String, String> theMapForSort = new HashMap<String, String>();
		for(Iterator<String> theIterator = theInput.keySet().iterator(); theIterator.hasNext();)
		{
			String theKey = theIterator.next();
			theMapForSort.put(theKey, theInput.get(theKey));
		}
		List<String> theMapKeys = new ArrayList<String>(theMapForSort.keySet());
		List<String> theMapValue = new ArrayList<String>(theMapForSort.values());

		HashMap<String, String> theSortedMap = new LinkedHashMap<String, String>();
		TreeSet<String> theSortedSet = new TreeSet<String>(theMapValue);

		Object[] theSortedArray = theSortedSet.toArray();
		int theSize = theSortedArray.length;

		for(int i = 0; i < theSize; i++)
			theSortedMap.put(theMapKeys.get(theMapValue.indexOf(theSortedArray[i])), (String) theSortedArray[i]);

		return theSortedMap;
	}
}
