/*
 * Copies Application.xml settings onto an ApplicationInstance in one pass. loadConfigFile first
 * fills each section's property set, then applies scalar settings, then hands the port range text
 * and the module entries to two helpers. The steps run in a fixed order inside a single try, so an
 * exception partway keeps every setting already applied and skips the rest, including modules.
 */
package com.lanteza.wms.util;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleItem;

// Applies Application.xml (root <Root><Application>) to an application instance. Absent
// elements leave the instance's current values in force.
public class ApplicationUtils
{
	/**
	 * Returns without touching the instance when StreamUtils finds no /Root element. It never
	 * throws; failures are logged, so callers cannot tell a partial load from a full one.
	 */
	public static void loadConfigFile(ApplicationInstance appInstance, String appConfig)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug("Loading Application.xml: " + appConfig);

		// Only the first /Root element is used; get(0) is reached only after the empty case has
		// returned.
		List<Element> roots = StreamUtils.loadConfigElements(appConfig, "/Root");
		if (roots.isEmpty())
			return;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Element root = roots.get(0);
			// Every lookup appends to this absolute prefix, for example "/Root/Application/" +
			// "PingTimeout".
			String base = "/Root/Application/";
			// Reused by each optional string setting: the assignment inside each if both fetches
			// and tests for null, so a missing element skips its setter.
			String value = null;

			// Each call reads one section's Property entries into the matching set on the
			// instance. DVR has two sets: Properties for stores, and RecorderProperties for
			// packetizers, which DvrStreamPacketizer.init merges into its own properties.
			XMLUtils.loadConfigProperies(root, base + "Properties/Property", appInstance.getProperties());
			XMLUtils.loadConfigProperies(root, base + "Streams/Properties/Property", appInstance.getStreamProperties());
			XMLUtils.loadConfigProperies(root, base + "MediaCaster/Properties/Property", appInstance.getMediaCasterProperties());
			XMLUtils.loadConfigProperies(root, base + "MediaReader/Properties/Property", appInstance.getMediaReaderProperties());
			XMLUtils.loadConfigProperies(root, base + "MediaWriter/Properties/Property", appInstance.getMediaWriterProperties());
			XMLUtils.loadConfigProperies(root, base + "RTP/Properties/Property", appInstance.getRTPProperties());
			XMLUtils.loadConfigProperies(root, base + "LiveStreamPacketizer/Properties/Property", appInstance.getLiveStreamPacketizerProperties());
			XMLUtils.loadConfigProperies(root, base + "Transcoder/Properties/Property", appInstance.getTranscoderProperties());
			XMLUtils.loadConfigProperies(root, base + "HTTPStreamer/Properties/Property", appInstance.getHTTPStreamerProperties());
			XMLUtils.loadConfigProperies(root, base + "DVR/Properties/Property", appInstance.getDvrStoreProperties());
			XMLUtils.loadConfigProperies(root, base + "DVR/RecorderProperties/Property", appInstance.getDvrPacketizerProperties());

			// Unlike the string settings below, these numeric and boolean setters are always
			// called, with the current getter value passed as the fallback.
			appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, base + "ApplicationTimeout", root, appInstance.getApplicationTimeout()));
			appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, base + "PingTimeout", root, appInstance.getPingTimeout()));
			appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, base + "ValidationFrequency", root, appInstance.getValidationFrequency()));
			appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, base + "MaximumPendingWriteBytes", root, appInstance.getMaximumPendingWriteBytes()));
			appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, base + "MaximumSetBufferTime", root, appInstance.getMaximumSetBufferTime()));
			appInstance.setApplicationInstanceTouchTimeout(XMLUtils.getXMLPropertyInt(xpath, base + "ApplicationInstanceTouchTimeout", root, appInstance.getApplicationInstanceTouchTimeout()));
			appInstance.setValidateFMLEConnections(XMLUtils.getXMLPropertyBool(xpath, base + "ValidateFMLEConnections", root, appInstance.isValidateFMLEConnections()));
			appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, base + "MaxStorageDirDepth", root, appInstance.getMaxStorageDirDepth()));

			appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, base + "Connections/AutoAccept", root, appInstance.isAcceptConnection()));
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Connections/AllowDomains", root)) != null)
				appInstance.parseAllowDomains(value);

			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Streams/StreamType", root)) != null)
				appInstance.setStreamType(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Streams/StorageDir", root)) != null)
				appInstance.setStreamStorageDir(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Streams/KeyDir", root)) != null)
				appInstance.setStreamKeyDir(value);
			// List settings are stored as raw text, and splitting is left to their users. For
			// example, DvrStreamPacketizer splits DVR/Store on comma, semicolon or bar and uses
			// only the first name.
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Streams/LiveStreamPacketizers", root)) != null)
				appInstance.setLiveStreamPacketizerList(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Transcoder/LiveStreamTranscoder", root)) != null)
				appInstance.setLiveStreamTranscoderList(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "HTTPStreamers", root)) != null)
				appInstance.setHTTPStreamerList(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "DVR/Recorders", root)) != null)
				appInstance.setDvrPacketizerList(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "DVR/Store", root)) != null)
				appInstance.setDvrStoreList(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "SharedObjects/StorageDir", root)) != null)
				appInstance.setRsoStorageDir(value);

			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Repeater/OriginURL", root)) != null)
				appInstance.setRepeaterOriginUrl(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Repeater/QueryString", root)) != null)
				appInstance.setRepeaterQueryString(value);

			appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, base + "Client/IdleFrequency", root, appInstance.getClientIdleFrequency()));
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Client/Access/StreamReadAccess", root)) != null)
				appInstance.setStreamReadAccess(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Client/Access/StreamWriteAccess", root)) != null)
				appInstance.setStreamWriteAccess(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Client/Access/StreamAudioSampleAccess", root)) != null)
				appInstance.setStreamAudioSampleAccess(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Client/Access/StreamVideoSampleAccess", root)) != null)
				appInstance.setStreamVideoSampleAccess(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Client/Access/SharedObjectReadAccess", root)) != null)
				appInstance.setSharedObjectReadAccess(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "Client/Access/SharedObjectWriteAccess", root)) != null)
				appInstance.setSharedObjectWriteAccess(value);

			// RTP mixes both styles: authentication methods and addresses are set only when
			// present, while its integer settings always pass through their setters.
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "RTP/Authentication/PublishMethod", root)) != null)
				appInstance.setRTPPublishAuthenticationMethod(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "RTP/Authentication/PlayMethod", root)) != null)
				appInstance.setRTPPlayAuthenticationMethod(value);
			appInstance.setRTPAVSyncMethod(XMLUtils.getXMLPropertyInt(xpath, base + "RTP/AVSyncMethod", root, appInstance.getRTPAVSyncMethod()));
			appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, base + "RTP/MaxRTCPWaitTime", root, appInstance.getRTPMaxRTCPWaitTime()));
			appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, base + "RTP/IdleFrequency", root, appInstance.getRTPIdleFrequency()));
			appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, base + "RTP/RTSPSessionTimeout", root, appInstance.getRTSPSessionTimeout()));
			appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, base + "RTP/RTSPMaximumPendingWriteBytes", root, appInstance.getRTSPMaximumPendingWriteBytes()));
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "RTP/RTSPBindIpAddress", root)) != null)
				appInstance.setRTSPBindIpAddress(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "RTP/RTSPConnectionIpAddress", root)) != null)
				appInstance.setRTSPConnectionIpAddress(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "RTP/RTSPConnectionAddressType", root)) != null)
				appInstance.setRTSPConnectionAddressType(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "RTP/RTSPOriginIpAddress", root)) != null)
				appInstance.setRTSPOriginIpAddress(value);
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "RTP/RTSPOriginAddressType", root)) != null)
				appInstance.setRTSPOriginAddressType(value);
			// A malformed number in this text throws NumberFormatException from the helper, which
			// skips module loading and ends in the catch below.
			if ((value = XMLUtils.getXMLPropertyStr(xpath, base + "RTP/IncomingDatagramPortRanges", root)) != null)
				loadDatagramPortRanges(appInstance, value);

			loadModules(xpath, root, base + "Modules/Module", appInstance);
		}
		catch (Exception e)
		{
			// Only e.toString() is logged, with no stack trace.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error("ApplicationUtils.loadConfigFile: error parsing application config file: (" + appConfig + ") error: " + e.toString());
		}
	}

	// "*" accepts every port; otherwise a list of ports and ranges such as "6970-9999,5000".
	private static void loadDatagramPortRanges(ApplicationInstance appInstance, String value)
	{
		// Comma, semicolon and bar all separate entries, and empty pieces such as the one in
		// "5000,,6000" are skipped.
		for (String range : value.split("[,;|]"))
		{
			range = range.trim();
			if (range.length() == 0)
				continue;
			// A "*" entry registers all ports and then continues, so "*,5000" registers both.
			if (range.equals("*"))
			{
				appInstance.addRTPIncomingDatagramPortAll();
				continue;
			}
			// Without a dash, a single port becomes a one-port range, so "5000" adds 5000 to 5000.
			// With one, "6970 - 9999" is split at the first dash and each side is trimmed.
			int idx = range.indexOf("-");
			if (idx < 0)
				appInstance.addRTPIncomingDatagramPortRange(Integer.parseInt(range), Integer.parseInt(range));
			else
				appInstance.addRTPIncomingDatagramPortRange(Integer.parseInt(range.substring(0, idx).trim()), Integer.parseInt(range.substring(idx + 1).trim()));
		}
	}

	// Each <Module> (Name, Description, Class) is created with its no-argument constructor and
	// added to the module list and the dispatch table, in file order. A module that fails to
	// load is logged and skipped.
	private static void loadModules(XPath xpath, Element root, String path, ApplicationInstance appInstance) throws Exception
	{
		// An XPath failure here propagates to loadConfigFile's catch, unlike the per-module
		// failures caught inside the loop.
		NodeList nodes = (NodeList)xpath.compile(path).evaluate(root, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element elem = (Element)nodes.item(i);
			String name = StreamUtils.getChildValue(elem, "Name");
			String description = StreamUtils.getChildValue(elem, "Description");
			String baseClass = StreamUtils.getChildValue(elem, "Class");
			try
			{
				// The class needs a public no-argument constructor. Class.newInstance also passes
				// on checked exceptions from the constructor, and the catch absorbs them. The item
				// joins the module list before the dispatch table, so a failure in addModule
				// leaves the module listed but not dispatched.
				Object module = Class.forName(baseClass).newInstance();
				appInstance.getModuleList().addModuleItem(new ModuleItem(name, description, baseClass, module));
				appInstance.getModFunctions().addModule(module);
			}
			catch (Exception e)
			{
				// The failing module is logged by name, and the loop moves on to the next one.
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error("ApplicationUtils.loadModules[" + name + "]: " + e.toString());
			}
		}
	}
}
