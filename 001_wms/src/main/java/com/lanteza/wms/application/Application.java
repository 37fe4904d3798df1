package com.lanteza.wms.application;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

// One application of a vhost: its instances, created on demand and unloaded when idle, and the
// connection and IO figures summed over them.
public class Application implements IApplication
{
	private String name = null;
	private IVHost vhost = null;
	/**
	 * Guarded by locking on the map itself. Other code iterates over copies taken under that lock.
	 */
	private Map<String, ApplicationInstance> appInstances = new HashMap<String, ApplicationInstance>();

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionNotifier connectionNotifier = new ConnectionNotifier();
	private ConnectionValidator connectionValidator = new ConnectionValidator();

	// IO of this application, including instances already unloaded, and the snapshots last
	// reported to each caller's total.
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Null until the first addIOPerformance call.
	 */
	private IOPerformanceCounter ioPerformanceCounterLast = null;
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	private IOPerformanceCounter[] ioPerformanceCountersLast = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];

	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;
		for (int i = 0; i < ioPerformanceCounters.length; i++)
			ioPerformanceCounters[i] = new IOPerformanceCounter();
	}

	public String getName()
	{
		return name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public String getApplicationPath()
	{
		return vhost.getHomePath() + "/applications/" + name;
	}

	public String getConfigPath()
	{
		return vhost.getHomePath() + "/conf/" + name + "/Application.xml";
	}

	// Returns the named instance, creating it when missing: config is loaded, the persistent
	// shared objects read, its connection events rolled up here, then modules are started.
	public IApplicationInstance getAppInstance(String instName)
	{
		// Every map access goes through fixName, so the keys used here, in isAppInstanceLoaded and
		// in shutdownAppInstance agree.
		String fixedName = ApplicationInstance.fixName(instName);
		synchronized(appInstances)
		{
			ApplicationInstance appInstance = appInstances.get(fixedName);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(fixedName, this);
				// Starting the remove time at creation makes the idle timeout in doWatchdog count
				// from creation if no client ever connects.
				appInstance.setClientRemoveTime(System.currentTimeMillis());
				appInstance.getConnectionCounter().addConnectionListener(connectionNotifier);
				// Put in the map and started under the lock, so a second caller for the same name
				// waits and gets this instance; init and module start run once. Meanwhile every
				// other lookup in this application waits too.
				appInstances.put(fixedName, appInstance);
				appInstance.init();
				appInstance.getModFunctions().onAppStart(appInstance);
				appInstance.notifyModuleLoadAll();
			}
			return appInstance;
		}
	}

	public boolean isAppInstanceLoaded(String instName)
	{
		synchronized(appInstances)
		{
			return appInstances.containsKey(ApplicationInstance.fixName(instName));
		}
	}

	public List<String> getAppInstanceNames()
	{
		synchronized(appInstances)
		{
			return new ArrayList<String>(appInstances.keySet());
		}
	}

	public int getInstanceCount()
	{
		synchronized(appInstances)
		{
			return appInstances.size();
		}
	}

	// The instance's IO is folded into this application's totals before it shuts down.
	public void shutdownAppInstance(String instName)
	{
		ApplicationInstance appInstance = null;
		boolean lastInstance = false;
		synchronized(appInstances)
		{
			// Removed under the lock but shut down outside it, so lookups are not blocked. A
			// getAppInstance for the same name meanwhile creates a new instance.
			appInstance = appInstances.remove(ApplicationInstance.fixName(instName));
			lastInstance = appInstances.isEmpty();
		}
		if (appInstance == null)
			return;

		try
		{
			// IO is folded in before the instance goes. Once it is out of the map, the
			// addIOPerformance loops no longer reach it.
			appInstance.addIOPerformance(ioPerformanceCounter);
			for (int i = 0; i < ioPerformanceCounters.length; i++)
				appInstance.addIOPerformance(i, ioPerformanceCounters[i]);
			appInstance.disconnectAllClients();
			appInstance.shutdown(true, lastInstance);
		}
		catch(Exception e)
		{
			// Logged and swallowed, so shutdown's loop over the remaining instances goes on.
			WMSLoggerFactory.getLogger(Application.class).error("Application.shutdownAppInstance: "+e.toString());
		}
	}

	public void shutdown(boolean force)
	{
		// Iterates over a copy of the names, because shutdownAppInstance removes entries from the
		// map.
		for (String instName : getAppInstanceNames())
			shutdownAppInstance(instName);
	}

	// Runs each instance's watchdog, then unloads instances with no clients, sessions, publishers
	// or streams once applicationTimeout has passed since the last client left and the touch
	// timeout since the last touch.
	public void doWatchdog()
	{
		// A copy, so shutdownAppInstance can remove entries during the loop and the watchdogs run
		// without the map lock.
		for (ApplicationInstance appInstance : getAppInstancesCopy())
		{
			try
			{
				appInstance.doWatchdog();

				// Read after the instance's own watchdog has run.
				long now = System.currentTimeMillis();
				boolean idle = appInstance.getClientCount() == 0 && appInstance.getRTPSessionCount() == 0 && appInstance.getHTTPStreamerSessionCount() == 0
						&& appInstance.getPublisherCount() == 0 && appInstance.getStreamCount() == 0;
				// Both timeouts must pass, strictly. With a remove time of 10000 and an
				// applicationTimeout of 60000, the first unload is at a watchdog pass after 70000.
				if (idle && now - appInstance.getClientRemoveTime() > appInstance.getApplicationTimeout()
						&& now - appInstance.getLastTouchTime() > appInstance.getApplicationInstanceTouchTimeout())
					shutdownAppInstance(appInstance.getName());
			}
			catch(Exception e)
			{
				// One failing instance does not stop the loop over the others.
				WMSLoggerFactory.getLogger(Application.class).error("Application.doWatchdog: "+e.toString());
			}
		}
	}

	public void updateIOPerformance()
	{
		for (ApplicationInstance appInstance : getAppInstancesCopy())
			appInstance.updateIOPerformance();
	}

	// Adds this application's IO since the last call to total (a delta report, like the
	// instances' own).
	public synchronized IOPerformanceCounter addIOPerformance(IOPerformanceCounter total)
	{
		// Live instances' IO is first added into this counter, then only the change since the last
		// snapshot goes to total.
		for (ApplicationInstance appInstance : getAppInstancesCopy())
			appInstance.addIOPerformance(ioPerformanceCounter);

		// Cloned, because ioPerformanceCounter keeps changing. If it read 500 at the last call and
		// 800 now, total gains 300.
		IOPerformanceCounter current = ioPerformanceCounter.clone();
		total.addDifference(current, ioPerformanceCounterLast);
		ioPerformanceCounterLast = current;
		return ioPerformanceCounter;
	}

	/**
	 * category must lie in [0, IVHost.COUNTER_TOTAL). Each category keeps its own last snapshot.
	 */
	public synchronized IOPerformanceCounter addIOPerformance(int category, IOPerformanceCounter total)
	{
		for (ApplicationInstance appInstance : getAppInstancesCopy())
			appInstance.addIOPerformance(category, ioPerformanceCounters[category]);

		IOPerformanceCounter current = ioPerformanceCounters[category].clone();
		total.addDifference(current, ioPerformanceCountersLast[category]);
		ioPerformanceCountersLast[category] = current;
		return ioPerformanceCounters[category];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	private List<ApplicationInstance> getAppInstancesCopy()
	{
		synchronized(appInstances)
		{
			return new ArrayList<ApplicationInstance>(appInstances.values());
		}
	}

	// Rolls the connection events of every instance up into this application's counter, whose
	// listeners (the vhost) are told in turn.
	class ConnectionNotifier implements IConnectionNotify
	{
		private byte[] getControl()
		{
			// A fresh copy every call, because the counters change the control bytes in place.
			byte[] control = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, control, 0, ModuleConnect.lc.length);
			return control;
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long milliseconds)
		{
			connectionCounter.incrementAccept(holder, date, milliseconds, getControl());
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long milliseconds)
		{
			connectionCounter.incrementReject(holder, reason, date, milliseconds, getControl());
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean rejected, Date date, long milliseconds)
		{
			connectionCounter.decrement(holder, rejected, date, milliseconds, getControl());
		}
	}

	// The application adds no check of its own: it hands the connection to the vhost's validator.
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] control)
		{
			// The cast requires vhost to be a VHost; any other IVHost throws ClassCastException
			// here.
			return ((VHost)vhost).getConnectionValidator().validateConnection(counter, holder, control);
		}
	}
}
