/*
 * Registers live stream packetizer definitions with the vhost. The config is parsed through
 * StreamUtils, so a missing or malformed file logs an error and registers nothing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import org.w3c.dom.Element;

public class LiveStreamPacketizerUtils
{
	/**
	 * Reads each /Root/LiveStreamPacketizers/LiveStreamPacketizer (Name, BaseClass, Properties/Property)
	 * into the vhost's packetizer list. Entries without Name or BaseClass are skipped.
	 */
	public static void loadConfigFile(IVHost vhost, String packetizersConfig)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).debug("Loading LiveStreamPacketizers.xml: " + packetizersConfig);
		for(Element elem : StreamUtils.loadConfigElements(packetizersConfig, "/Root/LiveStreamPacketizers/LiveStreamPacketizer"))
		{
			String name = StreamUtils.getChildValue(elem, "Name");
			String baseClass = StreamUtils.getChildValue(elem, "BaseClass");
			// Whitespace-only values are already null after getChildValue, so they are rejected
			// like absent ones, and the loop moves on to the next entry.
			if (name == null || baseClass == null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerUtils.class).warn("LiveStreamPacketizerUtils.loadConfigFile: LiveStreamPacketizer needs Name and BaseClass: " + packetizersConfig);
				continue;
			}
			LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(name, baseClass);
			// The item's properties are filled before it is handed to the list, so the list
			// receives the finished definition.
			XMLUtils.loadConfigProperies(elem, "Properties/Property", item.getProperties());
			vhost.getLiveStreamPacketizerList().addLiveStreamPacketizerDef(item);
		}
	}
}
