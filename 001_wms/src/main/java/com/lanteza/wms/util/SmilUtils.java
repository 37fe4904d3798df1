package com.lanteza.wms.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.smil.SmilMediaList;

public class SmilUtils
{
	// Reads <name>.<ext> from the instance's stream storage directory and lists its <video> and
	// <audio> elements (src, system-bitrate). Returns null when the file cannot be read or parsed.
	public static SmilMediaList parseSmilFile(IApplicationInstance appInstance, String streamName, String ext)
	{
		// Example: "show" with ext "smil" reads "show.smil", while "show.smil" is used as it is.
		String fileName = streamName.endsWith("." + ext) ? streamName : streamName + "." + ext;
		// The cast needs the concrete ApplicationInstance. It sits outside the try, so any other
		// implementation throws here instead of returning null.
		File file = new File(((ApplicationInstance)appInstance).getStreamStoragePath(), fileName);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// a SMIL DOCTYPE names a DTD on the web: do not fetch it
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = factory.newDocumentBuilder().parse(file);
			SmilMediaList mediaList = new SmilMediaList();
			// Elements at any depth are scanned in document order, so video and audio nested
			// inside groups are found too.
			NodeList nodes = document.getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element element = (Element)nodes.item(i);
				String type = element.getTagName();
				String src = element.getAttribute("src");
				// getAttribute returns "" for a missing src, so elements without a source are
				// skipped.
				if ((!type.equals("video") && !type.equals("audio")) || src.length() == 0)
					continue;
				mediaList.add(new SmilMediaList.SmilMediaItem(type, src, parseBitrate(element)));
			}
			return mediaList;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmilUtils.class).error("SmilUtils.parseSmilFile[" + file.getPath() + "]: " + e.toString());
		}
		// null means a read or parse failure; a readable file with no media gives an empty list.
		return null;
	}

	// SMIL 1 writes system-bitrate, SMIL 2 systemBitrate.
	private static int parseBitrate(Element element)
	{
		// system-bitrate wins when both attributes are present.
		String value = element.getAttribute("system-bitrate");
		if (value.length() == 0)
			value = element.getAttribute("systemBitrate");
		try
		{
			// A missing or non-numeric bitrate gives 0.
			return value.length() == 0 ? 0 : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
