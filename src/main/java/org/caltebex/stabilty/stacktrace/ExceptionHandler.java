package org.caltebex.stabilty.stacktrace;

import android.content.Context;
import android.util.Log;

/**
 * Default uncaught exception handler: the stack trace is appended through Debuger.saveException,
 * then the exception goes on to the handler that was the default before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler, ExceptionConstant {

	private final String mTag;
	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mPrevious;

	private ExceptionHandler(String tag, Context context, Thread.UncaughtExceptionHandler previous) {
		mTag = tag;
		mContext = context;
		mPrevious = previous;
	}

	/**
	 * Installs the handler as the default one. Attaching again replaces the earlier ExceptionHandler
	 * and keeps the handler it wrapped, so handlers never chain to themselves.
	 */
	public static synchronized void atache(String tag, Context context) {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof ExceptionHandler) {
			previous = ((ExceptionHandler) previous).mPrevious;
		}
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(tag, context, previous));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(mTag, "Uncaught Exception In " + thread.getName(), ex);
		try {
			Debuger.saveException(mContext, ex);
		} finally {
			if (mPrevious != null) {
				mPrevious.uncaughtException(thread, ex);
			}
		}
	}
}
