package org.me.core;

import java.util.concurrent.Executor;

/**
 * Task base for long loops such as Interval. Each execute starts a thread of its own, so a loop
 * that lasts as long as the service never holds a pool that other tasks wait on.
 */
public abstract class MonitorThread<Params, Progress, Result> extends MultiThreded<Params, Progress, Result> {

	private static final Executor EXECUTOR = new Executor() {
		@Override
		public void execute(Runnable runnable) {
			final Thread thread = new Thread(runnable, "MonitorThread");
			thread.setDaemon(true);
			thread.start();
		}
	};

	@Override
	protected Executor getExecutor() {
		return EXECUTOR;
	}
}
