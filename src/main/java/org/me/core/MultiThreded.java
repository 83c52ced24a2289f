package org.me.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task base for short jobs such as Monitor's list load. Runs on a cached pool of its own, which
 * grows a thread whenever all are busy, so no task waits behind another. onPreExecute runs on the
 * calling thread, doInBackground on the pool, onPostExecute on the main thread. SmartThreded and
 * MonitorThread run the same way on executors of their own (getExecutor).
 */
public abstract class MultiThreded<Params, Progress, Result> {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "MultiThreded #" + mCount.getAndIncrement());
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStarted = false;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected Executor getExecutor() {
		return EXECUTOR;
	}

	/**
	 * A task runs once; a second execute throws IllegalStateException.
	 */
	public final MultiThreded<Params, Progress, Result> execute(final Params... params) {
		synchronized (this) {
			if (mStarted) throw new IllegalStateException("Task Already Executed");
			mStarted = true;
		}
		onPreExecute();
		getExecutor().execute(new Runnable() {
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
		});
		return this;
	}
}
