/*
 * Value object for one installed app: its package name, label, icon and a use counter that only
 * grows. Identity rests on the package name alone, so hashCode and equals(Object) agree with each
 * other.
 */
package org.me.data;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class AplicationHolder
{

	private final String mPackage;
	private final String mLabel;
	private final BitmapDrawable mIcon;
	private int mUsed = 0;

	public AplicationHolder(String packName, String appName, Drawable appIcon)
	{
		mPackage = packName;
		mLabel = appName;
		// The icon must be a BitmapDrawable or null; any other Drawable type throws
		// ClassCastException here.
		mIcon = (BitmapDrawable) appIcon;
	}

	public String getPackage()
	{
		return mPackage;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public BitmapDrawable getIcon()
	{
		return mIcon;
	}

	public int getUsed()
	{
		return mUsed;
	}

	public void addUsed()
	{
		mUsed++;
	}

	@Override
	public String toString()
	{
		return "AplicationHolder{"
			+ "Package=" + mPackage
			+ ", Label=" + mLabel
			+ ", Icon=" + mIcon
			+ ", Used=" + mUsed
			+ "}";
	}

	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 97 * hash + (mPackage != null ? mPackage.hashCode() : 0);
		return hash;
	}

	/**
	 * This is an overload, not an override: it matches a plain package string, but collections
	 * call equals(Object), where a String argument gives false.
	 */
	public boolean equals(String target)
	{
		if (target == null) return false;

		return mPackage.equals(target);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		// From here they've both got the same run time type
		final AplicationHolder other = (AplicationHolder) obj;

		if (this.mPackage == null ? other.mPackage != null : !this.mPackage.equals(other.mPackage)) {
			return false;
		}

		return true;
	}

}
