/*
 * Reads configuration values from DOM elements with XPath. Each getXMLProperty method evaluates a
 * path to one node, takes its direct text through getNodeValue and converts it, falling back to
 * the caller's default when the node, its text or the conversion is missing. loadConfigProperies
 * walks a set of Property elements and stores typed values into a WMSProperties. XPath failures
 * are logged and become null, false or the default instead of exceptions.
 */
package com.lanteza.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

// Readers for the XML configuration files (DOM + XPath).
public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/** The first direct child element named tagName, or null. */
	public static Node getNodeByTagName(Element elem, String tagName)
	{
		NodeList children = elem.getChildNodes();
		// Only direct children are scanned, so a matching element deeper down is not found; the
		// first match wins.
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				return child;
		}
		return null;
	}

	/** The text of node (its text and CDATA children), or null for a null node or one without text. */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		StringBuilder buf = null;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			// Text inside child elements is not included; adjacent text and CDATA pieces are
			// joined, so <A>x<![CDATA[y]]></A> gives "xy".
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				if (buf == null)
					buf = new StringBuilder();
				buf.append(child.getNodeValue());
			}
		}
		// buf stays null when there is no text child, so <A/> gives null while <A> </A> gives " ".
		return buf == null ? null : buf.toString();
	}

	/** The trimmed text at path, or null when the node is absent or has no text. */
	public static String getXMLPropertyStr(XPath xpath, String path, Element root)
	{
		try
		{
			String value = getNodeValue((Node)xpath.evaluate(path, root, XPathConstants.NODE));
			// Trimming comes after the null check, so whitespace-only text becomes an empty
			// string, not null.
			return value == null ? null : value.trim();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyStr["+path+"]: "+e.toString());
		}
		return null;
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element root, String defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, root);
		return value == null ? defaultValue : value;
	}

	public static int getXMLPropertyInt(XPath xpath, String path, Element root, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, root);
		try
		{
			// A missing value falls through to the default with no warning; " 42 " parses as 42
			// because the text was trimmed.
			if (value != null)
				return Integer.parseInt(value);
		}
		catch(NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).warn("XMLUtils.getXMLPropertyInt["+path+"]: not an integer: "+value);
		}
		return defaultValue;
	}

	public static boolean getXMLPropertyBool(XPath xpath, String path, Element root, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, root);
		// Only true or false, in any case, count; "yes" or "1" give the default.
		if ("true".equalsIgnoreCase(value))
			return true;
		if ("false".equalsIgnoreCase(value))
			return false;
		return defaultValue;
	}

	public static boolean getXMLPropertyExists(XPath xpath, String path, Element root)
	{
		try
		{
			// An empty element also counts, since only the node's presence is checked.
			return xpath.evaluate(path, root, XPathConstants.NODE) != null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyExists["+path+"]: "+e.toString());
		}
		return false;
	}

	/**
	 * Loads each Property element at path (children Name, Value and an optional Type: String, Integer, Long,
	 * Double or Boolean; String when absent) into properties. A property with a bad value is logged and skipped.
	 */
	public static void loadConfigProperies(Element root, String path, WMSProperties properties)
	{
		try
		{
			XPath xpath = newXPathFactory().newXPath();
			NodeList propList = (NodeList)xpath.evaluate(path, root, XPathConstants.NODESET);
			for (int i = 0; i < propList.getLength(); i++)
			{
				Element propElem = (Element)propList.item(i);
				String name = getNodeValue(getNodeByTagName(propElem, "Name"));
				String value = getNodeValue(getNodeByTagName(propElem, "Value"));
				String type = getNodeValue(getNodeByTagName(propElem, "Type"));
				// Properties without a name are skipped silently; a missing Value becomes an empty
				// string, which fails parsing for numeric types and is logged.
				if (name == null || name.trim().length() == 0)
					continue;
				name = name.trim();
				value = value == null ? "" : value.trim();
				type = type == null ? "String" : type.trim();
				try
				{
					// Type names match case-insensitively, and an unknown type stores a String.
					// Boolean never fails: anything but "true" gives false.
					if (type.equalsIgnoreCase("Integer"))
						properties.put(name, new Integer(Integer.parseInt(value)));
					else if (type.equalsIgnoreCase("Long"))
						properties.put(name, new Long(Long.parseLong(value)));
					else if (type.equalsIgnoreCase("Double"))
						properties.put(name, new Double(Double.parseDouble(value)));
					else if (type.equalsIgnoreCase("Boolean"))
						properties.put(name, Boolean.valueOf(value));
					else
						properties.put(name, value);
				}
				catch(NumberFormatException e)
				{
					WMSLoggerFactory.getLogger(XMLUtils.class).warn("XMLUtils.loadConfigProperies: bad "+type+" value for "+name+": "+value);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies["+path+"]: "+e.toString());
		}
	}
}
