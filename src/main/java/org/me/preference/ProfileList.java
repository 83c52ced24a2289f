/*
 * Serializable list of profiles that maps each preference file key to its display name and
 * remembers which key is the default. It starts with one entry, the package default. addProfile,
 * remProfile and editProfile change the map while keeping the entry count at or below LIMIT and no
 * display name repeated. PreferenceLoader saves and loads instances whole with Java serialization.
 */
package org.me.preference;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import org.caltebex.guardian.R;
import org.me.encryption.HashUtilities;

public final class ProfileList implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String mDefault;
	/**
	 * The key is the preferences file name; the value is the display name.
	 */
	private final HashMap<String, String> mList;

	public ProfileList(Context theContext)
	{
		mList = new HashMap<String, String>(PreferenceLoader.LIMIT);
		mList.put(
				PreferenceLoader.getPreferenceDefault(theContext),
				theContext.getString(R.string.profile_default));
		mDefault = PreferenceLoader.getPreferenceDefault(theContext);
	}

	public String getDefault()
	{
		return mDefault;
	}

	public boolean emptyDefault()
	{
		return mDefault == null;
	}

	public void setDefault(String theNewDefaultProfle)
	{
		mDefault = theNewDefaultProfle;
	}

	/**
	 * Returns a new map sorted by display name; changes to it do not reach this list.
	 */
	public HashMap<String, String> getList()
	{
		return PreferenceLoader.sortHashMap(mList);
	}

	public boolean isLimit()
	{
		return mList.size() >= PreferenceLoader.LIMIT;
	}

	public boolean addProfile(Context theContext, String theNewProfile, boolean isCopy)
	{
		boolean isAdded = false;
		String theProfileKey;
		try
		{
			// The key is the package prefix plus the MD5 of the name; if hashing throws, the raw
			// name is used instead.
			theProfileKey = PreferenceLoader.getPreference(theContext, HashUtilities.getMd5(theNewProfile));
		}
		catch (Exception e)
		{
			theProfileKey = PreferenceLoader.getPreference(theContext, theNewProfile);
		}

		File theFolder = PreferenceLoader.getPreferencesFolder(theContext);
		// Refuses a name already shown, a key already stored, a leftover XML file with that key,
		// or a full list.
		if(mList.containsValue(theNewProfile) == false && mList.containsKey(theProfileKey) == false 
				&& PreferenceLoader.createSharedPreferenceFile(theFolder, theProfileKey).exists() == false && !isLimit())
		{
			mList.put(theProfileKey, theNewProfile);
			if(isCopy)
				PreferenceLoader.copyDefaultPreferenceFile(theContext, theProfileKey);
			isAdded = true;
		}
		return isAdded;
	}

	public void remProfile(Context theContext, String theProfile)
	{
		String theProfileDefault = PreferenceLoader.getPreferenceDefault(theContext);
		// The default profile is never removed; any other key has its XML and database files
		// deleted before it leaves the map.
		if(theProfile.equals(theProfileDefault) == false)
		{
			File theFolder = PreferenceLoader.getPreferencesFolder(theContext);
			File theProFileFile = PreferenceLoader.createSharedPreferenceFile(theFolder, theProfile);
			if(theProFileFile.exists())
				theProFileFile.delete();
			File theDatabaseFile = PreferenceLoader.createSharedDatabaeFile(theContext, theProfile);
			if(theDatabaseFile.exists())
				theDatabaseFile.delete();
			mList.remove(theProfile);
		}
	}

	public boolean editProfile(Context theContext, String theProfile, String theName)
	{
		boolean isEdited = false;
		// Only the display name changes; the key, and so the files on disk, stay the same. A name
		// already used by any profile, this one included, is rejected.
		if(mList.containsValue(theName) == false)
		{
			if(mList.containsKey(theProfile))
			{
				mList.put(theProfile, theName);
				isEdited = true;
			}
		}
		return isEdited;
	}

	@Override
	public String toString()
	{
		return "ProfileList{" + "Default=" + mDefault + ", List=" + mList + '}';
	}

	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 37 * hash + (this.mDefault != null ? this.mDefault.hashCode() : 0);
		hash = 37 * hash + (this.mList != null ? this.mList.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || getClass() != obj.getClass()) 
			return false;
		final ProfileList other = (ProfileList) obj;

		if(mDefault == null ? other.mDefault != null : !mDefault.equals(other.mDefault))
			return false;
		if(mList != other.mList && (mList == null || !mList.equals(other.mList)))
			return false;	

		return true;
	}
}
