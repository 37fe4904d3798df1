/*
 * Static readers turn the payload of single boxes from an AtomBytesToTree tree into plain data
 * objects: codec info, fragment timing, metadata, sample dependency bytes and per-sample trun
 * records. Each reads big-endian fields at fixed offsets of getData() through readUInt. Codec info
 * is rebuilt as MediaCodecInfoVideo or MediaCodecInfoAudio, decoding H.264 and AAC configs with
 * the codec helpers.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the contents of the boxes found in DVR fragments. A null atom gives null.
 */
public class AtomDetailParser
{
	public static class SdtpData
	{
		public byte[] data = null;
	}

	public static class TrunData
	{
		public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	}

	static long readUInt(byte[] buf, int off, int len)
	{
		// Big-endian unsigned read of len bytes, up to 8; bytes 00 00 01 2C give 300.
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[off+i] & 0xFF);
		return value;
	}

	/**
	 * Payload: version(1) flags(3) type(1) codec(1) configLength(4) config.
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		if (atom == null)
			return null;

		byte[] data = atom.getData();
		UUIDCodecInfoData codecInfoData = new UUIDCodecInfoData();
		// After version and flags at 0..3 come the packet type at 4, the codec id at 5, the config
		// length at 6..9 and the config from 10.
		codecInfoData.type = data[4] & 0xFF;
		codecInfoData.codec = data[5] & 0xFF;
		int configLen = (int)readUInt(data, 6, 4);
		// With a zero config length, codecInfo stays null.
		if (configLen > 0)
		{
			byte[] config = Arrays.copyOfRange(data, 10, 10+configLen);
			// Types other than audio and video leave codecInfo null even when a config is present.
			if (codecInfoData.type == AMFPacket.FLV_TAGTYPE_VIDEO)
			{
				MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
				videoInfo.setCodecId(codecInfoData.codec);
				// Only H.264 configs are decoded for profile, level and sizes; other video codecs
				// keep just the codec id and raw config.
				if (codecInfoData.codec == IVHost.CODEC_VIDEO_H264)
				{
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(config, 0);
					if (configInfo != null)
					{
						videoInfo.setVideoLevel(configInfo.levelIDC);
						videoInfo.setVideoProfile(configInfo.profileIDC);
						videoInfo.setVideoWidth(configInfo.width);
						videoInfo.setVideoHeight(configInfo.height);
						videoInfo.setDisplayWidth(configInfo.displayWidth);
						videoInfo.setDisplayHeight(configInfo.displayHeight);
					}
				}
				videoInfo.setCodecConfig(config);
				codecInfoData.codecInfo = videoInfo;
			}
			else if (codecInfoData.type == AMFPacket.FLV_TAGTYPE_AUDIO)
			{
				MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(codecInfoData.codec);
				// Only AAC configs are decoded; other audio codecs keep just the codec id and raw
				// config.
				if (codecInfoData.codec == IVHost.CODEC_AUDIO_AAC)
				{
					AACFrame aacConfig = AACUtils.decodeAACCodecConfig(config, 0);
					if (aacConfig != null)
					{
						audioInfo.setAudioObjectType(aacConfig.getProfileObjectType());
						audioInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
						audioInfo.setAudioChannels(aacConfig.getChannels());
						audioInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
					}
				}
				audioInfo.setCodecConfig(config);
				codecInfoData.codecInfo = audioInfo;
			}
		}
		return codecInfoData;
	}

	/**
	 * Payload: version(1) flags(3) startTime(8) duration(8), both in milliseconds.
	 */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		if (atom == null)
			return null;

		byte[] data = atom.getData();
		UUIDDurationData durationData = new UUIDDurationData();
		// Both fields are 64-bit, at offsets 4 and 12.
		durationData.startTime = readUInt(data, 4, 8);
		durationData.duration = readUInt(data, 12, 8);
		return durationData;
	}

	/**
	 * Payload: version(1) flags(3) dataLength(4) data.
	 */
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		if (atom == null)
			return null;

		byte[] data = atom.getData();
		UUIDMetadataData metadataData = new UUIDMetadataData();
		int len = (int)readUInt(data, 4, 4);
		// The length is at 4..7 and the data starts at 8; a length of 20 copies bytes 8..27.
		metadataData.data = Arrays.copyOfRange(data, 8, 8+len);
		return metadataData;
	}

	/**
	 * One byte per sample after version and flags.
	 */
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		if (atom == null)
			return null;

		byte[] data = atom.getData();
		SdtpData sdtpData = new SdtpData();
		// Everything after the 4 version and flags bytes is kept.
		sdtpData.data = Arrays.copyOfRange(data, 4, data.length);
		return sdtpData;
	}

	/**
	 * Reads the per-sample duration (0x100), size (0x200) and composition offset (0x800, signed in
	 * version 1), skipping the data offset (0x1), first sample flags (0x4) and sample flags (0x400).
	 */
	public static TrunData parseTrunAtom(IAtom atom)
	{
		if (atom == null)
			return null;

		byte[] data = atom.getData();
		TrunData trunData = new TrunData();
		int version = data[0] & 0xFF;
		int flags = (int)readUInt(data, 1, 3);
		// Fixed header of version, 24-bit flags and 32-bit sample count; optional fields follow
		// from offset 8.
		int count = (int)readUInt(data, 4, 4);
		int pos = 8;
		// Data offset and first sample flags come before the records when present, and are skipped
		// as 4 bytes each.
		if ((flags & 0x01) != 0)
			pos += 4;
		if ((flags & 0x04) != 0)
			pos += 4;
		// Record fields appear in the order duration, size, flags, composition offset; with flags
		// 0x300 each record takes 8 bytes, so the second record starts at 16.
		for (int i = 0; i < count; i++)
		{
			TrunDataRecord record = new TrunDataRecord();
			if ((flags & 0x100) != 0)
			{
				record.duration = readUInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				record.size = (int)readUInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
				pos += 4;
			if ((flags & 0x800) != 0)
			{
				long ctts = readUInt(data, pos, 4);
				// In version 1 the offset is signed, so casting to int turns 0xFFFFFFFF into -1;
				// in version 0 it stays unsigned, up to 4294967295.
				record.ctts = (version == 1) ? (int)ctts : ctts;
				pos += 4;
			}
			trunData.records.add(record);
		}
		return trunData;
	}
}
