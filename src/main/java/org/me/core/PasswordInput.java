/*
 * Holds typed password text and tells an optional listener about each edit, passing the whole new
 * text plus CHANGE_ADD or CHANGE_REM.
 */
package org.me.core;

public class PasswordInput
{
	
	public static final int CHANGE_ADD = 1;
	public static final int CHANGE_REM = 2;
	
	private final StringBuilder mInput = new StringBuilder();
	
	private PasswordInputChange mCallback = null;
	
	
	public PasswordInput(PasswordInputChange callback)
	{
		super();
		mCallback = callback;
	}
	
	
	public void append(String append)
	{
		mInput.append(append);
		if (mCallback != null) {
			mCallback.onContentChange(mInput.toString(), CHANGE_ADD);
		}
	}
	
	public void deleteCharAt(int index)
	{
		// An index out of range throws here, before the listener hears of it.
		mInput.deleteCharAt(index);
		if (mCallback != null) {
			mCallback.onContentChange(mInput.toString(), CHANGE_REM);
		}
	}
	
	public void deleteAll()
	{
		delete(0, mInput.length(), true);
	}
	
	/**
	 * With notify false the text is cleared without a callback, so the listener still holds the
	 * old content.
	 */
	public void deleteAll(boolean notify)
	{
		delete(0, mInput.length(), notify);
	}
	
	private void delete(int start, int end, boolean notify)
	{
		mInput.delete(start, end);
		if (notify && mCallback != null) {
			mCallback.onContentChange(mInput.toString(), CHANGE_REM);
		}
	}
	
	
	public int length()
	{
		return mInput.length();
	}
	
	@Override
	public String toString() {
		return mInput.toString();
	}
	
	
	public interface PasswordInputChange
	{
		public void onContentChange(String content, int changeType);
	}
	
	
}
