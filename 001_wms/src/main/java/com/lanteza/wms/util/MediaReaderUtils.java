/*
 * Fills a MediaReaderList passed in by the caller, rather than a vhost, from the media readers
 * config, adding one MediaReaderItem per valid entry. StreamUtils does the parsing and logs an
 * error and adds nothing on failure.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderList;

import org.w3c.dom.Element;

public class MediaReaderUtils
{
	/**
	 * Reads each /Root/MediaReaders/MediaReader (Name, FileExtension, BaseClass, Properties/Property)
	 * into mediaReaders. FileExtension defaults to the name; entries without Name or BaseClass are skipped.
	 */
	public static void loadConfigFile(MediaReaderList mediaReaders, String mediaReadersConfig)
	{
		WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug("Loading MediaReaders.xml: " + mediaReadersConfig);
		for(Element elem : StreamUtils.loadConfigElements(mediaReadersConfig, "/Root/MediaReaders/MediaReader"))
		{
			String name = StreamUtils.getChildValue(elem, "Name");
			String baseClass = StreamUtils.getChildValue(elem, "BaseClass");
			// Blank values are already null here, so they fail this check too.
			if (name == null || baseClass == null)
			{
				WMSLoggerFactory.getLogger(MediaReaderUtils.class).warn("MediaReaderUtils.loadConfigFile: MediaReader needs Name and BaseClass: " + mediaReadersConfig);
				continue;
			}
			String fileExtension = StreamUtils.getChildValue(elem, "FileExtension");
			// The name doubles as the extension when FileExtension is absent or blank: Name "flv"
			// with no FileExtension registers extension "flv".
			MediaReaderList.MediaReaderItem item = new MediaReaderList.MediaReaderItem(name, fileExtension == null ? name : fileExtension, baseClass);
			XMLUtils.loadConfigProperies(elem, "Properties/Property", item.getProperties());
			mediaReaders.addMediaReaderDef(item);
		}
	}
}
