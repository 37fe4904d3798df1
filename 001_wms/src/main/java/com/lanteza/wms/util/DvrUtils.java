/*
 * Fills two vhost definition lists from one DVR config: store definitions first, then packetizer
 * definitions. Each pass parses the file again through StreamUtils.loadConfigElements. Both loops
 * have the same shape: they require Name and BaseClass, take an optional Description, and copy any
 * Properties into the item before registering it.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.dvrpacketizer.DvrPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import org.w3c.dom.Element;

/**
 * Loads conf/DVR.xml into the vhost's DVR store and DVR packetizer definitions:
 * <pre>
 * &lt;Root&gt;
 *   &lt;DvrStores&gt;&lt;DvrStore&gt;&lt;Name/&gt;&lt;Description/&gt;&lt;BaseClass/&gt;&lt;Properties/&gt;&lt;/DvrStore&gt;&lt;/DvrStores&gt;
 *   &lt;DvrPacketizers&gt;&lt;DvrPacketizer&gt;(same elements)&lt;/DvrPacketizer&gt;&lt;/DvrPacketizers&gt;
 * &lt;/Root&gt;
 * </pre>
 * A definition without Name or BaseClass is skipped.
 */
public class DvrUtils
{
	public static void loadConfigFile(IVHost vhost, String dvrConfig)
	{
		WMSLoggerFactory.getLogger(DvrUtils.class).debug("Loading DVR.xml: " + dvrConfig);

		for (Element elem : StreamUtils.loadConfigElements(dvrConfig, "/Root/DvrStores/DvrStore"))
		{
			String name = StreamUtils.getChildValue(elem, "Name");
			String baseClass = StreamUtils.getChildValue(elem, "BaseClass");
			// getChildValue turns whitespace-only text into null, so a blank Name or BaseClass is
			// rejected as well; the error is logged and only this entry is skipped.
			if (name == null || baseClass == null)
			{
				WMSLoggerFactory.getLogger(DvrUtils.class).error("DvrUtils.loadConfigFile: <Name> and <BaseClass> required");
				continue;
			}
			DvrStoreItem dvrStoreItem = new DvrStoreItem();
			dvrStoreItem.setName(name);
			dvrStoreItem.setDescription(StreamUtils.getChildValue(elem, "Description"));
			dvrStoreItem.setBaseClass(baseClass);
			// The item's own properties object is filled before the item is handed to the store
			// list.
			XMLUtils.loadConfigProperies(elem, "Properties/Property", dvrStoreItem.getProperties());
			vhost.getDvrStoreList().addDvrStoreDef(dvrStoreItem);
		}

		// The file is parsed a second time here. If the file cannot be parsed, both lists stay
		// untouched, because each loadConfigElements call logs the error and returns an empty
		// list.
		for (Element elem : StreamUtils.loadConfigElements(dvrConfig, "/Root/DvrPacketizers/DvrPacketizer"))
		{
			String name = StreamUtils.getChildValue(elem, "Name");
			String baseClass = StreamUtils.getChildValue(elem, "BaseClass");
			if (name == null || baseClass == null)
			{
				WMSLoggerFactory.getLogger(DvrUtils.class).error("DvrUtils.loadConfigFile: <Name> and <BaseClass> required");
				continue;
			}
			DvrPacketizerItem dvrPacketizerItem = new DvrPacketizerItem();
			dvrPacketizerItem.setName(name);
			dvrPacketizerItem.setDescription(StreamUtils.getChildValue(elem, "Description"));
			dvrPacketizerItem.setBaseClass(baseClass);
			XMLUtils.loadConfigProperies(elem, "Properties/Property", dvrPacketizerItem.getProperties());
			vhost.getDvrPacketizerList().addDvrPacketizerDef(dvrPacketizerItem);
		}
	}
}
