package com.lanteza.wms.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

// Reads Authentication.xml (/Root/Authentication/Methods/Method: Name, Description, Class)
// into the vhost's authentication list.
public class AuthenticationUtils
{
	public static void loadConfigFile(IVHost vhost, String authConfig)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(authConfig);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Element root = doc.getDocumentElement();
			AuthenticationList authenticationList = vhost.getAuthenticationList();

			NodeList nodes = (NodeList)xpath.compile("/Root/Authentication/Methods/Method").evaluate(root, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(elem, "Name"));
				String description = XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(elem, "Description"));
				String baseClass = XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(elem, "Class"));
				if (name != null)
					authenticationList.addAuthenticationDef(name, description, baseClass);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error("AuthenticationUtils.loadConfigFile: error parsing authentication config file: (" + authConfig + ") error: " + e.toString());
		}
	}
}
