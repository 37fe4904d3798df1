package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;

// Reads the FLV audio/video tag body header at the start of a packet's payload.
public class FLVUtils
{
	private static final int AUDIO_CODEC_AAC = 10;
	private static final int VIDEO_CODEC_AVC = 7;
	private static final int VIDEO_FRAMETYPE_KEY = 1;

	// Audio header byte: codec id in the high nibble (2 MP3, 10 AAC); -1 without payload.
	public static int getAudioCodec(AMFPacket packet)
	{
		if (packet.getData() == null || packet.getSize() < 1)
			return -1;
		// Shifting a signed byte keeps its sign bits, so the mask is needed: 0xaf gives 10, not
		// -6.
		return (packet.getData()[0] >> 4) & 0x0f;
	}

	// Video header byte: codec id in the low nibble (7 AVC); -1 without payload.
	public static int getVideoCodec(AMFPacket packet)
	{
		if (packet.getData() == null || packet.getSize() < 1)
			return -1;
		return packet.getData()[0] & 0x0f;
	}

	// An AAC audio packet whose AACPacketType byte is 0 (sequence header).
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// A null payload makes getAudioCodec return -1, so data[1] is only read once both the size
		// and the payload are known to be there.
		return packet.getType() == AMFPacket.FLV_TAGTYPE_AUDIO && packet.getSize() >= 2
			&& getAudioCodec(packet) == AUDIO_CODEC_AAC && packet.getData()[1] == 0;
	}

	// An AVC video packet whose AVCPacketType byte is 0 (sequence header).
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return packet.getType() == AMFPacket.FLV_TAGTYPE_VIDEO && packet.getSize() >= 2
			&& getVideoCodec(packet) == VIDEO_CODEC_AVC && packet.getData()[1] == 0;
	}

	// A video packet whose frame type (high nibble) is 1, key frame.
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getType() == AMFPacket.FLV_TAGTYPE_VIDEO && packet.getSize() >= 1
			&& ((packet.getData()[0] >> 4) & 0x0f) == VIDEO_FRAMETYPE_KEY;
	}

	// A script data packet whose first value is the string "onMetaData".
	public static boolean isMetaData(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// 13 bytes: the string marker, a 16-bit length of 10 and the ten bytes of the name.
		return packet.getType() == AMFPacket.FLV_TAGTYPE_SCRIPTDATA && data != null && packet.getSize() >= 13
			&& data[0] == AMFData.DATA_TYPE_STRING && data[1] == 0 && data[2] == 10 && new String(data, 3, 10).equals("onMetaData");
	}
}
