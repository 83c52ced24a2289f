/*
 * Backs up and restores blocked-package rows as plain text, one "package,active" line per row.
 * saveApplications writes every row of the BlockDatabase table in id order. restoreApplications
 * reads such lines back, keeps only well-formed ones and passes them to BlockDatabase.addPackage.
 * Both methods close their stream when done.
 */
package org.me.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.database.BlockDatabase;
import org.me.filters.Input;

public class AppsMover  implements Constant{
	/**
	 * A dotted identifier: each segment starts with a letter, _ or $, followed by letters, digits,
	 * _ or $. "com.app2" and "app" match; "2com.app" and "com..app" do not.
	 */
	private static final String PATTERN = "([\\p{L}_$][\\p{L}\\p{N}_$]*\\.)*[\\p{L}_$][\\p{L}\\p{N}_$]*";
	private static final String ENDING = System.getProperty("line.separator");
	public static int restoreApplications(InputStream inputStream, BlockDatabase blockDatabase, AsyncTask<?, ?, ?> restoreTask)throws OutOfMemoryError, Exception{
		int restored = 0;
		BufferedReader read = null;
		Matcher match;
		Pattern packagePattern = Pattern.compile(PATTERN);
		try {
			read = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			do {
				// Cancellation is checked once per line, so a cancelled task stops before reading
				// the next line and returns the count so far.
				if (restoreTask.isCancelled()) break;
				line = read.readLine();
				if (line != null && !line.isEmpty()) {
					try {
						String[] fields = line.split(",");
						if(fields.length == 2){
							String name = Input.asciiFlter(fields[0].trim());
							if (!name.isEmpty()) {
								match = packagePattern.matcher(name);
								if(match.matches()){
									String active = fields[1].trim();
									if(active.equals(INACTIVE) || active.equals("1")){
										// The count grows only when addPackage returns true. A
										// line like "com.example.app, 1" counts once its fields
										// are trimmed, while "a,b,c" (three fields) or an active
										// value of "2" is skipped silently.
										if(blockDatabase.addPackage(name, active)) restored++;
									}
								}
							}
						}
					} catch (Exception e) {
						// A failing line is logged and skipped, and the rest of the stream is
						// still read.
						Log.d(Constant.LOG, "Can't Restore One Number ", e);
					}
				}
			} while (line != null);
		} finally {
			if (read != null) {
				read.close();
			}
		}
		return restored;
	}
	public static int saveApplications(OutputStream outputStream, SQLiteDatabase blockDatabase)throws Exception{
		int saved = 0;
		Cursor data = null;
		BufferedWriter writer = null;
		try {		
			writer  = new BufferedWriter(new OutputStreamWriter(outputStream));
			data = blockDatabase.query(BlockDatabase.getTableName(), 
					new String[]{
				"package", 
				"active"
			}, null, null, null, null, 
			"id ASC"
			);
			if(Implements.isValid(data)){
				try{
					if(data.moveToFirst()){
						do {
							String name = data.getString(data.getColumnIndex("package"));
							String active = data.getString(data.getColumnIndex("active"));
							
							writer.append(String.format("%s,%s", name,active));
							writer.append(ENDING);
							saved++;
						} while (data.moveToNext());
					}
				} finally {
					data.close();
				}
			}			
		}finally{
			if(writer != null){
				writer.close();
			}
		}
		return saved;
	} 
}
