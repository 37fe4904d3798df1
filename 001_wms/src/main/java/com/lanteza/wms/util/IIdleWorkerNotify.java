package com.lanteza.wms.util;

// Called by an IdleWorkersUtil worker thread on every pass (now: System.currentTimeMillis() at the pass start).
public interface IIdleWorkerNotify
{
	/**
	 * An exception thrown here is logged, and the remaining listeners still run.
	 */
	public void onIdle(long now);
}
