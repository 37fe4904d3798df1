package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.vhost.IVHost;

/**
 * Fragment index of one FLV file, the reader of the "flv" entry of MediaReaders.xml. load() reads
 * the tag headers (not the payloads) through an IRandomAccessReader and cuts the file into
 * fragments, each starting at a video key frame once the previous one has reached the target
 * duration (any tag when the file has no video). Fragments are numbered from 1, all in segment 1.
 * A fragment is an mdat box holding the file's codec config tags (restamped to the fragment start)
 * and then the fragment's tags exactly as they are in the file. The index is kept in
 * MediaIndexCacheSingleton; after load it is not changed, so clones share its tables.
 */
public class HTTPStreamerSanJoseIndexFLV implements IHTTPStreamerSanJoseIndex, IMediaIndexItem, IMediaReader, Cloneable
{
	/**
	 * One FLV tag as load found it. For audio and video, isKey and isConfig come from the first
	 * two payload bytes.
	 */
	static class Tag
	{
		long offset = 0;
		/**
		 * For example, a tag with a 100-byte payload has size 11 + 100 + 4 = 115.
		 */
		int size = 0;		// header + payload + previous tag size
		int type = 0;
		long timecode = 0;
		boolean isKey = false;
		boolean isConfig = false;
	}

	static class Fragment
	{
		int firstTag = 0;
		int lastTag = 0;	// exclusive
		long start = 0;
		long duration = 0;
	}

	private String streamName = null;
	private IRandomAccessReader reader = null;
	private int chunkDurationTarget = 4000;
	private List<Tag> tags = new ArrayList<Tag>();
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private Tag videoConfig = null;
	private Tag audioConfig = null;
	private long duration = 0;
	private String checksum = null;
	private long lastAccessed = 0;
	private long extent = 0;
	private boolean hitEnd = false;

	/**
	 * Reads the file's tag table; false when the file is not an FLV file or holds no media tag.
	 * The reader stays with the index, which opens it again for each fragment.
	 */
	public boolean load(String streamName, IRandomAccessReader reader, int chunkDurationTarget)
	{
		this.streamName = streamName;
		this.reader = reader;
		this.chunkDurationTarget = chunkDurationTarget;
		synchronized(reader)
		{
			try
			{
				reader.open();
				// Eleven bytes hold both the 9-byte file header and each 11-byte tag header.
				byte[] hdr = new byte[11];
				if (reader.read(hdr, 0, 9) < 9 || hdr[0] != 'F' || hdr[1] != 'L' || hdr[2] != 'V')
					return false;
				// Header bytes 5 to 8 give the header length. The +4 skips the first
				// previous-tag-size field, so a 9-byte header puts the first tag at 13.
				long pos = readU32(hdr, 5)+4;
				long fileLen = reader.length();
				boolean hasVideo = false;
				// Only whole 11-byte tag headers are read.
				while (pos+11 <= fileLen)
				{
					reader.seek(pos);
					reader.read(hdr, 0, 11);
					Tag tag = new Tag();
					tag.offset = pos;
					// The low 5 bits are the tag type. The upper bits are the filter and reserved
					// flags.
					tag.type = hdr[0] & 0x1f;
					int dataSize = (int)readU24(hdr, 1);
					tag.size = 11+dataSize+4;
					// 24-bit timestamp plus an extension byte as the top 8 bits. Bytes 00 00 10
					// and extension 01 give 16 + 2^24.
					tag.timecode = readU24(hdr, 4) | ((hdr[7] & 0xffL) << 24);
					// A tag cut off at the end of the file ends the scan and is left out. hitEnd
					// then stays false.
					if (pos+tag.size > fileLen)
						break;
					if (dataSize >= 2 && (tag.type == AMFPacket.FLV_TAGTYPE_AUDIO || tag.type == AMFPacket.FLV_TAGTYPE_VIDEO))
					{
						// The payload's first two bytes follow the header just read.
						reader.read(hdr, 0, 2);
						int b0 = hdr[0] & 0xff;
						int b1 = hdr[1] & 0xff;
						if (tag.type == AMFPacket.FLV_TAGTYPE_VIDEO)
						{
							hasVideo = true;
							// Frame type 1 is a key frame. A config is an H.264 tag with AVC
							// packet type 0. Only the first config is kept.
							tag.isKey = ((b0 >> 4) & 0x0f) == 1;
							tag.isConfig = (b0 & 0x0f) == IVHost.CODEC_VIDEO_H264 && b1 == 0;
							if (tag.isConfig && videoConfig == null)
								videoConfig = tag;
						}
						else
						{
							// An AAC tag with packet type 0 is the audio config.
							tag.isConfig = ((b0 >> 4) & 0x0f) == IVHost.CODEC_AUDIO_AAC && b1 == 0;
							if (tag.isConfig && audioConfig == null)
								audioConfig = tag;
						}
					}
					tags.add(tag);
					pos += tag.size;
				}
				extent = pos;
				hitEnd = pos >= fileLen;

				Fragment fragment = null;
				long lastTimecode = 0;
				for(int i=0;i<tags.size();i++)
				{
					Tag tag = tags.get(i);
					// Data tags and configs never open a fragment. They still travel inside the
					// fragment whose tag range holds them.
					if ((tag.type != AMFPacket.FLV_TAGTYPE_AUDIO && tag.type != AMFPacket.FLV_TAGTYPE_VIDEO) || tag.isConfig)
						continue;
					// The maximum is used, so a tag with an earlier timecode does not shorten the
					// durations.
					lastTimecode = Math.max(lastTimecode, tag.timecode);
					boolean canCut = hasVideo ? (tag.type == AMFPacket.FLV_TAGTYPE_VIDEO && tag.isKey) : true;
					// A cut needs a key frame at least the target after the fragment start. With a
					// 4000 ms target and key frames at 0, 2000, 4000 and 6000, fragments start at
					// 0 and 4000.
					if (fragment == null || (canCut && tag.timecode-fragment.start >= chunkDurationTarget))
					{
						if (fragment != null)
						{
							fragment.lastTag = i;
							fragment.duration = tag.timecode-fragment.start;
						}
						fragment = new Fragment();
						// Fragment 1 starts at tag 0, so everything before the first media tag
						// (metadata, configs) goes into it.
						fragment.firstTag = fragments.size() == 0 ? 0 : i;
						fragment.start = tag.timecode;
						fragments.add(fragment);
					}
				}
				// No audio or video tag besides configs: nothing can be served.
				if (fragment == null)
					return false;
				fragment.lastTag = tags.size();
				fragment.duration = lastTimecode-fragment.start;
				// Measured from the first fragment. Media from 0 to 9960 gives 9960 ms.
				duration = lastTimecode-fragments.get(0).start;
				return true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexFLV.class).error("HTTPStreamerSanJoseIndexFLV.load["+reader.getPath()+"]: "+e.toString());
			}
			finally
			{
				// Runs on every return, including the early false, so the reader is left closed
				// between calls.
				reader.close();
			}
		}
		return false;
	}

	public long getLastAccessed()
	{
		return lastAccessed;
	}

	public void setLastAccessed(long lastAccessed)
	{
		this.lastAccessed = lastAccessed;
	}

	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(IRandomAccessReader input)
	{
		checksum = MediaIndexCacheSingleton.toChecksum(input);
	}

	/** The file offset up to which tags were read. */
	public long getExtent()
	{
		return extent;
	}

	/** True when load read every byte of the file (no cut-off tag at its end). */
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public IMediaIndexItem clone()
	{
		try
		{
			// The copy is shallow: clones share the tag and fragment lists and the reader.
			return (IMediaIndexItem)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexFLV.class).error("HTTPStreamerSanJoseIndexFLV.clone: "+e.toString());
		}
		return null;
	}

	private static long readU24(byte[] buf, int off)
	{
		return ((buf[off] & 0xffL) << 16) | ((buf[off+1] & 0xffL) << 8) | (buf[off+2] & 0xffL);
	}

	private static long readU32(byte[] buf, int off)
	{
		return ((buf[off] & 0xffL) << 24) | readU24(buf, off+1);
	}

	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		ret.add(streamName);
		return ret;
	}

	/** A single file has one rendition, whatever the bitrate asked for. */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		return streamName;
	}

	/** F4M template: {session-id} and {query} are filled in by the adapter. */
	public String getPlaylistStr()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		ret.append("<manifest xmlns=\""+SanJoseUtilities.F4M_NAMESPACE+"\">\n");
		ret.append("\t<id>"+SanJoseUtilities.escapeXML(streamName)+"</id>\n");
		// Milliseconds to seconds, e.g. 9960 becomes 9.96.
		ret.append("\t<duration>"+(duration/1000.0)+"</duration>\n");
		ret.append("\t<mimeType>video/mp4</mimeType>\n");
		ret.append("\t<streamType>recorded</streamType>\n");
		ret.append("\t<deliveryType>streaming</deliveryType>\n");
		ret.append("\t<bootstrapInfo profile=\"named\" id=\"bootstrap0\" url=\"playlist_w{session-id}.abst{query}\"/>\n");
		ret.append("\t<media url=\"media_w{session-id}.abst/\" bootstrapInfoId=\"bootstrap0\"/>\n");
		ret.append("</manifest>\n");
		return ret.toString();
	}

	/** The abst box (not live, bootstrap version 1): segment 1 holds every fragment. */
	public byte[] getABSTData(String bitrateStr)
	{
		int count = fragments.size();
		long[] indexes = new long[count];
		long[] starts = new long[count];
		long[] durations = new long[count];
		for(int i=0;i<count;i++)
		{
			indexes[i] = i+1;
			starts[i] = fragments.get(i).start;
			durations[i] = fragments.get(i).duration;
		}
		// Fragment numbers run from 1 in file order. Starts and durations are the files'
		// millisecond timecodes.
		return SanJoseUtilities.getABSTData(false, 1, duration, "", indexes, starts, durations);
	}

	/** Fragment fragmentId (from 1) as an mdat box, or null when out of range. */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId)
	{
		// fragmentId is checked before the cast to int.
		if (fragmentId < 1 || fragmentId > fragments.size())
			return null;
		Fragment fragment = fragments.get((int)fragmentId-1);
		// The reader is shared by clones and opened and closed per call, so its use is serialized
		// on it.
		synchronized(reader)
		{
			try
			{
				reader.open();
				LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk((int)fragmentId);
				chunk.setStartTimecode(fragment.start);
				chunk.setDuration(fragment.duration);
				chunk.setCacheable(true);

				byte[] header = new byte[8];
				// The first four bytes, the box size, are filled in at the end, when the chunk
				// size is known.
				System.arraycopy("mdat".getBytes(), 0, header, 4, 4);
				chunk.addBlock(header, 0, header.length);

				Tag[] configs = {videoConfig, audioConfig};
				for(Tag config : configs)
				{
					// Fragment 1 starts at tag 0, so it already holds the configs and gets no
					// copies. Every later fragment gets both configs in front.
					if (config == null || (fragmentId == 1 && config.offset >= tags.get(fragment.firstTag).offset))
						continue;
					byte[] buf = new byte[config.size];
					reader.seek(config.offset);
					reader.read(buf, 0, buf.length);
					// The copies carry the fragment start as their timecode instead of their
					// original position in the file.
					SanJoseUtilities.setTagTimecode(buf, fragment.start);
					chunk.addBlock(buf, 0, buf.length);
				}

				Tag first = tags.get(fragment.firstTag);
				Tag last = tags.get(fragment.lastTag-1);
				// The fragment's tags are contiguous in the file, so one read covers them,
				// previous-tag-size fields included.
				byte[] buf = new byte[(int)(last.offset+last.size-first.offset)];
				reader.seek(first.offset);
				// A short read gives no chunk at all.
				if (reader.read(buf, 0, buf.length) < buf.length)
					return null;
				chunk.addBlock(buf, 0, buf.length);
				for(int i=fragment.firstTag;i<fragment.lastTag;i++)
				{
					Tag tag = tags.get(i);
					if (tag.type == AMFPacket.FLV_TAGTYPE_VIDEO)
					{
						chunk.incVideoCount();
						if (tag.isKey)
							chunk.incVideoKeyCount();
					}
					else if (tag.type == AMFPacket.FLV_TAGTYPE_AUDIO)
						chunk.incAudioCount();
					// 15 = the 11-byte header plus the 4-byte previous tag size, so only payload
					// bytes are counted.
					chunk.incDataSize(tag.size-15);
				}

				BufferUtils.longToByteArray(chunk.getSize(), header, 0, 4);
				return chunk;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexFLV.class).error("HTTPStreamerSanJoseIndexFLV.getChunk["+reader.getPath()+"]: "+e.toString());
			}
			finally
			{
				reader.close();
			}
		}
		return null;
	}
}
