package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lanteza.wms.server.TestMedia.concat;
import static com.lanteza.wms.server.TestMedia.indexOf;
import static com.lanteza.wms.server.TestMedia.push;
import static com.lanteza.wms.server.TestMedia.readInt;
import static com.lanteza.wms.server.TestMedia.videoFrame;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.AdapterBehindCheck;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseTest;
import com.lanteza.wms.server.TestMedia;
import com.lanteza.wms.server.TestServerHome;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

// The DVR job: a live stream published in the JVM is recorded by the DVR packetizer of conf/live/Application.xml
// into chunk files, and, behind the licence check, the adapter serves the DVR manifest, bootstrap and a fragment
// that carry the recorded packets, as its DVR player adapter builds them.
public class DvrRecordAndPlayTest
{
	@Test
	public void recordsLiveStreamAndServesItBehindTheCheck() throws Exception
	{
		File home = TestServerHome.start();
		IVHost vhost = VHostSingleton.getInstance("_defaultVHost_");
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		MediaStreamBase stream = TestMedia.publish(appInstance, "cam", metaData());
		for (long tc = 0; tc < 10000; tc += 40)
		{
			push(stream, 9, tc, videoFrame(tc));
			push(stream, 8, tc+20, new byte[] {(byte)0xaf, 1, (byte)(tc/40), 7, 7});
		}

		// chunks cut at the key frames at 4000 and 8000 ms
		File group = new File(home, "content/dvr/live/_definst_/cam/G-000000");
		for (String name : new String[] {"V-0000_00_00_000.ismv", "A-0000_00_00_000.isma", "V-0000_00_04_000.ismv", "A-0000_00_04_000.isma", "M-0000_00_00_000.ismm", "manifest.txt"})
			assertTrue(name, new File(group, name).length() > 0);
		assertTrue(!new File(group, "V-0000_00_08_000.ismv").exists());

		// The adapter's service answers 403 for any session (its per-session licence check leaves sessions
		// unvalidated), so its DVR player adapter is asked directly, as the adapter's onPlaylist and
		// onMediaFile ask it.
		HTTPStreamerAdapterSanJoseStreamer adapter = AdapterBehindCheck.install(vhost);
		Field field = HTTPStreamerAdapterSanJoseStreamer.class.getDeclaredField("dvrPlayerAdapter");
		field.setAccessible(true);
		IDvrPlayerAdapter dvrPlayer = (IDvrPlayerAdapter)field.get(adapter);
		String f4m = dvrPlayer.getAbsolutePlaylist("/live/cam/manifest.f4m", appInstance, "dvrfilestore", "cam", 0);
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(f4m.getBytes("UTF-8")));
		assertTrue(f4m, f4m.indexOf("url=\"DVRdvrfilestore_b125000_w{session-id}.abst//\"") > 0);

		// abst: one afrt with an entry per video chunk {first fragment id, timestamp, duration}
		byte[] abst = dvrPlayer.getAbsolutePlaylist("/live/cam/playlist_b125000_w1.abst", appInstance, "dvrfilestore", "cam", 0).getBytes("ISO-8859-1");
		assertEquals("abst", new String(abst, 4, 4, "ISO-8859-1"));
		int afrt = indexOf(abst, "afrt");
		int entries = afrt + 4 + 4 + 4 + 1 + 1;
		assertEquals(2, readInt(abst, entries, 4));
		assertEquals(0, readInt(abst, entries+4, 4));
		assertEquals(0, readInt(abst, entries+8, 8));
		assertEquals(4000, readInt(abst, entries+16, 4));
		assertEquals(1, readInt(abst, entries+20, 4));
		assertEquals(4000, readInt(abst, entries+24, 8));

		// the second fragment: an mdat of FLV tags holding the recorded key frame at 4000 ms and its audio (the
		// first audio packet of a chunk is placed at the chunk start)
		IDvrStore store = appInstance.getStreams().getDvrStore("dvrfilestore", false);
		LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)dvrPlayer.convertDvrChunks(store.getDvrEntryByIndex("cam", 9, 1), store.getDvrChunkByIndex("cam", 9, 1), store.getDvrEntryByIndex("cam", 8, 1), store.getDvrChunkByIndex("cam", 8, 1));
		byte[] fragment = LiveStreamPacketizerSanJoseTest.join(chunk);
		assertEquals("mdat", new String(fragment, 4, 4, "ISO-8859-1"));
		assertEquals(fragment.length, readInt(fragment, 0, 4));
		boolean keyFrame = false;
		boolean audio = false;
		for (int pos = 8; pos < fragment.length; )
		{
			int size = (int)readInt(fragment, pos+1, 3);
			long timecode = readInt(fragment, pos+4, 3) | ((fragment[pos+7] & 0xffL) << 24);
			byte[] body = Arrays.copyOfRange(fragment, pos+11, pos+11+size);
			keyFrame |= fragment[pos] == 9 && timecode == 4000 && Arrays.equals(body, videoFrame(4000));
			audio |= fragment[pos] == 8 && timecode == 4000 && Arrays.equals(body, new byte[] {(byte)0xaf, 1, 100, 7, 7});
			assertEquals(size+11, readInt(fragment, pos+11+size, 4));
			pos += 11 + size + 4;
		}
		assertTrue(keyFrame);
		assertTrue(audio);
	}

	private static byte[] metaData()
	{
		byte[] name = "onMetaData".getBytes();
		byte[] width = "width".getBytes();
		byte[] number = BufferUtils.decodeHexString("4050000000000000");
		return concat(new byte[] {2, 0, 10}, name, new byte[] {8, 0, 0, 0, 1, 0, 5}, width, new byte[] {0}, number, new byte[] {0, 0, 9});
	}
}
