/*
 * Runs vhost.doWatchdog on its own thread once per period. halt clears the flag and interrupts the
 * sleep, so the thread ends without waiting out the period.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

// Calls vhost.doWatchdog() every period milliseconds until halted.
public class VHostWatchdog extends Thread
{
	private VHost vhost = null;
	private int period = 500;
	private volatile boolean running = true;

	public VHostWatchdog(VHost vhost, int period)
	{
		this.vhost = vhost;
		this.period = period;
	}

	public void run()
	{
		while (running)
		{
			try
			{
				Thread.sleep(period);
				// Rechecked after the sleep, so a halt that lands during the sleep stops the next
				// pass.
				if (running)
					vhost.doWatchdog();
			}
			catch(InterruptedException e)
			{
			}
			catch(Exception e)
			{
				// Any other exception is logged and the loop goes on, so one failing pass does not
				// end the watchdog.
				WMSLoggerFactory.getLogger(VHostWatchdog.class).error("VHostWatchdog.run: "+e.toString());
			}
		}
	}

	public void halt()
	{
		running = false;
		interrupt();
	}
}
