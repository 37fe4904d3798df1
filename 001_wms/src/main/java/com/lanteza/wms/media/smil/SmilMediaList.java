package com.lanteza.wms.media.smil;

import java.util.ArrayList;
import java.util.List;

// The video and audio entries of a SMIL file, in file order.
public class SmilMediaList
{
	public static class SmilMediaItem
	{
		public final String type;		// "video" or "audio"
		public final String src;		// stream name
		public final int systemBitrate;	// bits per second, 0 when not given

		public SmilMediaItem(String type, String src, int systemBitrate)
		{
			this.type = type;
			this.src = src;
			this.systemBitrate = systemBitrate;
		}
	}

	/**
	 * Duplicate entries are kept, in insertion order.
	 */
	private List<SmilMediaItem> items = new ArrayList<SmilMediaItem>();

	public void add(SmilMediaItem item)
	{
		items.add(item);
	}

	public int size()
	{
		return items.size();
	}

	public SmilMediaItem get(int index)
	{
		return items.get(index);
	}

	// The stream names of all entries, each once, in file order.
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (SmilMediaItem item : items)
		{
			// A linear check keeps only the first occurrence of each name. A null src is listed
			// once, like any other name.
			if (!names.contains(item.src))
				names.add(item.src);
		}
		return names;
	}
}
