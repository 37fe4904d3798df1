/*
 * Turns the FLV packets of one channel into one MP4 fragment per chunk, and turns stored bytes
 * back into chunks. A createDvr*Chunk call goes to createDvrChunk, which strips tag headers,
 * rebases sample times and tracks codec config; writeFragment then sizes and fills a single
 * buffer, and createChunk parses that buffer again to set the chunk's stop time and codec info.
 * splitFragments cuts stored bytes into the per-moof pieces that createChunk takes. The sequence
 * number and the last-config maps are shared by every chunk this instance writes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.vhost.IVHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Packet converter that writes each chunk as one MP4 fragment:
 * moof[mfhd, uuid codec info, traf[tfhd, uuid duration, trun, sdtp]] mdat[samples].
 * Sample payloads are the FLV payloads without their tag header; trun durations and composition
 * offsets are in 100 ns units; the duration atom holds start and duration in ms. A codec config
 * packet in the holder goes into the codec info atom (type, FLV codec id, config bytes), and
 * the latest config of each type is repeated in later chunks that carry none.
 */
public class DvrChunkCreator extends SmoothStreamingFragmentWriter implements IDvrPacketConverter
{
	public static final String CODEC_INFO_GUID = "5B1F3C6E8A2D4E17B0C94D6A2E7F8013";

	/**
	 * Written as the usertype at the start of the codec info atom's body, and used by createChunk
	 * to pick that atom out among the moof's uuid children.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(CODEC_INFO_GUID);

	/**
	 * One sdtp byte per sample: SDTP_KEY for video key frames and every audio or data sample,
	 * SDTP_NONKEY for other video frames.
	 */
	private static final byte SDTP_KEY = 0x24;
	private static final byte SDTP_NONKEY = 0x14;

	/**
	 * The mfhd sequence number, incremented before use, so the first fragment gets 1.
	 */
	private int sequenceNumber = 0;

	// The latest codec config per packet type, repeated in every later chunk of that type so each
	// chunk carries its own codec info.
	private Map<Integer, byte[]> lastConfigs = new HashMap<Integer, byte[]>();
	private Map<Integer, Integer> lastCodecs = new HashMap<Integer, Integer>();

	/**
	 * One sample to write: its bytes are data[offset, offset+len) with the tag header skipped,
	 * time is its start in DVR ms, and cts is its composition offset in ms (only H.264 sets it).
	 */
	private static class Sample
	{
		byte[] data;
		int offset;
		int len;
		long time;
		long cts;
		boolean isKey;
	}

	public DvrChunk createDvrVideoChunk(long startTimecode, int durationMs, DvrPacketHolder holder)
	{
		return createDvrChunk(startTimecode, durationMs, holder);
	}

	public DvrChunk createDvrAudioChunk(long startTimecode, int durationMs, DvrPacketHolder holder)
	{
		return createDvrChunk(startTimecode, durationMs, holder);
	}

	public DvrChunk createDvrDataChunk(long startTimecode, int durationMs, DvrPacketHolder holder)
	{
		return createDvrChunk(startTimecode, durationMs, holder);
	}

	/**
	 * The metadata fragment is a moof holding only the metadata uuid atom.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long creationTime, AMFPacket metaPacket)
	{
		SmoothStreamingFragmentWriterContext ctx = new SmoothStreamingFragmentWriterContext();
		byte[] buf = new byte[DvrOnMetadataChunkWriter.getFragmentSize(metaPacket)];
		int bodyStart = startAtom(buf, 0, ctx);
		int end = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buf, bodyStart, ctx, metaPacket);
		// The moof has no traf, so createChunk finds no duration atom and leaves the stop timecode
		// at 0; the next lines stamp it with dvrTime instead.
		stopAtom(buf, end, ctx, "moof", bodyStart);

		List<byte[]> fragments = new ArrayList<byte[]>();
		fragments.add(buf);
		DvrChunk chunk = createChunk(fragments);
		chunk.setStopTimecode(dvrTime);
		return chunk;
	}

	/**
	 * Synchronized so that reading and updating lastConfigs, lastCodecs and sequenceNumber happen
	 * as one step per chunk.
	 */
	private synchronized DvrChunk createDvrChunk(long startTimecode, int durationMs, DvrPacketHolder holder)
	{
		int type = holder.getType();
		Integer lastCodec = lastCodecs.get(type);
		// Starts from the codec and config carried over from the previous chunk of this type; -1
		// means no codec is known yet and is written as 0.
		int codec = (lastCodec == null) ? -1 : lastCodec;
		byte[] config = lastConfigs.get(type);
		List<Sample> samples = new ArrayList<Sample>();
		long firstTime = 0;

		for (AMFPacket packet : holder.getPackets())
		{
			byte[] data = packet.getData();
			int size = packet.getSize();
			if (data == null || size <= 0)
				continue;

			int headerLen = 0;
			Sample sample = new Sample();
			if (type == AMFPacket.FLV_TAGTYPE_VIDEO)
			{
				int packetCodec = FLVUtils.getVideoCodec(packet);
				// An FLV video tag starts with a frame/codec byte; H.264 adds a packet type byte
				// and a 3-byte composition time, 5 bytes in all. A packet shorter than its header
				// is skipped.
				headerLen = (packetCodec == IVHost.CODEC_VIDEO_H264) ? 5 : 1;
				if (size < headerLen)
					continue;
				// A config packet replaces the carried config, without its header, and adds no
				// sample.
				if (FLVUtils.isVideoCodecConfig(packet))
				{
					codec = packetCodec;
					config = Arrays.copyOfRange(data, headerLen, size);
					continue;
				}
				if (codec < 0)
					codec = packetCodec;
				sample.isKey = FLVUtils.isVideoKeyFrame(packet);
				// The composition time is the signed 24-bit value in bytes 2 to 4; data[2] is not
				// masked, so its sign carries into the int: bytes FF FF D8 give -40.
				if (packetCodec == IVHost.CODEC_VIDEO_H264)
					sample.cts = ((data[2] << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF));
			}
			else if (type == AMFPacket.FLV_TAGTYPE_AUDIO)
			{
				int packetCodec = FLVUtils.getAudioCodec(packet);
				// An AAC tag has a sound format byte and a packet type byte; other audio codecs
				// have only the first.
				headerLen = (packetCodec == IVHost.CODEC_AUDIO_AAC) ? 2 : 1;
				if (size < headerLen)
					continue;
				if (FLVUtils.isAudioCodecConfig(packet))
				{
					codec = packetCodec;
					config = Arrays.copyOfRange(data, headerLen, size);
					continue;
				}
				if (codec < 0)
					codec = packetCodec;
				sample.isKey = true;
			}
			else
				sample.isKey = true;

			// Times are rebased so the first sample starts at startTimecode: with start 60000 and
			// packets at 123400 and 123440, the samples get 60000 and 60040. Skipped config
			// packets do not set firstTime.
			if (samples.isEmpty())
				firstTime = packet.getAbsTimecode();
			sample.data = data;
			sample.offset = headerLen;
			sample.len = size - headerLen;
			sample.time = startTimecode + (packet.getAbsTimecode() - firstTime);
			samples.add(sample);
		}

		// Only a known config is remembered, so a chunk without one keeps the earlier config for
		// the chunks after it.
		if (config != null)
		{
			lastConfigs.put(type, config);
			lastCodecs.put(type, codec);
		}

		List<byte[]> fragments = new ArrayList<byte[]>();
		fragments.add(writeFragment(type, Math.max(codec, 0), config, startTimecode, durationMs, samples));
		return createChunk(fragments);
	}

	private byte[] writeFragment(int type, int codec, byte[] config, long startTimecode, int durationMs, List<Sample> samples)
	{
		int count = samples.size();
		int configLen = (config == null) ? 0 : config.length;
		int dataLen = 0;
		for (Sample sample : samples)
			dataLen += sample.len;

		// Sizes in bytes, headers included: traf 8, tfhd 16, the duration atom, trun 20 plus 12
		// per sample, sdtp 12 plus 1 per sample; the moof adds its own 8, mfhd 16 and the codec
		// info atom 34 plus the config. With 2 samples and no config, traf is 82 +
		// DURATION_ATOM_SIZE and moof 140 + DURATION_ATOM_SIZE. Any change to the atoms written
		// below must be matched here, since the buffer is exactly this long.
		int trafSize = 8 + 16 + DURATION_ATOM_SIZE + (8 + 12 + count*12) + (8 + 4 + count);
		int moofSize = 8 + 16 + (34 + configLen) + trafSize;
		byte[] buf = new byte[moofSize + 8 + dataLen];
		SmoothStreamingFragmentWriterContext ctx = new SmoothStreamingFragmentWriterContext();

		int moofStart = startAtom(buf, 0, ctx);
		int pos = moofStart;

		// mfhd
		int atomStart = startAtom(buf, pos, ctx);
		// The full atoms mfhd, tfhd and sdtp skip 4 bytes of version and flags, left at zero in
		// the new buffer.
		pos = atomStart + 4;
		BufferUtils.intToByteArray(++sequenceNumber, buf, pos, 4);
		pos += 4;
		stopAtom(buf, pos, ctx, "mfhd", atomStart);

		// codec info uuid
		atomStart = startAtom(buf, pos, ctx);
		pos = atomStart;
		System.arraycopy(CODEC_INFO_GUID_BYTES, 0, buf, pos, CODEC_INFO_GUID_BYTES.length);
		pos += CODEC_INFO_GUID_BYTES.length;
		buf[pos] = 0x01;
		pos += 4;
		buf[pos++] = (byte)type;
		buf[pos++] = (byte)codec;
		BufferUtils.intToByteArray(configLen, buf, pos, 4);
		pos += 4;
		if (configLen > 0)
			System.arraycopy(config, 0, buf, pos, configLen);
		pos += configLen;
		stopAtom(buf, pos, ctx, "uuid", atomStart);

		int trafStart = startAtom(buf, pos, ctx);
		pos = trafStart;

		// tfhd: track id 1 video, 2 audio, 3 data
		atomStart = startAtom(buf, pos, ctx);
		pos = atomStart + 4;
		BufferUtils.intToByteArray(type == AMFPacket.FLV_TAGTYPE_VIDEO ? 1 : (type == AMFPacket.FLV_TAGTYPE_AUDIO ? 2 : 3), buf, pos, 4);
		pos += 4;
		stopAtom(buf, pos, ctx, "tfhd", atomStart);

		pos = writeAtomUUIDDuration(buf, pos, ctx, startTimecode, durationMs);

		// trun version 1: data offset, then duration, size and composition offset per sample
		atomStart = startAtom(buf, pos, ctx);
		pos = atomStart;
		buf[pos] = 0x01;
		// Per ISO BMFF, flags 0x000B01 mark data offset, sample duration, sample size and
		// composition offset as present; version 1 allows negative composition offsets.
		BufferUtils.intToByteArray(0x000B01, buf, pos+1, 3);
		pos += 4;
		BufferUtils.intToByteArray(count, buf, pos, 4);
		pos += 4;
		// The data offset runs from the moof start to the first sample byte, past the 8-byte mdat
		// header.
		BufferUtils.intToByteArray(moofSize + 8, buf, pos, 4);
		pos += 4;
		long stopTimecode = startTimecode + durationMs;
		for (int i = 0; i < count; i++)
		{
			Sample sample = samples.get(i);
			// Each sample lasts until the next one starts and the last until the chunk's stop:
			// times 60000 and 60040 in an 80 ms chunk give 40 ms each, written as 400000 in 100 ns
			// units. Out-of-order times give 0, never a negative duration.
			long nextTime = (i + 1 < count) ? samples.get(i+1).time : stopTimecode;
			long duration = Math.max(0, nextTime - sample.time);
			BufferUtils.longToByteArray(duration*10000, buf, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(sample.len, buf, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray((int)(sample.cts*10000), buf, pos, 4);
			pos += 4;
		}
		stopAtom(buf, pos, ctx, "trun", atomStart);

		// sdtp
		atomStart = startAtom(buf, pos, ctx);
		pos = atomStart + 4;
		for (Sample sample : samples)
			buf[pos++] = sample.isKey ? SDTP_KEY : SDTP_NONKEY;
		stopAtom(buf, pos, ctx, "sdtp", atomStart);

		// traf and moof both end where sdtp ends, so both are closed at the same position,
		// innermost first.
		stopAtom(buf, pos, ctx, "traf", trafStart);
		stopAtom(buf, pos, ctx, "moof", moofStart);

		atomStart = startAtom(buf, pos, ctx);
		pos = atomStart;
		for (Sample sample : samples)
		{
			System.arraycopy(sample.data, sample.offset, buf, pos, sample.len);
			pos += sample.len;
		}
		stopAtom(buf, pos, ctx, "mdat", atomStart);
		return buf;
	}

	/**
	 * Builds a chunk from its fragments. The stop timecode comes from the last duration atom and
	 * the codec info from the codec info atoms, so a chunk read back from storage matches the one
	 * written.
	 */
	public static DvrChunk createChunk(List<byte[]> fragments)
	{
		DvrChunk chunk = new DvrChunk();
		AtomBytesToTree atomParser = new AtomBytesToTree();
		for (byte[] fragment : fragments)
		{
			chunk.addFragment(new RTPPacketFragment(fragment));

			IAtom moofAtom = atomParser.bytesToAtoms(fragment).getAtom("moof");
			if (moofAtom == null)
				continue;
			UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(moofAtom.getAtom("uuid", CODEC_INFO_GUID_BYTES));
			if (codecInfoData != null && codecInfoData.codecInfo != null)
			{
				if (codecInfoData.type == AMFPacket.FLV_TAGTYPE_VIDEO)
					chunk.setMediaInfoVideo(codecInfoData.codecInfo);
				else if (codecInfoData.type == AMFPacket.FLV_TAGTYPE_AUDIO)
					chunk.setMediaInfoAudio(codecInfoData.codecInfo);
			}
			IAtom trafAtom = moofAtom.getAtom("traf");
			if (trafAtom != null)
			{
				// With several fragments, the last one holding a duration atom sets the stop
				// timecode.
				UUIDDurationData durationData = AtomDetailParser.parseUUIDDurationAtom(trafAtom.getAtom("uuid", DURATION_GUID_BYTES));
				if (durationData != null)
					chunk.setStopTimecode(durationData.startTime + durationData.duration);
			}
		}
		return chunk;
	}

	/**
	 * Splits stored bytes into fragments: each top-level moof starts a fragment, and the atoms
	 * after it (its mdat) belong to it.
	 */
	public static List<byte[]> splitFragments(byte[] buf)
	{
		List<byte[]> fragments = new ArrayList<byte[]>();
		int fragStart = -1;
		int pos = 0;
		while (pos + 8 <= buf.length)
		{
			int size = ((buf[pos] & 0xFF) << 24) | ((buf[pos+1] & 0xFF) << 16) | ((buf[pos+2] & 0xFF) << 8) | (buf[pos+3] & 0xFF);
			// Parsing stops at a size below 8 or one that runs past the buffer, so a truncated
			// tail is left out.
			if (size < 8 || pos + size > buf.length)
				break;
			if (new String(buf, pos+4, 4, StandardCharsets.ISO_8859_1).equals("moof"))
			{
				// Atoms before the first moof belong to no fragment and are dropped.
				if (fragStart >= 0)
					fragments.add(Arrays.copyOfRange(buf, fragStart, pos));
				fragStart = pos;
			}
			pos += size;
		}
		// The last fragment runs to where parsing stopped: moof 200, mdat 1000, moof 150, mdat 500
		// bytes give fragments of 1200 and 650 bytes.
		if (fragStart >= 0)
			fragments.add(Arrays.copyOfRange(buf, fragStart, pos));
		return fragments;
	}
}
