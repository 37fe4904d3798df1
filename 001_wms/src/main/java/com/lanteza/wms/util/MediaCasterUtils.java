package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;

public class MediaCasterUtils
{
	private static final String PLAY_ALIAS_FILE = "aliasmap.play.txt";
	private static final String STREAM_ALIAS_FILE = "aliasmap.stream.txt";

	/**
	 * Loads MediaCasters.xml: /Root/MediaCasterSettings (StreamTimeout, ReconnectWaitTime) into the
	 * vhost's settings and every /Root/MediaCasters/MediaCaster (Name, BaseClass, StreamType,
	 * ConnectionTimeout, Properties/Property) into its MediaCaster list. An entry without Name or
	 * BaseClass is skipped.
	 */
	public static void loadConfigFile(IVHost vhost, String mediaCastersConfig)
	{
		WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug("Loading MediaCasters.xml: "+mediaCastersConfig);
		// A single XPath instance serves every integer lookup below.
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		MediaCasterSettings settings = vhost.getMediaCasterSettings();
		// Each value falls back to the current setting when absent. If several MediaCasterSettings
		// elements exist, later ones override earlier ones.
		for(Element elem : StreamUtils.loadConfigElements(mediaCastersConfig, "/Root/MediaCasterSettings"))
		{
			settings.setStreamTimeout(XMLUtils.getXMLPropertyInt(xpath, "StreamTimeout", elem, settings.getStreamTimeout()));
			settings.setReconnectWaitTime(XMLUtils.getXMLPropertyInt(xpath, "ReconnectWaitTime", elem, settings.getReconnectWaitTime()));
		}

		for(Element elem : StreamUtils.loadConfigElements(mediaCastersConfig, "/Root/MediaCasters/MediaCaster"))
		{
			String name = StreamUtils.getChildValue(elem, "Name");
			String baseClass = StreamUtils.getChildValue(elem, "BaseClass");
			if (name == null || baseClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error("MediaCasterUtils.loadConfigFile: <Name> and <BaseClass> required");
				continue;
			}
			// ConnectionTimeout defaults to 0 when absent, and StreamType may be null.
			MediaCasterItem item = new MediaCasterItem(name, baseClass, StreamUtils.getChildValue(elem, "StreamType"), XMLUtils.getXMLPropertyInt(xpath, "ConnectionTimeout", elem, 0));
			XMLUtils.loadConfigProperies(elem, "Properties/Property", item.getProperties());
			vhost.getMediaCasterList().addMediaCasterDef(item);
		}
	}

	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		return handleAliasFile(appInstance, PLAY_ALIAS_FILE, streamName);
	}

	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		return handleAliasFile(appInstance, STREAM_ALIAS_FILE, streamName);
	}

	/**
	 * Looks streamName up in the alias file beside the application's Application.xml. Lines are
	 * "alias=target"; '#' starts a comment. An alias ending in '*' matches by prefix and a '*'
	 * in its target is replaced by the rest of the name ("live*=rtmp://origin/live/*"). The first
	 * match wins; without file or match the name is returned unchanged.
	 */
	private static String handleAliasFile(IApplicationInstance appInstance, String fileName, String streamName)
	{
		// A null name returns null without touching the file system.
		if (streamName == null)
			return null;
		File file = new File(new File(appInstance.getApplication().getConfigPath()).getParentFile(), fileName);
		if (!file.exists())
			return streamName;

		// The file is read as UTF-8 on every call, so edits apply to the next lookup.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
		{
			String line;
			while((line = reader.readLine()) != null)
			{
				line = line.trim();
				int eq = line.indexOf('=');
				// The trim comes first, so indented '#' lines are comments too. eq <= 0 skips
				// blank lines, lines without '=' and lines starting with '='.
				if (line.startsWith("#") || eq <= 0)
					continue;
				String result = matchAlias(line.substring(0, eq).trim(), line.substring(eq+1).trim(), streamName);
				if (result != null)
					return result;
			}
		}
		catch(Exception e)
		{
			// A read error is logged and the name is returned unchanged, just as when nothing
			// matches.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error("MediaCasterUtils.handleAliasFile: "+file.getPath()+": "+e.toString());
		}
		return streamName;
	}

	/**
	 * The target for streamName if alias matches it, otherwise null.
	 */
	private static String matchAlias(String alias, String target, String streamName)
	{
		// Only a trailing '*' is a wildcard; a '*' anywhere else in the alias is compared
		// literally. The alias "*" matches every name.
		if (alias.endsWith("*"))
		{
			String prefix = alias.substring(0, alias.length()-1);
			if (!streamName.startsWith(prefix))
				return null;
			return target.replace("*", streamName.substring(prefix.length()));
		}
		// The exact match is case sensitive.
		return alias.equals(streamName) ? target : null;
	}
}
