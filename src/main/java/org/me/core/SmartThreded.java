package org.me.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task base for the many small lookups of list rows (icons, labels). They share a bounded pool of
 * their own: a few threads and a queue of 128. When both are full, execute throws
 * RejectedExecutionException, which the adapters catch.
 */
public abstract class SmartThreded<Params, Progress, Result> extends MultiThreded<Params, Progress, Result> {

	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final BlockingQueue<Runnable> QUEUE = new LinkedBlockingQueue<Runnable>(128);
	private static final ThreadPoolExecutor EXECUTOR;

	static {
		EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, Math.max(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE),
				30, TimeUnit.SECONDS, QUEUE, new ThreadFactory() {
					private final AtomicInteger mCount = new AtomicInteger(1);

					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable, "SmartThreded #" + mCount.getAndIncrement());
						thread.setDaemon(true);
						return thread;
					}
				});
		EXECUTOR.allowCoreThreadTimeOut(true);
	}

	@Override
	protected Executor getExecutor() {
		return EXECUTOR;
	}
}
