package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Reads each /Root/Streams/Stream (Name, Description, BaseClass, optional PlayClass, Properties/Property) into
	 * streamList. An entry without Name or BaseClass is skipped; a later entry with the same name
	 * replaces an earlier one.
	 */
	public static void loadConfigFile(StreamList streamList, String streamsConfig)
	{
		WMSLoggerFactory.getLogger(StreamUtils.class).debug("Loading Streams.xml: " + streamsConfig);
		// If the file cannot be read or parsed, there are no elements and streamList is left
		// unchanged.
		for(Element elem : loadConfigElements(streamsConfig, "/Root/Streams/Stream"))
		{
			String name = getChildValue(elem, "Name");
			String baseClass = getChildValue(elem, "BaseClass");
			if (name == null || baseClass == null)
			{
				WMSLoggerFactory.getLogger(StreamUtils.class).warn("StreamUtils.loadConfigFile: Stream needs Name and BaseClass: " + streamsConfig);
				continue;
			}
			StreamItem item = new StreamItem();
			item.setName(name);
			item.setDescription(getChildValue(elem, "Description"));
			item.setBaseClass(baseClass);
			item.setPlayClass(getChildValue(elem, "PlayClass"));
			XMLUtils.loadConfigProperies(elem, "Properties/Property", item.getProperties());
			streamList.addStreamDef(item);
		}
	}

	/**
	 * Parses a config file (a file: URL or an http URL) and returns the elements found at listPath.
	 * Errors are logged and give an empty list.
	 */
	public static List<Element> loadConfigElements(String configURL, String listPath)
	{
		List<Element> ret = new ArrayList<Element>();
		try
		{
			// DocumentBuilder.parse(String) takes a URI, so configURL must be a URI rather than a
			// plain file path.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(configURL);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// listPath is absolute, so it is resolved from the document root. "/Root/..." finds
			// nothing if the root element has another name.
			NodeList nodes = (NodeList)xpath.evaluate(listPath, doc.getDocumentElement(), XPathConstants.NODESET);
			for(int i=0;i<nodes.getLength();i++)
				ret.add((Element)nodes.item(i));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.loadConfigElements: error parsing config file: (" + configURL + ") error: " + e.toString());
		}
		return ret;
	}

	/** The trimmed text of the first child element named tagName, or null when it is absent or empty. */
	public static String getChildValue(Element elem, String tagName)
	{
		String value = XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(elem, tagName));
		// Whitespace-only text counts as absent, so "<Name> </Name>" is treated like a missing
		// Name.
		if (value == null)
			return null;
		value = value.trim();
		return value.length() == 0 ? null : value;
	}
}
