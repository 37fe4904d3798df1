/*
 * Keeps store definitions keyed by name, with every access synchronized on the list.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DvrStore definitions of a vhost, by name.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public synchronized void addDvrStoreDef(DvrStoreItem dvrStoreItem)
	{
		// Adding a definition whose name is already present replaces the earlier one.
		dvrStoreDefs.put(dvrStoreItem.getName(), dvrStoreItem);
	}

	public synchronized DvrStoreItem getDvrStoreDef(String name)
	{
		return dvrStoreDefs.get(name);
	}

	public synchronized boolean containsDvrStoreDef(String name)
	{
		return dvrStoreDefs.containsKey(name);
	}
}
