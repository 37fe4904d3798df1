/*
 * Reads profile, level and picture size from an H.264 decoder configuration record. decodeAVCC
 * checks the header and takes profile and level from the record. It then unescapes the first SPS
 * with toRBSP and parses it with BitReader in decodeSPS, which overwrites profile and level from
 * the SPS and fills in width, height and display size. Any exception while parsing, such as
 * reading past the buffer, is logged and makes decodeAVCC return null.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.logging.WMSLoggerFactory;

// Decoding of the H.264 AVCDecoderConfigurationRecord and of the picture size in its SPS.
public class H264Utils
{
	/**
	 * Indexed by aspect_ratio_idc: entry 0 (unspecified) is 1:1, and entries 1 to 16 give SAR
	 * width and height. Value 255 is read explicitly in decodeSPS.
	 */
	private static final int[][] SAMPLE_ASPECT_RATIOS = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
		{80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	// Reads bits and exp-Golomb codes from an RBSP (emulation prevention bytes already removed).
	static class BitReader
	{
		private byte[] buf;
		private int bitPos = 0;

		BitReader(byte[] buf)
		{
			this.buf = buf;
		}

		int readBits(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++)
			{
				// Bits are read most significant first: bitPos >> 3 picks the byte, and 7 -
				// (bitPos & 7) picks the bit within it.
				value = (value << 1) | ((buf[bitPos >> 3] >> (7 - (bitPos & 7))) & 0x01);
				bitPos++;
			}
			return value;
		}

		int readUE()
		{
			int zeros = 0;
			while (readBits(1) == 0)
				zeros++;
			// Exp-Golomb example: for bits 00111, zeros = 2, the terminating 1 is consumed, and
			// readBits(2) = 3, so the result is (1 << 2) - 1 + 3 = 6.
			return (1 << zeros) - 1 + readBits(zeros);
		}

		int readSE()
		{
			int code = readUE();
			// Odd codes map to positive values and even codes to negative ones: 1 → 1, 2 → -1, 3 →
			// 2, 4 → -2.
			return (code & 0x01) != 0 ? (code + 1) / 2 : -(code / 2);
		}
	}

	// Decodes the record at offset; null when it is not version 1 or cannot be read.
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		try
		{
			// At least the first 8 bytes are needed, up to the 2-byte SPS length. Byte 0 is the
			// configuration version.
			if (data.length - offset < 8 || data[offset] != 1)
				return null;

			H264CodecConfigInfo info = new H264CodecConfigInfo();
			info.profileIDC = data[offset + 1] & 0xff;
			info.levelIDC = data[offset + 3] & 0xff;

			// The low 5 bits give the SPS count; only the first SPS is decoded.
			int spsCount = data[offset + 5] & 0x1f;
			if (spsCount > 0)
			{
				// The SPS length is big-endian at bytes 6 and 7, and the SPS NAL unit starts at
				// byte 8.
				int spsLen = ((data[offset + 6] & 0xff) << 8) | (data[offset + 7] & 0xff);
				// skip the one-byte NAL unit header
				decodeSPS(toRBSP(data, offset + 9, spsLen - 1), info);
			}
			return info;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(H264Utils.class).error("H264Utils.decodeAVCC: " + e.toString());
		}
		return null;
	}

	// Drops each emulation prevention byte (0x03 after two zero bytes).
	private static byte[] toRBSP(byte[] data, int offset, int len)
	{
		byte[] rbsp = new byte[len];
		int count = 0;
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = data[i] & 0xff;
			// After two zero bytes a 0x03 is dropped and the zero count reset, so 00 00 03 01
			// becomes 00 00 01.
			if (zeros >= 2 && b == 0x03)
			{
				zeros = 0;
				continue;
			}
			zeros = (b == 0) ? zeros + 1 : 0;
			rbsp[count++] = (byte)b;
		}
		// The result is trimmed to the bytes kept, so reading past the real SPS data throws
		// instead of reading leftover zeros.
		byte[] ret = new byte[count];
		System.arraycopy(rbsp, 0, ret, 0, count);
		return ret;
	}

	private static void decodeSPS(byte[] sps, H264CodecConfigInfo info)
	{
		BitReader bits = new BitReader(sps);
		info.profileIDC = bits.readBits(8);
		bits.readBits(8);	// constraint flags
		info.levelIDC = bits.readBits(8);
		bits.readUE();		// seq_parameter_set_id

		int chromaFormat = 1;
		boolean separateColourPlanes = false;
		int profile = info.profileIDC;
		// These high profiles carry chroma format, bit depths and scaling matrices before the
		// common fields. Other profiles keep the 4:2:0 default (chromaFormat 1).
		if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
			|| profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134 || profile == 135)
		{
			chromaFormat = bits.readUE();
			if (chromaFormat == 3)
				separateColourPlanes = bits.readBits(1) == 1;
			bits.readUE();		// bit_depth_luma_minus8
			bits.readUE();		// bit_depth_chroma_minus8
			bits.readBits(1);	// qpprime_y_zero_transform_bypass_flag
			if (bits.readBits(1) == 1)	// seq_scaling_matrix_present_flag
			{
				// There are 12 lists for 4:4:4 and 8 otherwise. The first six are 4x4 (16 entries)
				// and the rest are 8x8 (64 entries).
				int lists = (chromaFormat == 3) ? 12 : 8;
				for (int i = 0; i < lists; i++)
				{
					if (bits.readBits(1) == 1)
						skipScalingList(bits, i < 6 ? 16 : 64);
				}
			}
		}

		bits.readUE();			// log2_max_frame_num_minus4
		int pocType = bits.readUE();
		// POC type 2 has no extra fields, so nothing is read for it.
		if (pocType == 0)
			bits.readUE();		// log2_max_pic_order_cnt_lsb_minus4
		else if (pocType == 1)
		{
			bits.readBits(1);	// delta_pic_order_always_zero_flag
			bits.readSE();		// offset_for_non_ref_pic
			bits.readSE();		// offset_for_top_to_bottom_field
			int cycle = bits.readUE();
			for (int i = 0; i < cycle; i++)
				bits.readSE();
		}
		bits.readUE();			// max_num_ref_frames
		bits.readBits(1);		// gaps_in_frame_num_value_allowed_flag
		// Width and height are coded in 16-pixel macroblock units minus one.
		int widthInMbs = bits.readUE() + 1;
		int heightInMapUnits = bits.readUE() + 1;
		int frameMbsOnly = bits.readBits(1);
		if (frameMbsOnly == 0)
			bits.readBits(1);	// mb_adaptive_frame_field_flag
		bits.readBits(1);		// direct_8x8_inference_flag

		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (bits.readBits(1) == 1)
		{
			cropLeft = bits.readUE();
			cropRight = bits.readUE();
			cropTop = bits.readUE();
			cropBottom = bits.readUE();
		}
		int chromaArrayType = separateColourPlanes ? 0 : chromaFormat;
		int cropUnitX = (chromaArrayType == 1 || chromaArrayType == 2) ? 2 : 1;
		int cropUnitY = (2 - frameMbsOnly) * (chromaArrayType == 1 ? 2 : 1);
		// Example: a 1080p SPS with 120 macroblocks wide, 68 map units high, frameMbsOnly 1, 4:2:0
		// and cropBottom 4 gives 1920 by 68*16 - 2*4 = 1080. With frameMbsOnly 0, map units are
		// field pairs, so height and the vertical crop unit double.
		info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
		info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);

		int sarWidth = 1;
		int sarHeight = 1;
		// Short-circuit evaluation means the aspect flag is read only when VUI is present; without
		// VUI the SAR stays 1:1.
		if (bits.readBits(1) == 1 && bits.readBits(1) == 1)	// vui_parameters_present_flag, aspect_ratio_info_present_flag
		{
			int aspectRatioIdc = bits.readBits(8);
			if (aspectRatioIdc == 255)
			{
				sarWidth = bits.readBits(16);
				sarHeight = bits.readBits(16);
			}
			else if (aspectRatioIdc > 0 && aspectRatioIdc < SAMPLE_ASPECT_RATIOS.length)
			{
				sarWidth = SAMPLE_ASPECT_RATIOS[aspectRatioIdc][0];
				sarHeight = SAMPLE_ASPECT_RATIOS[aspectRatioIdc][1];
			}
		}
		// Only the width is scaled: for example, 1440x1080 with idc 14 (4:3) displays as
		// 1920x1080. A zero SAR term falls back to the coded width.
		info.displayWidth = (sarWidth > 0 && sarHeight > 0) ? info.width * sarWidth / sarHeight : info.width;
		info.displayHeight = info.height;
	}

	private static void skipScalingList(BitReader bits, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			// A delta is read only while nextScale is non-zero. Once it becomes 0, the remaining
			// entries repeat lastScale and consume no bits. Adding 256 keeps the modulo
			// non-negative for negative deltas.
			if (nextScale != 0)
				nextScale = (lastScale + bits.readSE() + 256) % 256;
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}
}
