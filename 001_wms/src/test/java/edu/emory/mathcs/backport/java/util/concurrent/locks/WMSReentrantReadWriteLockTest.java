/*
 * Checks that the write lock's holder can re-enter it and also take the read lock. It also checks
 * that other threads cannot read until every write hold is released.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import static org.junit.Assert.*;

import org.junit.Test;

public class WMSReentrantReadWriteLockTest
{
	@Test
	public void writeHolderReentersAndTakesReadLock() throws Exception
	{
		final WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
		lock.writeLock().lock();
		lock.writeLock().lock();
		assertTrue(lock.readLock().tryLock());
		lock.readLock().unlock();
		lock.writeLock().unlock();

		// still held once: another thread cannot read
		final boolean[] got = new boolean[1];
		// A one-element array carries the result out, since the anonymous class cannot assign a
		// local.
		Thread t = new Thread()
		{
			public void run()
			{
				got[0] = lock.readLock().tryLock();
			}
		};
		t.start();
		t.join();
		// After two locks and one unlock, the write lock is still held once, so the other thread's
		// tryLock fails.
		assertFalse(got[0]);

		lock.writeLock().unlock();
		t = new Thread()
		{
			public void run()
			{
				got[0] = lock.readLock().tryLock();
			}
		};
		t.start();
		t.join();
		assertTrue(got[0]);
	}
}
