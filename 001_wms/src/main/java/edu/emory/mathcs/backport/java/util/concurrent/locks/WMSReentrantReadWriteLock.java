package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// Reentrant read/write lock; a thread holding the write lock may also take the read lock.
public class WMSReentrantReadWriteLock implements WMSReadWriteLock
{
	/**
	 * Non-fair. A read lock holder cannot upgrade to the write lock: it would wait for itself
	 * forever.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public Lock readLock()
	{
		return lock.readLock();
	}

	public Lock writeLock()
	{
		return lock.writeLock();
	}
}
