/*
 * Turns each HTTPStreamer element of the config into an HTTPStreamerItem and appends it to the
 * vhost's HTTPStreamer list. This loader takes the concrete VHost type rather than IVHost.
 */
package com.lanteza.wms.util;

import org.w3c.dom.Element;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

/**
 * Loads conf/HTTPStreamers.xml into the vhost's HTTPStreamer list:
 * /Root/HTTPStreamers/HTTPStreamer with Name, BaseClass, ApplicationContextClass and
 * Properties/Property. A definition without Name or BaseClass is skipped.
 */
public class HTTPStreamerUtils
{
	public static void loadConfigFile(VHost vhost, String configURL)
	{
		for(Element elem : StreamUtils.loadConfigElements(configURL, "/Root/HTTPStreamers/HTTPStreamer"))
		{
			String name = StreamUtils.getChildValue(elem, "Name");
			String baseClass = StreamUtils.getChildValue(elem, "BaseClass");
			// Blank values count as missing because getChildValue maps them to null; the warning
			// names the config URL but not the entry.
			if (name == null || baseClass == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).warn("HTTPStreamerUtils.loadConfigFile: <Name> and <BaseClass> required: "+configURL);
				continue;
			}

			HTTPStreamerItem item = new HTTPStreamerItem();
			item.setName(name);
			item.setBaseClass(baseClass);
			// ApplicationContextClass is optional and stays null when absent.
			item.setApplicationContextClass(StreamUtils.getChildValue(elem, "ApplicationContextClass"));
			XMLUtils.loadConfigProperies(elem, "Properties/Property", item.getProperties());
			vhost.getHTTPStreamerList().addHTTPStreamerDef(item);
		}
	}
}
