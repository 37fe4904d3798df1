package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFactory;

// Test support: the media tests feed the server with (bytes, packets, a live stream published in the JVM)
// and the reading of the big-endian boxes and tags it answers with.
public class TestMedia
{
	// an AVC decoder configuration record (baseline profile), the body of a video codec config packet
	public static final String AVCC = "0142c00affe100176742c00ad9047b011000000300100000030320f122648001000568cb83cb20";

	public static byte[] bytes(int... values)
	{
		byte[] ret = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = (byte)values[i];
		return ret;
	}

	public static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts)
			all.write(part, 0, part.length);
		return all.toByteArray();
	}

	public static long readInt(byte[] data, int pos, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[pos+i] & 0xff);
		return value;
	}

	// The position of the first four-character box type in data, or -1.
	public static int indexOf(byte[] data, String type)
	{
		// Matches at any byte, not only at box boundaries, so payload bytes can match first.
		for (int i = 0; i+4 <= data.length; i++)
			if (data[i] == type.charAt(0) && data[i+1] == type.charAt(1) && data[i+2] == type.charAt(2) && data[i+3] == type.charAt(3))
				return i;
		return -1;
	}

	public static AMFPacket packet(int type, long tc, int... values)
	{
		byte[] data = bytes(values);
		AMFPacket packet = new AMFPacket(type, 0, 0);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(tc);
		return packet;
	}

	// A whole packet into the stream as a receiver writes it: 9 video, 8 audio, else data.
	public static void push(IMediaStream stream, int type, long tc, byte[] data)
	{
		// 9, 8 and 18 are the FLV tag types for video, audio and data.
		if (type == 9)
		{
			// The size is set before the packet starts, because a packet completes once that many
			// bytes have arrived.
			stream.setVideoTC(tc, true);
			stream.setVideoSize(data.length);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, data.length);
		}
		else if (type == 8)
		{
			stream.setAudioTC(tc, true);
			stream.setAudioSize(data.length);
			stream.startAudioPacket();
			stream.addAudioData(data, 0, data.length);
		}
		else
		{
			stream.setDataTC(tc, true);
			stream.setDataSize(data.length);
			stream.startDataPacket();
			stream.addDataData(data, 0, data.length);
		}
	}

	// A video frame of a stream with a frame every 40 ms and a key frame every second.
	public static byte[] videoFrame(long tc)
	{
		// Frames at multiples of 1000 ms are key frames. For tc = 1040: 0x27, byte 10 = 26
		// (1040/40), byte 11 = 16 (1040 % 256).
		boolean key = tc % 1000 == 0;
		return new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)(tc/40), (byte)(tc%256)};
	}

	// A live stream of the application instance receiving media for name: the metadata (when given), then
	// the video and audio codec configs.
	public static MediaStreamBase publish(IApplicationInstance appInstance, String name, byte[] metaData)
	{
		MediaStreamBase stream = (MediaStreamBase)MediaStreamFactory.createStream("live", appInstance.getStreams(), 1);
		stream.setName(name);
		if (metaData != null)
			push(stream, 18, 0, metaData);
		// The video codec config: a key frame header with AVC packet type 0 and composition time
		// 0, followed by the AVCC record.
		push(stream, 9, 0, concat(new byte[] {0x17, 0, 0, 0, 0}, BufferUtils.decodeHexString(AVCC)));
		// An AAC packet with byte 1 = 0, which marks the audio codec config.
		push(stream, 8, 0, new byte[] {(byte)0xaf, 0, 0x12, 0x10});
		return stream;
	}
}
