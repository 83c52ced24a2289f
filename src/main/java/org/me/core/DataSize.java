/*
 * Formats byte counts as short human-readable sizes, and timestamps as text using a
 * caller-supplied pattern.
 */
package org.me.core;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class DataSize {
	public static final String BYTE_SYMBOL =" B";
	public static final String K_BYTE_SYMBOL =" KB";
	public static final String M_BYTE_SYMBOL =" MB";
	public static final String G_BYTE_SYMBOL =" GB";
	public static final String EMPTY_BYTE_SYMBOL ="0 B";
	public static String formatDate(long date, String pattern){
		SimpleDateFormat formatter = new SimpleDateFormat();
		// The pattern is read in the default locale's localized pattern letters, not in the fixed
		// ASCII letters that applyPattern uses.
		formatter.applyLocalizedPattern(pattern);
		return formatter.format(Long.valueOf(date));
	}
	public static String formatSize(long size) {
		String returner;
		
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMaximumFractionDigits(1);
		// The thresholds are strict: exactly 1024 gives "1024 B", while 1536 gives "1.5 KB" (one
		// fraction digit, with locale separators).
		if(size > 1024){
			if(size > 1048576){
				if(size > 1073741824){
					returner = formatter.format(Double.valueOf(size)/1073741824)+G_BYTE_SYMBOL;
				}else {
					returner = formatter.format(Double.valueOf(size)/1048576)+M_BYTE_SYMBOL;
				}
			}else {
				returner = formatter.format(Double.valueOf(size)/1024)+K_BYTE_SYMBOL;
			}
		}else {
			returner = String.valueOf(size)+BYTE_SYMBOL;
		}
		return returner;
	}
}
