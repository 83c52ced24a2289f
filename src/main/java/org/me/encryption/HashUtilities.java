package org.me.encryption;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 Class is used for get hash value     
 * </p>
 */
public class HashUtilities 
{	
	/**
	 * Default encoding
	 */
	public static final String DEFAULT_ENCODING = Charset.defaultCharset().name(); 
			
	/**
	 * Get MD5 hash for string
	 * 
	 * @param text executable string
	 * 
	 * @return text hash if corresponding algorithm was found
	 * 
	 * @throws NoSuchAlgorithmException algorithm not found
	 * 
	 * @throws UnsupportedEncodingException encoding not supported
	 */
	public static String getMd5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return getMd5(text.getBytes(DEFAULT_ENCODING));
	}
	
	/**
	 * Get MD5 hash for byte array
	 * 
	 * @param array byte array
	 * 
	 * @return array hash if corresponding algorithm was found
	 * 
	 * @throws NoSuchAlgorithmException algorithm not found
	 * 
	 * @throws UnsupportedEncodingException encoding not supported
	 */
	public static String getMd5(byte[] array) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return new BigInteger(1, getHash(array, HashAlgorythm.MD5_ALGORITHM)).toString(16);
	}
	
	/**
	 * Get SHA hash for string
	 * 
	 * @param text executable string
	 * 
	 * @return text hash if corresponding algorithm was found
	 * 
	 * @throws NoSuchAlgorithmException algorithm not found
	 * 
	 * @throws UnsupportedEncodingException encoding not supported
	 */
	public static String getSah(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return getSah(text.getBytes());
	}
	
	/**
	 * Get SHA hash for byte array
	 * 
	 * @param array byte array
	 * 
	 * @return array hash if corresponding algorithm was found
	 * 
	 * @throws NoSuchAlgorithmException algorithm not found
	 * 
	 * @throws UnsupportedEncodingException encoding not supported
	 */
	public static String getSah(byte[] array) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return new BigInteger(1, getHash(array, HashAlgorythm.SAH_ALGORITHM)).toString(16);		
	}
	
	/**
	 * Get SHA hash for string
	 * 
	 * @param dest array where hash should be copied
	 * 
	 * @param text string for hash compute
	 * 
	 * @return hash array if corresponding algorithm was found           
	 * 
	 * @throws NoSuchAlgorithmException algorithm not found
	 * 
	 * @throws UnsupportedEncodingException encoding not supported
	 */
	public static byte[] getSahByteArray(byte[] dest, String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return getSahByteArray(dest, text.getBytes());
	}
	
	/**
	 * Get SHA hash for byte array
	 * 
	 * @param dest array where hash should be copied
	 * 
	 * @param input byte array for hash compute
	 * 
	 * @return hash array if corresponding algorithm was found
	 * 
	 * @throws NoSuchAlgorithmException algorithm not found
	 * 
	 * @throws UnsupportedEncodingException encoding not supported
	 */
	public static byte[] getSahByteArray(byte[] dest, byte[] input) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte[] array = getHash(input, HashAlgorythm.SAH_ALGORITHM);
	
		if (dest != null)
		{
			System.arraycopy(array, 0, dest, 0, array.length);
			array = null;
		}
		
		return array;
	}
       	
	/**
	 * Get hash for string
	 * 
	 * @param text executable string
	 * 
	 * @param algorithm hash algorithm
	 * 
	 * @return array hash 
	 * 
	 * @throws NoSuchAlgorithmException algorithm not found
	 * 
	 * @throws UnsupportedEncodingException encoding not supported
	 */
	public static byte[] getHash(String text, HashAlgorythm algorithm) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return getHash(text.getBytes(DEFAULT_ENCODING), algorithm);
	}
	
	/**
	 * Get hash for byte array
	 * 
	 * @param array executable array
	 * 
	 * @param algorithm hash algorithm
	 * 
	 * @return array hash 
	 * 
	 * @throws NoSuchAlgorithmException algorithm not found
	 * 
	 * @throws UnsupportedEncodingException encoding not supported
	 */	
	public static byte[] getHash(byte[] array, HashAlgorythm algorithm) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest digest = MessageDigest.getInstance(algorithm.value());
		return digest.digest(array);		
	}
}
