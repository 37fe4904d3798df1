/*
 * Lets callers reach a vhost application's instances by name; in Application, getAppInstance
 * creates and starts a missing instance, while isAppInstanceLoaded only checks for one.
 */
package com.lanteza.wms.application;

import java.util.List;

import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.vhost.IVHost;

// One application of a vhost: a set of named application instances.
public interface IApplication
{
	public String getName();

	public IVHost getVHost();

	public String getApplicationPath();

	public String getConfigPath();

	public IApplicationInstance getAppInstance(String name);

	public boolean isAppInstanceLoaded(String name);

	public List<String> getAppInstanceNames();

	/**
	 * Does nothing when no instance has that name.
	 */
	public void shutdownAppInstance(String name);

	public void shutdown(boolean force);

	public ConnectionCounter getConnectionCounter();
}
