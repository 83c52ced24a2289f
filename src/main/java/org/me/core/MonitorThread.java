package org.me.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Task base for long loops such as Interval. Each execute starts a thread of its own, so a loop
 * that lasts as long as the service never holds a pool that other tasks wait on. onPreExecute
 * runs on the calling thread, doInBackground on the new thread, onPostExecute on the main thread.
 */
public abstract class MonitorThread<Params, Progress, Result> {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStarted = false;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	/**
	 * A task runs once; a second execute throws IllegalStateException.
	 */
	public final MonitorThread<Params, Progress, Result> execute(final Params... params) {
		synchronized (this) {
			if (mStarted) throw new IllegalStateException("Task Already Executed");
			mStarted = true;
		}
		onPreExecute();
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		}, "MonitorThread");
		thread.setDaemon(true);
		thread.start();
		return this;
	}
}
