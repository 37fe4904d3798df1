package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.Lock;

// A read/write lock pair: many readers or one writer.
public interface WMSReadWriteLock
{
	public Lock readLock();

	public Lock writeLock();
}
