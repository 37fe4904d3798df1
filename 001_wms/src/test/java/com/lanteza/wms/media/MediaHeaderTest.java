package com.lanteza.wms.media;

import static org.junit.Assert.*;
import static com.lanteza.wms.server.TestMedia.bytes;

import org.junit.Test;

import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaHeaderTest
{
	@Test
	public void adtsHeaderAndAudioSpecificConfig()
	{
		// AAC LC, 44100 Hz (index 4), 2 channels, 300-byte frame, 2 raw data blocks
		AACFrame frame = AACUtils.decodeFrameHeader(bytes(0x00, 0xff, 0xf1, 0x50, 0x80, 0x25, 0x9f, 0xfd), 1);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(4, frame.getRateIndex());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(300, frame.getSize());
		// 2 raw data blocks of 1024 samples each give 2048.
		assertEquals(2048, frame.getSampleCount());
		// A header without the ADTS sync bits decodes to null.
		assertNull(AACUtils.decodeFrameHeader(bytes(0xff, 0x01, 0x50, 0x80, 0x25, 0x9f, 0xfc), 0));

		byte[] config = bytes(0xaf, 0x00, 0, 0);
		// Writes the config bytes from offset 2 and leaves the first two bytes as they are.
		AACUtils.encodeAACCodecConfig(frame, config, 2);
		assertArrayEquals(bytes(0xaf, 0x00, 0x12, 0x10), config);

		AACFrame decoded = AACUtils.decodeAACCodecConfig(bytes(0xaf, 0x00, 0x11, 0x8c), 2);	// LC, 48000, 1 ch, 960 samples
		assertEquals(2, decoded.getProfileObjectType());
		assertEquals(48000, decoded.getSampleRate());
		assertEquals(1, decoded.getChannels());
		assertEquals(960, decoded.getSampleCount());
		// A config with only one byte after the offset decodes to null.
		assertNull(AACUtils.decodeAACCodecConfig(bytes(0xaf, 0x00, 0x12), 2));
	}

	// Bits of an SPS, written as text; ue(v) is the exp-Golomb code.
	private static String ue(int value)
	{
		String bits = Integer.toBinaryString(value + 1);
		// Prints value + 1 in binary, preceded by one zero fewer than its length, e.g. ue(2): 3 =
		// "11" gives "011", ue(89): 90 = "1011010" gives 6 zeros and 7 bits.
		return bits.replaceAll(".", "0").substring(1) + bits;
	}

	private static byte[] toBytes(String bits)
	{
		// Appends the H.264 stop bit, then zero-pads to a whole byte.
		bits += "1";
		while (bits.length() % 8 != 0)
			bits += "0";
		byte[] ret = new byte[bits.length() / 8];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
		return ret;
	}

	@Test
	public void avccGivesProfileLevelAndCroppedSizeFromTheSPS()
	{
		// High profile (100), level 4.0, 1440x1088 in macroblocks cropped by 8 lines, SAR 4:3
		String sps = "01100100" + "00000000" + "00101000" + ue(0)
			+ ue(1) + ue(0) + ue(0) + "0" + "0"		// chroma 4:2:0, 8 bit, no scaling matrices
			+ ue(0) + ue(0) + ue(0) + ue(2) + "0"	// frame num, poc type 0, refs
			+ ue(89) + ue(67) + "1" + "1"			// 90x68 macroblocks, frames only
			+ "1" + ue(0) + ue(0) + ue(0) + ue(4)	// crop 4 chroma rows at the bottom
			+ "1" + "1" + "00001110";				// VUI, aspect ratio idc 14 (4:3)
		byte[] nal = toBytes(sps);
		// 5 leading bytes, the 9 bytes listed below, the SPS body and one byte for the PPS count.
		byte[] avcc = new byte[5 + 9 + nal.length + 1];
		avcc[0] = 0x17;
		int pos = 5;
		// The SPS length nal.length + 1 also counts the 0x67 byte written just before the body.
		for (int b : new int[] {1, 100, 0, 40, 0xff, 0xe1, 0, nal.length + 1, 0x67})
			avcc[pos++] = (byte)b;
		System.arraycopy(nal, 0, avcc, pos, nal.length);
		pos += nal.length;
		avcc[pos] = 1;	// one PPS, its length and body left out of the size check

		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc, 5);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(1440, info.width);
		// 68 macroblocks * 16 = 1088 lines; 4 chroma rows of 4:2:0 are 8 lines, giving 1080.
		assertEquals(1080, info.height);
		// 1440 * 4 / 3 = 1920 with the 4:3 sample aspect ratio; the height stays 1080.
		assertEquals(1920, info.displayWidth);
		assertEquals(1080, info.displayHeight);

		avcc[5] = 0;	// not configuration version 1
		assertNull(H264Utils.decodeAVCC(avcc, 5));
	}
}
