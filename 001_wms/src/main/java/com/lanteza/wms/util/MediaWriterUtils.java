/*
 * Fills a caller-supplied MediaWriterList from the media writers config, adding one
 * MediaWriterItem per entry that has both Name and BaseClass. Parse failures are logged by
 * StreamUtils and add nothing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaWriterList;

import org.w3c.dom.Element;

public class MediaWriterUtils
{
	/**
	 * Reads each /Root/MediaWriters/MediaWriter (Name, FileExtension, BaseClass, Properties/Property)
	 * into mediaWriters. FileExtension defaults to the name; entries without Name or BaseClass are skipped.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriters, String mediaWritersConfig)
	{
		WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug("Loading MediaWriters.xml: " + mediaWritersConfig);
		for(Element elem : StreamUtils.loadConfigElements(mediaWritersConfig, "/Root/MediaWriters/MediaWriter"))
		{
			String name = StreamUtils.getChildValue(elem, "Name");
			String baseClass = StreamUtils.getChildValue(elem, "BaseClass");
			// Absent and whitespace-only values both arrive as null, so either one skips the
			// entry.
			if (name == null || baseClass == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterUtils.class).warn("MediaWriterUtils.loadConfigFile: MediaWriter needs Name and BaseClass: " + mediaWritersConfig);
				continue;
			}
			String fileExtension = StreamUtils.getChildValue(elem, "FileExtension");
			// Without FileExtension the name is used, so Name "mp4" alone gives extension "mp4".
			MediaWriterList.MediaWriterItem item = new MediaWriterList.MediaWriterItem(name, fileExtension == null ? name : fileExtension, baseClass);
			XMLUtils.loadConfigProperies(elem, "Properties/Property", item.getProperties());
			mediaWriters.addMediaWriterDef(item);
		}
	}
}
