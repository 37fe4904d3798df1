/*
 * Runs tasks on a fixed number of daemon worker threads named after the pool. init must come
 * before execute, since the executor exists only from init until terminate, which stops it and
 * drops it.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

// A fixed-size pool of VHostWorkerThreads (the vhost's or, with a null vhost, the server's).
public class ThreadPool
{
	private String name = null;
	private ExecutorService executor = null;

	/**
	 * The vhost argument is not kept; only the name is used, for the thread names.
	 */
	public ThreadPool(IVHost vhost, String name)
	{
		this.name = name;
	}

	public synchronized void init(int poolSize)
	{
		executor = Executors.newFixedThreadPool(poolSize, new WorkerThreadFactory());
	}

	public void execute(Runnable runnable)
	{
		executor.execute(runnable);
	}

	public synchronized void terminate()
	{
		// shutdownNow interrupts running tasks and discards queued ones.
		if (executor != null)
			executor.shutdownNow();
		executor = null;
	}

	class WorkerThreadFactory implements ThreadFactory
	{
		private int threadCount = 0;

		public synchronized Thread newThread(Runnable runnable)
		{
			// Counting starts at 1, so a pool named "p" makes threads "p.1", "p.2" and so on.
			threadCount++;
			Thread thread = new VHostWorkerThread(runnable, name+"."+threadCount);
			// Daemon threads do not keep the JVM alive on their own.
			thread.setDaemon(true);
			return thread;
		}
	}
}
