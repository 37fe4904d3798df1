package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * A media packet with its FLV type (8 audio, 9 video, 18 data), codec id, codec-config and key
 * flags and timecode, plus the codec info decoded from a codec-config packet.
 */
public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = 0;
	private boolean isCodecConfig = false;
	private long timecode = 0;
	private boolean isKey = false;
	private IMediaCodecInfo codecInfo = null;

	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.timecode = timecode;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public long getTimecode()
	{
		return timecode;
	}

	/** The payload length of the packet. */
	public int getDataLen()
	{
		return packet == null ? 0 : packet.getSize();
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
