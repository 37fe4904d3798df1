package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import java.util.List;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.media.smil.SmilMediaList;

/**
 * The renditions of a live SMIL set: its stream names and their bitrates ("_b<bitrate>" in the
 * URLs is the SMIL system-bitrate). The playlists, bootstraps and fragments come from each
 * rendition's live packetizer, so this index has none of its own.
 */
public class HTTPStreamerSanJoseIndexSmil implements IHTTPStreamerSanJoseIndex
{
	private SmilMediaList mediaList = null;

	public HTTPStreamerSanJoseIndexSmil(SmilMediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public List<String> getStreamNames()
	{
		return mediaList.getStreamNames();
	}

	/** The rendition with this bitrate; the first one when none is given; null when no rendition has it. */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		// Items are tried in SMIL order.
		for(int i=0;i<mediaList.size();i++)
		{
			SmilMediaList.SmilMediaItem item = mediaList.get(i);
			// Compared as the decimal string of systemBitrate, so "800" matches 800. A null
			// bitrate takes the first item.
			if (bitrateStr == null || bitrateStr.equals(""+item.systemBitrate))
				return item.src;
		}
		return null;
	}

	/**
	 * Null: this index has no playlist, bootstrap or fragment of its own.
	 */
	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String bitrateStr)
	{
		return null;
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId)
	{
		return null;
	}
}
