package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

// The shared objects of an application instance, transient or persistent.
public interface ISharedObjects
{
	/**
	 * Directory under which persistent shared objects are kept.
	 */
	public void setStorageDir(String storageDir);

	public void load();

	/**
	 * Removes the client from every shared object it is in.
	 */
	public void removeClient(IClient client);

	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void removeSharedObjectListener(ISharedObjectNotify listener);
}
