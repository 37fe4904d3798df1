package com.lanteza.wms.media.aac;

// ADTS headers and the AudioSpecificConfig of AAC.
public class AACUtils
{
	/**
	 * Indexed by the 4-bit rate index. Indices 13 and 14 give rate 0.
	 */
	private static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private static final int ADTS_HEADER_SIZE = 7;

	// Channel configuration 1..6 is that many channels, 7 is 7.1 (8 channels).
	private static int channelCount(int channelIndex)
	{
		return channelIndex == 7 ? 8 : channelIndex;
	}

	private static int sampleRate(int rateIndex)
	{
		return rateIndex < AAC_SAMPLERATES.length ? AAC_SAMPLERATES[rateIndex] : 0;
	}

	// Decodes the 7-byte ADTS header at offset, or returns null without the 0xFFF sync word.
	public static AACFrame decodeFrameHeader(byte[] buf, int offset)
	{
		// Needs all 7 header bytes. The CRC that may follow is not read, and size includes the
		// header.
		if (buf.length - offset < ADTS_HEADER_SIZE)
			return null;
		int b1 = buf[offset + 1] & 0xff;
		int b2 = buf[offset + 2] & 0xff;
		int b3 = buf[offset + 3] & 0xff;
		// The 12-bit sync word spans byte 0 and the high nibble of byte 1.
		if ((buf[offset] & 0xff) != 0xff || (b1 & 0xf0) != 0xf0)
			return null;

		AACFrame frame = new AACFrame();
		// ADTS stores object type minus one: profile 1 gives 2 (AAC LC).
		frame.profileObjectType = ((b2 >> 6) & 0x03) + 1;
		frame.rateIndex = (b2 >> 2) & 0x0f;
		frame.sampleRate = sampleRate(frame.rateIndex);
		frame.channelIndex = ((b2 & 0x01) << 2) | ((b3 >> 6) & 0x03);
		frame.channels = channelCount(frame.channelIndex);
		// 13-bit frame length. With b3 low bits 0, byte 4 0x2E and byte 5 0x20, this is 368 + 1 =
		// 369.
		frame.size = ((b3 & 0x03) << 11) | ((buf[offset + 4] & 0xff) << 3) | ((buf[offset + 5] & 0xff) >> 5);
		// The low 2 bits hold raw data blocks minus one. A value of 0 gives 1024 samples.
		frame.sampleCount = ((buf[offset + 6] & 0x03) + 1) * 1024;
		return frame;
	}

	// Decodes an AudioSpecificConfig at offset: object type (5 bits, 31 escapes to 32 + 6 bits),
	// rate index (4 bits, 15 is followed by a 24-bit rate), channel configuration (4 bits) and
	// the frame length flag (960 or 1024 samples). Returns null on short data.
	public static AACFrame decodeAACCodecConfig(byte[] buf, int offset)
	{
		// Up to 8 bytes go into one 64-bit window, padded with zeros. The longest layout is
		// 5+6+4+24+4+1 = 44 bits.
		int avail = Math.min(buf.length - offset, 8);
		if (avail < 2)
			return null;
		long bits = 0;
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (i < avail ? (buf[offset + i] & 0xff) : 0);
		int pos = 0;

		AACFrame frame = new AACFrame();
		// Example: bytes 0x12 0x10 give type 2, rate index 4 (44100), configuration 2, flag 0, so
		// 1024 samples.
		frame.profileObjectType = (int)(bits >>> (64 - 5)) & 0x1f;
		pos += 5;
		if (frame.profileObjectType == 31)
		{
			frame.profileObjectType = 32 + ((int)(bits >>> (64 - pos - 6)) & 0x3f);
			pos += 6;
		}
		frame.rateIndex = (int)(bits >>> (64 - pos - 4)) & 0x0f;
		pos += 4;
		if (frame.rateIndex == 15)
		{
			frame.sampleRate = (int)(bits >>> (64 - pos - 24)) & 0xffffff;
			pos += 24;
		}
		else
			frame.sampleRate = sampleRate(frame.rateIndex);
		frame.channelIndex = (int)(bits >>> (64 - pos - 4)) & 0x0f;
		pos += 4;
		frame.channels = channelCount(frame.channelIndex);
		// The frame length flag is the last bit read, so this one check covers every earlier field
		// being inside the data.
		if (pos + 1 > avail * 8)
			return null;
		frame.sampleCount = ((bits >>> (64 - pos - 1)) & 0x01) != 0 ? 960 : 1024;
		return frame;
	}

	// Writes the 2-byte AudioSpecificConfig of frame: object type, rate index, channel
	// configuration, then frame length flag, dependsOnCoreCoder and extension flag all 0.
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buf, int offset)
	{
		// Only object types below 31 and rate indices below 15 fit this layout. Type 2, index 4
		// and configuration 2 give 0x12 0x10.
		int config = (frame.profileObjectType << 11) | (frame.rateIndex << 7) | (frame.channelIndex << 3);
		buf[offset] = (byte)(config >> 8);
		buf[offset + 1] = (byte)config;
	}
}
