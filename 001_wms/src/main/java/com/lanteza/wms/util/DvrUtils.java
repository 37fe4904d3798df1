package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.dvrpacketizer.DvrPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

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

		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(dvrConfig);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				XPathExpression storesExpr = xpath.compile("/Root/DvrStores/DvrStore");
				NodeList storesNodeList = (NodeList)storesExpr.evaluate(root, XPathConstants.NODESET);
				for (int i = 0; storesNodeList != null && i < storesNodeList.getLength(); i++)
				{
					Element storeElem = (Element)storesNodeList.item(i);
					String[] values = loadDefinition(storeElem);
					if (values == null)
						continue;
					DvrStoreItem dvrStoreItem = new DvrStoreItem();
					dvrStoreItem.setName(values[0]);
					dvrStoreItem.setDescription(values[1]);
					dvrStoreItem.setBaseClass(values[2]);
					XMLUtils.loadConfigProperies(storeElem, "Properties/Property", dvrStoreItem.getProperties());
					vhost.getDvrStoreList().addDvrStoreDef(dvrStoreItem);
				}

				XPathExpression packetizersExpr = xpath.compile("/Root/DvrPacketizers/DvrPacketizer");
				NodeList packetizersNodeList = (NodeList)packetizersExpr.evaluate(root, XPathConstants.NODESET);
				for (int i = 0; packetizersNodeList != null && i < packetizersNodeList.getLength(); i++)
				{
					Element packetizerElem = (Element)packetizersNodeList.item(i);
					String[] values = loadDefinition(packetizerElem);
					if (values == null)
						continue;
					DvrPacketizerItem dvrPacketizerItem = new DvrPacketizerItem();
					dvrPacketizerItem.setName(values[0]);
					dvrPacketizerItem.setDescription(values[1]);
					dvrPacketizerItem.setBaseClass(values[2]);
					XMLUtils.loadConfigProperies(packetizerElem, "Properties/Property", dvrPacketizerItem.getProperties());
					vhost.getDvrPacketizerList().addDvrPacketizerDef(dvrPacketizerItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DvrUtils.class).error("DvrUtils.loadConfigFile: error parsing DVR config file: (" + dvrConfig + ") error: "+e.toString());
		}
	}

	/**
	 * Returns name, description and base class (trimmed), or null when Name or BaseClass is
	 * missing or empty.
	 */
	private static String[] loadDefinition(Element elem)
	{
		Node nameElem = XMLUtils.getNodeByTagName(elem, "Name");
		Node descriptionElem = XMLUtils.getNodeByTagName(elem, "Description");
		Node baseClassElem = XMLUtils.getNodeByTagName(elem, "BaseClass");
		String name = (nameElem == null) ? null : XMLUtils.getNodeValue(nameElem);
		String baseClass = (baseClassElem == null) ? null : XMLUtils.getNodeValue(baseClassElem);
		if (name == null || name.trim().length() == 0 || baseClass == null || baseClass.trim().length() == 0)
		{
			WMSLoggerFactory.getLogger(DvrUtils.class).error("DvrUtils.loadConfigFile: <Name> and <BaseClass> required");
			return null;
		}
		String description = (descriptionElem == null) ? null : XMLUtils.getNodeValue(descriptionElem);
		return new String[] {name.trim(), description, baseClass.trim()};
	}
}
