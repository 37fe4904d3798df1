/*
 * Tests a live fragmenting packetizer by feeding it synthetic FLV-style tags through handlePacket,
 * then reading back the chunk range, one fragment's bytes and the bootstrap boxes it builds. Three
 * helpers support this: packetizer builds an instance with a given window, push sends one tag, and
 * join flattens a chunk's blocks into one array. A separate test parses fragment and streaming
 * URLs.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanteza.wms.server.TestMedia.packet;
import static com.lanteza.wms.server.TestMedia.readInt;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.SanJoseFragmentId;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.SanJoseStreamingURL;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

// The rules live fragmenting rests on: cutting at key frames near the target (by duration without
// video), the window, the live abst layout, and the ids carried in bootstrap and fragment URLs.
public class LiveStreamPacketizerSanJoseTest
{
	/**
	 * The "sanjoseMaxChunkCount" property sets how many fragments the window keeps. Every
	 * packetizer built here serves stream "cam".
	 */
	private static LiveStreamPacketizerSanJose packetizer(int window)
	{
		LiveStreamPacketizerItem item = new LiveStreamPacketizerItem("p", LiveStreamPacketizerSanJose.class.getName());
		item.getProperties().put("sanjoseMaxChunkCount", ""+window);
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.init("cam", "p", null, item);
		return packetizer;
	}

	/**
	 * The values become the tag body. Video calls pass five values, so each video tag is an
	 * 11-byte header, a 5-byte body and a 4-byte trailer.
	 */
	private static void push(LiveStreamPacketizerSanJose packetizer, int type, long tc, int... values)
	{
		packetizer.handlePacket(null, packet(type, tc, values));
	}

	@Test
	public void cutsAtKeyFramesPastTheTargetAndKeepsTheWindow()
	{
		LiveStreamPacketizerSanJose packetizer = packetizer(2);
		push(packetizer, 8, 0, 0xaf, 1, 1);		// opens a fragment, dropped once video shows up
		assertTrue(!packetizer.isPlaylistReady());
		// This sends 35 video tags. Those whose timecode is a multiple of 2500 start with 0x17
		// (FLV key frame); the rest start with 0x27 (inter frame).
		for (long tc = 0; tc <= 17000; tc += 500)
			push(packetizer, 9, tc, tc % 2500 == 0 ? 0x17 : 0x27, 1, 0, 0, 0);
		// key frames every 2500 ms, target 4000: cuts at 5000, 10000, 15000
		assertArrayEquals(new long[] {2, 3}, packetizer.getChunkRange());
		// The cuts at 5000, 10000 and 15000 close fragments 1, 2 and 3. A window of 2 keeps only 2
		// and 3, so fragment 1 is gone.
		assertNull(packetizer.getChunkByIndex(1));
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(3);
		byte[] fragment = join(chunk);
		assertEquals("mdat", new String(fragment, 4, 4));
		// The mdat size field must cover the whole joined fragment, header included.
		assertEquals(fragment.length, readInt(fragment, 0, 4));
		// ten video tags 10000..14500, the first a key frame
		assertEquals(8+10*(11+5+4), fragment.length);
		// The 3-byte timestamp sits 4 bytes into the first tag header, which follows the 8-byte
		// mdat header.
		assertEquals(10000, readInt(fragment, 8+4, 3));
		assertEquals(0x17, fragment[8+11] & 0xff);

		// without video, fragments are cut by duration
		LiveStreamPacketizerSanJose audioOnly = packetizer(10);
		// Audio tags arrive every 100 ms up to 8100. The assertion expects exactly two fragments,
		// 1 and 2, well inside a window of 10.
		for (long tc = 0; tc <= 8100; tc += 100)
			push(audioOnly, 8, tc, 0x2f, 1);
		assertArrayEquals(new long[] {1, 2}, audioOnly.getChunkRange());
	}

	@Test
	public void abstListsTheWindowAsLiveSegmentAndFragmentRuns()
	{
		LiveStreamPacketizerSanJose packetizer = packetizer(10);
		// Every tag is a key frame, so a cut can fall on any 1000 ms step.
		for (long tc = 0; tc <= 20000; tc += 1000)
			push(packetizer, 9, tc, 0x17, 1, 0, 0, 0);
		// cuts at 4000, 8000, 12000, 16000, 20000: fragments 1..5
		byte[] abst = packetizer.getABSTFullData();
		assertEquals(abst.length, readInt(abst, 0, 4));
		assertEquals("abst", new String(abst, 4, 4));
		assertEquals(5, readInt(abst, 12, 4));					// bootstrap version
		assertEquals(0x20, abst[16] & 0xff);				// live
		// The time scale is 1000, so all times are in milliseconds.
		assertEquals(1000, readInt(abst, 17, 4));
		assertEquals(20000, readInt(abst, 21, 8));				// current media time
		// 37 is the offset past the 8-byte SMPTE offset that follows the current media time.
		int pos = 37;
		assertEquals("cam", new String(abst, pos, 3));
		pos += 4 + 1 + 1 + 1 + 1;							// movie id, servers, qualities, drm, metadata
		assertEquals(1, abst[pos++]);
		assertEquals("asrt", new String(abst, pos+4, 4));
		// The asrt size is read so that pos can skip the whole box and land on the afrt count
		// byte.
		int asrtSize = (int)readInt(abst, pos, 4);
		assertEquals(1, readInt(abst, pos+13, 4));				// one run: segment 1 with 5 fragments
		assertEquals(1, readInt(abst, pos+17, 4));
		assertEquals(5, readInt(abst, pos+21, 4));
		pos += asrtSize;
		assertEquals(1, abst[pos++]);
		assertEquals("afrt", new String(abst, pos+4, 4));
		// The afrt box must end exactly at the end of the array.
		assertEquals(pos+readInt(abst, pos, 4), abst.length);
		assertEquals(5, readInt(abst, pos+17, 4));
		for (int i = 0; i < 5; i++)
		{
			// Each fragment run entry is 16 bytes: a 4-byte fragment number, an 8-byte start time
			// and a 4-byte duration.
			int entry = pos+21+i*16;
			assertEquals(i+1, readInt(abst, entry, 4));
			assertEquals(i*4000, readInt(abst, entry+4, 8));
			assertEquals(4000, readInt(abst, entry+12, 4));
		}
		// the first bootstrap lists only the newest fragments
		byte[] start = packetizer.getABSTStartData();
		// The afrt offset is counted back from the end, assuming exactly START_CHUNK_COUNT entries
		// follow. The count at +21 is then expected to be 3.
		int startAfrt = start.length-(4+4+4+4+1+4+LiveStreamPacketizerSanJose.START_CHUNK_COUNT*16);
		assertEquals("afrt", new String(start, startAfrt+4, 4));
		assertEquals(3, readInt(start, startAfrt+21, 4));
	}

	@Test
	public void urlsCarryBitrateSessionAndFragment()
	{
		// The bitrate comes from "_b", the session from "_w" and the fragment from "Frag". The
		// query string does not disturb parsing.
		SanJoseFragmentId id = SanJoseFragmentId.parseURL("/live/cam/media_b800000_w42.abst/Seg1-Frag7?x=1", true);
		assertEquals(800000, id.getBitrate());
		assertEquals("42", id.getSessionId());
		assertEquals(7, id.getFragmentId());
		// With the flag true, a URL without a Frag part yields null. With false, the bootstrap URL
		// on the next lines still gives its session.
		assertNull(SanJoseFragmentId.parseURL("/live/cam/media_w42.abst/Seg1", true));
		assertNull(SanJoseFragmentId.parseURL("/live/cam/manifest.f4m", false));
		assertEquals("42", SanJoseFragmentId.parseURL("/live/cam/playlist_w42.abst", false).getSessionId());

		// A segment count of 2 reads the app, the instance and the stream. The doubled slash
		// before the fragment part is tolerated.
		SanJoseStreamingURL url = new SanJoseStreamingURL("/live/inst/cam/media_w42.abst//Seg1-Frag7", 2);
		assertEquals("live", url.getAppName());
		assertEquals("inst", url.getAppInstanceName());
		assertEquals("cam", url.getStreamName());
		url = new SanJoseStreamingURL("/live/cam/manifest.f4m?a=1&b=2", 1);
		assertEquals("live", url.getAppName());
		assertNull(url.getAppInstanceName());
		assertEquals("cam", url.getStreamName());
		// The query string comes back without its leading "?".
		assertEquals("a=1&b=2", url.getQueryStr());
	}

	/**
	 * Each block contributes only its offset and length slice of its buffer.
	 */
	private static byte[] join(LiveStreamPacketizerSanJoseChunk chunk)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}
}
