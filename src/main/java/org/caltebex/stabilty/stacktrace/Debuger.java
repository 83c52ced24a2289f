/*
 * Appends the stack trace of a throwable to a dump file named after the app package in the
 * external storage root. Any failure while opening or writing is logged, not thrown.
 */
package org.caltebex.stabilty.stacktrace;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Debuger implements ExceptionConstant {
	public static void saveException(Context context, Throwable ex) {

		PrintWriter stackTrace = null;
		try {
			// The true argument opens the file in append mode, so traces from repeated crashes
			// accumulate in one file.
			stackTrace = new PrintWriter(
					new FileWriter(
							new File(
									Environment.getExternalStorageDirectory(),
									context.getPackageName() + ".stacktrace.dump"),
							true));
			ex.printStackTrace(stackTrace);
			stackTrace.close();
		} catch (Exception e) {
			Log.e("Exception", "Fail To Save Exception " + e.getLocalizedMessage());
		} finally {
			if (stackTrace != null) {
				try {
					stackTrace.close();
				} catch (Exception e) {
					Log.e("Exception", "Exception ", e);
				}
			}
		}
	}
}
