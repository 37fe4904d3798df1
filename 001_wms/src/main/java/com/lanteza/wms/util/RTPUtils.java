/*
 * Copies RTP properties into the shared RTPContext; several /Root/RTP elements load in turn into
 * the same object, and a parse failure loads nothing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import org.w3c.dom.Element;

public class RTPUtils
{
	/** Reads /Root/RTP/Properties/Property of conf/RTP.xml into the RTP context's properties. */
	public static void loadConfigFile(RTPContext rtpContext, String rtpConfig)
	{
		WMSLoggerFactory.getLogger(RTPUtils.class).debug("Loading RTP.xml: " + rtpConfig);
		for(Element elem : StreamUtils.loadConfigElements(rtpConfig, "/Root/RTP"))
			XMLUtils.loadConfigProperies(elem, "Properties/Property", rtpContext.getProperties());
	}
}
