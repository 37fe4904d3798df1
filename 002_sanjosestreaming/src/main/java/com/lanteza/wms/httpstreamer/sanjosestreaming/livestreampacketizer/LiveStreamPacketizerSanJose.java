package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * Live packetizer for one stream: cuts fragments at key frames, keeps a window of them and
 * publishes the F4M template and the abst bootstrap. The packetizing engine is not written yet
 * (issue #8): until it is, no fragment is ever made, so the playlist is never ready.
 */
public class LiveStreamPacketizerSanJose implements ILiveStreamPacketizer
{
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	private int liveStreamPacketizerId = -1;

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
	}

	public void shutdown()
	{
	}

	public int getLiveStreamPacketizerId()
	{
		return liveStreamPacketizerId;
	}

	public void setLiveStreamPacketizerId(int liveStreamPacketizerId)
	{
		this.liveStreamPacketizerId = liveStreamPacketizerId;
	}

	/** Waits for issue #8 (repeater packets). */
	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	/** Waits for issue #8: false until the engine has made its first fragments. */
	public boolean isPlaylistReady()
	{
		return false;
	}

	/** Waits for issue #8: the F4M template with {query} and {session-id}. */
	public String getPlaylistStr()
	{
		return null;
	}

	/** Waits for issue #8: the abst for a rendition's first bootstrap request. */
	public byte[] getABSTStartData()
	{
		return null;
	}

	/** Waits for issue #8: the abst for later bootstrap requests. */
	public byte[] getABSTFullData()
	{
		return null;
	}

	/** Waits for issue #8: the fragment with this index, or null when it is not in the window. */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		return null;
	}

	/** Waits for issue #8: first and last fragment index in the window ({-1,-1} when empty). */
	public long[] getChunkRange()
	{
		return new long[] {-1, -1};
	}

	/** Waits for issue #8: the multi-bitrate F4M over the renditions of a SMIL index. */
	public static String getMultibitratePlaylistF4M(String streamName, IHTTPStreamerSanJoseIndex index, Map<String, LiveStreamPacketizerSanJose> liveStreamPacketizers)
	{
		return null;
	}
}
