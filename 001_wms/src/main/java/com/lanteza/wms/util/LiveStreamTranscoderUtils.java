/*
 * Registers live stream transcoder definitions with the vhost; the item type is nested in
 * LiveStreamTranscoderList. The config is read through StreamUtils, which logs the error and
 * yields no elements when parsing fails.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import org.w3c.dom.Element;

public class LiveStreamTranscoderUtils
{
	/**
	 * Reads each /Root/LiveStreamTranscoders/LiveStreamTranscoder (Name, BaseClass, Properties/Property)
	 * into the vhost's transcoder list. Entries without Name or BaseClass are skipped.
	 */
	public static void loadConfigFile(IVHost vhost, String transcodersConfig)
	{
		WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).debug("Loading LiveStreamTranscoders.xml: " + transcodersConfig);
		for(Element elem : StreamUtils.loadConfigElements(transcodersConfig, "/Root/LiveStreamTranscoders/LiveStreamTranscoder"))
		{
			String name = StreamUtils.getChildValue(elem, "Name");
			String baseClass = StreamUtils.getChildValue(elem, "BaseClass");
			// getChildValue returns null for blank text, so a Name or BaseClass of only spaces
			// also skips the entry, with a warning naming the file.
			if (name == null || baseClass == null)
			{
				WMSLoggerFactory.getLogger(LiveStreamTranscoderUtils.class).warn("LiveStreamTranscoderUtils.loadConfigFile: LiveStreamTranscoder needs Name and BaseClass: " + transcodersConfig);
				continue;
			}
			LiveStreamTranscoderList.LiveStreamTranscoderItem item = new LiveStreamTranscoderList.LiveStreamTranscoderItem(name, baseClass);
			// Properties go into the item before it is registered.
			XMLUtils.loadConfigProperies(elem, "Properties/Property", item.getProperties());
			vhost.getLiveStreamTranscoderList().addLiveStreamTranscoderDef(item);
		}
	}
}
