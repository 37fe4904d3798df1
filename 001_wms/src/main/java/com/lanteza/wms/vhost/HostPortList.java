package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// The vhost's HostPorts in VHost.xml order. Entries may be null (VHostUtils.loadHostPortList adds them as-is).
public class HostPortList implements Iterable<HostPort>
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized Iterator<HostPort> iterator()
	{
		// Iterates a snapshot, so adds during iteration neither fail nor show up in it.
		return new ArrayList<HostPort>(hostPorts).iterator();
	}
}
