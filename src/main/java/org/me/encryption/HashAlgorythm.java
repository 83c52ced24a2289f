package org.me.encryption;

/**
 * Digest algorithms for HashUtilities; value() is the name MessageDigest.getInstance takes.
 */
public enum HashAlgorythm {
	MD5_ALGORITHM("MD5"),
	SAH_ALGORITHM("SHA-1");

	private final String mValue;

	private HashAlgorythm(String value) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
