package com.lanteza.wms.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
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
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(configURL);
			Element root = doc.getDocumentElement();

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList nodeList = (NodeList)xpath.compile("/Root/HTTPStreamers/HTTPStreamer").evaluate(root, XPathConstants.NODESET);
			if (nodeList == null)
				return;

			HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
			for(int i=0;i<nodeList.getLength();i++)
			{
				Element elem = (Element)nodeList.item(i);
				String name = XMLUtils.getXMLPropertyStr(xpath, "Name", elem, null);
				String baseClass = XMLUtils.getXMLPropertyStr(xpath, "BaseClass", elem, null);
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).warn("HTTPStreamerUtils.loadConfigFile: <Name> and <BaseClass> required: "+configURL);
					continue;
				}

				HTTPStreamerItem item = new HTTPStreamerItem();
				item.setName(name);
				item.setBaseClass(baseClass);
				String contextClass = XMLUtils.getXMLPropertyStr(xpath, "ApplicationContextClass", elem, null);
				if (contextClass != null)
					item.setApplicationContextClass(contextClass);
				XMLUtils.loadConfigProperies(elem, "Properties/Property", item.getProperties());

				httpStreamerList.addHTTPStreamerDef(item);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.loadConfigFile: "+e.toString());
		}
	}
}
