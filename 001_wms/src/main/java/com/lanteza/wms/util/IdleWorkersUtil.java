/*
 * Runs a pool of daemon threads; each calls onIdle on its own listeners, then sleeps out the rest
 * of the poll period. start reads workerCount once, and the setters should be called before it.
 * Listeners added before start are dropped, because no worker exists yet to take them. halt stops
 * and discards every worker along with its listeners, and a later start builds a fresh, empty set.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;

// A set of worker threads that call their listeners' onIdle every pollFreq ms (at least minimumWaitTime ms apart).
// Each listener is served by one worker: the one with the fewest listeners when it is added (after start).
public class IdleWorkersUtil
{
	private int workerCount = 4;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorker> workers = new ArrayList<IdleWorker>();

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void start()
	{
		// A workerCount of zero or less still yields one worker.
		for(int i=0;i<Math.max(1, workerCount);i++)
		{
			IdleWorker worker = new IdleWorker();
			worker.setName("IdleWorker."+i);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
		}
	}

	public synchronized void halt()
	{
		for(int i=0;i<workers.size();i++)
			workers.get(i).halt();
		workers.clear();
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		IdleWorker target = null;
		for(int i=0;i<workers.size();i++)
		{
			IdleWorker worker = workers.get(i);
			// Strict less-than keeps the earliest worker on a tie: counts 2,1,1,3 pick the second
			// worker.
			if (target == null || worker.getListenerCount() < target.getListenerCount())
				target = worker;
		}
		if (target != null)
			target.addListener(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		for(int i=0;i<workers.size();i++)
			workers.get(i).removeListener(listener);
	}

	class IdleWorker extends Thread
	{
		private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
		private volatile boolean running = true;

		synchronized int getListenerCount()
		{
			return listeners.size();
		}

		synchronized void addListener(IIdleWorkerNotify listener)
		{
			listeners.add(listener);
		}

		synchronized void removeListener(IIdleWorkerNotify listener)
		{
			listeners.remove(listener);
		}

		void halt()
		{
			running = false;
			// The interrupt cuts the current sleep short, so the loop sees running false without
			// waiting out the period.
			interrupt();
		}

		public void run()
		{
			while (running)
			{
				long now = System.currentTimeMillis();
				List<IIdleWorkerNotify> current;
				synchronized(this)
				{
					// Copying under the lock lets listeners be added or removed, even from inside
					// onIdle, without disturbing this pass.
					current = new ArrayList<IIdleWorkerNotify>(listeners);
				}
				for(int i=0;i<current.size();i++)
				{
					try
					{
						current.get(i).onIdle(now);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkersUtil.class).error("IdleWorkersUtil.run: "+e.toString());
					}
				}
				// With pollFreq 100, a pass taking 30 ms sleeps 70 ms, and one taking 98 ms sleeps
				// the 5 ms minimum.
				long wait = Math.max(minimumWaitTime, pollFreq-(System.currentTimeMillis()-now));
				try
				{
					Thread.sleep(wait);
				}
				catch(InterruptedException e)
				{
				}
			}
		}
	}
}
