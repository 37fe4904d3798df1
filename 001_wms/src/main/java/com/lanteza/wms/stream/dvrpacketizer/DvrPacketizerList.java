/*
 * Registry of DVR packetizer definitions keyed by name, with every add and lookup synchronized on
 * the list itself.
 */
package com.lanteza.wms.stream.dvrpacketizer;

import java.util.HashMap;
import java.util.Map;

/**
 * The DvrPacketizer definitions of a vhost, by name.
 */
public class DvrPacketizerList
{
	private Map<String, DvrPacketizerItem> dvrPacketizerDefs = new HashMap<String, DvrPacketizerItem>();

	public synchronized void addDvrPacketizerDef(DvrPacketizerItem dvrPacketizerItem)
	{
		// Adding a second definition with the same name replaces the first one.
		dvrPacketizerDefs.put(dvrPacketizerItem.getName(), dvrPacketizerItem);
	}

	public synchronized DvrPacketizerItem getDvrPacketizerDef(String name)
	{
		return dvrPacketizerDefs.get(name);
	}

	public synchronized boolean containsDvrPacketizerDef(String name)
	{
		return dvrPacketizerDefs.containsKey(name);
	}
}
