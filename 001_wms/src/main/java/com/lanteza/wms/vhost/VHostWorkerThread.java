package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Map;

// A pool thread of a vhost. It carries the per-thread context (client, application ...) that the task
// running on it sets; clear() drops it so the next task starts clean.
public class VHostWorkerThread extends Thread
{
	private Map<String, Object> threadContext = new HashMap<String, Object>();

	public VHostWorkerThread(Runnable runnable, String name)
	{
		super(runnable, name);
	}

	public Map<String, Object> getThreadContext()
	{
		return threadContext;
	}

	public void clear()
	{
		// Keeps the same map object; a map got earlier from getThreadContext is emptied too.
		threadContext.clear();
	}
}
