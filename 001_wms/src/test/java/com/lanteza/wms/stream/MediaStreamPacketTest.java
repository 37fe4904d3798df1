package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;

// The packet path a receiver writes into: a packet is complete when its announced size has arrived.
public class MediaStreamPacketTest
{
	@Test
	public void aPacketCompletesWhenItsSizeHasArrived()
	{
		MediaStream stream = new MediaStream();
		byte[] data = {0x17, 1, 0, 0, 0, 5, 6, 7, 8, 9};
		stream.setVideoTC(100, true);
		stream.setVideoSize(data.length);
		stream.startVideoPacket();
		// 4 of 10 bytes: the packet is not complete and is not yet playable.
		stream.addVideoData(data, 0, 4);
		assertTrue(stream.getPlayPackets().isEmpty());
		stream.addVideoData(data, 4, data.length-4);
		List<AMFPacket> packets = stream.getPlayPackets();
		assertEquals(1, packets.size());
		assertArrayEquals(data, packets.get(0).getData());
		assertEquals(100, packets.get(0).getAbsTimecode());
		// A completed video key frame becomes the stream's last key frame.
		assertSame(packets.get(0), stream.getLastKeyFrame());

		// a relative timecode adds to the last one; an empty packet completes at its start
		stream.setAudioTC(100, true);
		// A relative timecode adds to the last absolute one: 100 + 40 = 140.
		stream.setAudioTC(40, false);
		stream.setAudioSize(0);
		stream.startAudioPacket();
		packets = stream.getPlayPackets();
		assertEquals(2, packets.size());
		assertEquals(140, packets.get(1).getAbsTimecode());
		// Sequence numbers grow across audio and video.
		assertTrue(packets.get(1).getSeq() > packets.get(0).getSeq());
	}

	// a receiver that reconnects resets the timecodes to 0; the stream's go on where the source's next
	// packet would have come (one interval after its last), so a player's timestamps keep growing
	@Test
	public void timecodesKeepGrowingAcrossAReset()
	{
		MediaStream stream = new MediaStream();
		// With size 0, each start completes a packet at once.
		stream.setVideoSize(0);
		stream.setAudioSize(0);
		stream.setVideoTC(5000, true);
		stream.startVideoPacket();
		stream.setAudioTC(4960, true);
		stream.startAudioPacket();
		stream.setAudioTC(4990, true);
		stream.startAudioPacket();
		// The last audio interval is 4990 - 4960 = 30. After the reset, 0 maps to 4990 + 30 =
		// 5020, and the relative 20 gives 5040.
		stream.resetTimecodes();
		stream.setAudioTC(0, true);
		stream.startAudioPacket();
		stream.setAudioTC(20, false);
		stream.startAudioPacket();
		List<AMFPacket> packets = stream.getPlayPackets();
		// Packets 0 to 2 are the video at 5000 and the audio at 4960 and 4990.
		assertEquals(5020, packets.get(3).getAbsTimecode());
		assertEquals(5040, packets.get(4).getAbsTimecode());
	}
}
