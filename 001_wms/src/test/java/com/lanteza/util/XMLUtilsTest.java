/*
 * Parses a fixed document before each test and reads it back through XMLUtils with XPath. The
 * tests cover present values, fallbacks for missing or malformed values, and loading typed
 * Property elements into WMSProperties.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import com.lanteza.wms.application.WMSProperties;

public class XMLUtilsTest
{
	/**
	 * Each element targets one case: spaces around the name, a non-numeric size, an upper-case
	 * boolean, an empty element, and properties that are typed, untyped, or carry a value their
	 * type cannot take.
	 */
	private static final String XML = "<Root><VHost>"
		+ "<Name> live </Name><PoolSize>8</PoolSize><BadSize>eight</BadSize><Start>TRUE</Start><Empty></Empty>"
		+ "<Properties>"
		+ "<Property><Name>timeout</Name><Value>500</Value><Type>Integer</Type></Property>"
		+ "<Property><Name>flag</Name><Value>true</Value><Type>Boolean</Type></Property>"
		+ "<Property><Name>path</Name><Value>/tmp</Value></Property>"
		+ "<Property><Name>bad</Name><Value>x</Value><Type>Integer</Type></Property>"
		+ "</Properties></VHost></Root>";

	private Element root;
	private XPath xpath;

	@Before
	public void setUp() throws Exception
	{
		root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes("UTF-8"))).getDocumentElement();
		xpath = XMLUtils.newXPathFactory().newXPath();
	}

	@Test
	public void readsPresentValues()
	{
		// The spaces around " live " are trimmed.
		assertEquals("live", XMLUtils.getXMLPropertyStr(xpath, "/Root/VHost/Name", root));
		assertEquals(8, XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/PoolSize", root, 1));
		// "TRUE" reads as true, so case does not matter.
		assertTrue(XMLUtils.getXMLPropertyBool(xpath, "/Root/VHost/Start", root, false));
		assertTrue(XMLUtils.getXMLPropertyExists(xpath, "/Root/VHost/PoolSize", root));
	}

	@Test
	public void absentOrWrongTypeGivesDefault()
	{
		assertNull(XMLUtils.getXMLPropertyStr(xpath, "/Root/VHost/Missing", root));
		// An empty element reads as null, the same as a missing one.
		assertNull(XMLUtils.getXMLPropertyStr(xpath, "/Root/VHost/Empty", root));
		assertEquals("def", XMLUtils.getXMLPropertyStr(xpath, "/Root/VHost/Missing", root, "def"));
		assertEquals(3, XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/Missing", root, 3));
		// A value that is not a number falls back to the default instead of failing.
		assertEquals(3, XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/BadSize", root, 3));
		// "eight" is not a boolean, so the default true comes back.
		assertTrue(XMLUtils.getXMLPropertyBool(xpath, "/Root/VHost/BadSize", root, true));
		assertFalse(XMLUtils.getXMLPropertyExists(xpath, "/Root/VHost/Missing", root));
	}

	@Test
	public void loadsTypedPropertiesAndSkipsBadOnes()
	{
		WMSProperties props = new WMSProperties();
		// A property without a Type stays a string; one whose value will not convert to its Type
		// is left out entirely.
		XMLUtils.loadConfigProperies(root, "/Root/VHost/Properties/Property", props);
		assertEquals(Integer.valueOf(500), props.get("timeout"));
		assertEquals(Boolean.TRUE, props.get("flag"));
		assertEquals("/tmp", props.get("path"));
		assertFalse(props.containsKey("bad"));
	}
}
