/*
 * Holds one lazily created fixed thread pool; init creates it, terminate shuts it down.
 */
package com.lanteza.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The per-vhost thread pool for file work (FileIO/PoolSize).
public class IOScheduler
{
	private ExecutorService pool = null;

	public synchronized void init(int poolSize)
	{
		// Repeated init keeps the existing pool and its size.
		if (pool == null)
			pool = Executors.newFixedThreadPool(poolSize);
	}

	public synchronized void terminate()
	{
		if (pool != null)
			pool.shutdown();
		pool = null;
	}
}
