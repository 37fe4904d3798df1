package com.lanteza.wms.sharedobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.client.IClient;

// The named shared objects of an application instance and the clients of each. Persistent
// ones are kept under the storage dir.
public class SharedObjects implements ISharedObjects
{
	/**
	 * Set only at construction.
	 */
	private boolean persistent = false;
	private String storageDir = null;
	/**
	 * Shared object name to its clients. It is guarded by this object's lock, while listeners is
	 * guarded by its own list lock.
	 */
	private Map<String, List<IClient>> sharedObjectClients = new HashMap<String, List<IClient>>();
	private List<ISharedObjectNotify> listeners = new ArrayList<ISharedObjectNotify>();

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	// Persistent shared objects are not read from the storage dir (their format is the RTMP
	// shared object one).
	public void load()
	{
	}

	/**
	 * A client that is in no list, or a null client, changes nothing.
	 */
	public synchronized void removeClient(IClient client)
	{
		for (List<IClient> clients : sharedObjectClients.values())
			clients.remove(client);
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
}
