package com.lanteza.wms.stream;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/** A named group of stream names (a SMIL file and the streams it lists). */
public class MediaStreamMapGroup
{
	/**
	 * Shared by all groups, so each group in the process gets its own id, counting from 1.
	 */
	private static AtomicInteger nextId = new AtomicInteger(1);

	private int id = nextId.getAndIncrement();
	private String name = null;
	/**
	 * A sorted set without duplicates, which keeps toHashString the same whatever order names were
	 * added in.
	 */
	private Set<String> names = new TreeSet<String>();

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Set<String> getNames()
	{
		// Returns the group's own set, not a copy.
		return names;
	}

	public void addAll(List<String> streamNames)
	{
		names.addAll(streamNames);
	}

	public void addNamesToSet(Set<String> set)
	{
		set.addAll(names);
	}

	/** Equal for two groups with the same name and the same stream names, whatever their order. */
	public String toHashString()
	{
		StringBuffer ret = new StringBuffer();
		// A null name is appended as "null".
		ret.append(name);
		for(String streamName : names)
		{
			ret.append("|");
			ret.append(streamName);
		}
		return ret.toString();
	}
}
