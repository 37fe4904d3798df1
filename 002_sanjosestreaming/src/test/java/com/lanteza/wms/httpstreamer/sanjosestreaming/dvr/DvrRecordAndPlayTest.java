package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanteza.wms.server.TestServerHome.get;
import static com.lanteza.wms.server.TestMedia.concat;
import static com.lanteza.wms.server.TestMedia.indexOf;
import static com.lanteza.wms.server.TestMedia.push;
import static com.lanteza.wms.server.TestMedia.readInt;
import static com.lanteza.wms.server.TestMedia.videoFrame;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.AdapterBehindCheck;
import com.lanteza.wms.server.TestMedia;
import com.lanteza.wms.server.TestServerHome;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

// A live stream published in the JVM is recorded by the DVR packetizer of conf/live/Application.xml
// into chunk files, and, behind the licence check, the adapter serves over HTTP the DVR manifest, bootstrap and a
// fragment that carry the recorded packets.
public class DvrRecordAndPlayTest
{
	@Test
	public void recordsLiveStreamAndServesItBehindTheCheck() throws Exception
	{
		File home = TestServerHome.start();
		IVHost vhost = VHostSingleton.getInstance("_defaultVHost_");
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		MediaStreamBase stream = TestMedia.publish(appInstance, "cam", metaData());
		for (long tc = 0; tc < 13000; tc += 40)
		{
			push(stream, 9, tc, videoFrame(tc));
			push(stream, 8, tc+20, new byte[] {(byte)0xaf, 1, (byte)(tc/40), 7, 7});
		}

		// chunks cut at the key frames at 4000, 8000 and 12000 ms
		File group = new File(home, "content/dvr/live/_definst_/cam/G-000000");
		for (String name : new String[] {"V-0000_00_00_000.ismv", "A-0000_00_00_000.isma", "V-0000_00_08_000.ismv", "A-0000_00_08_000.isma", "M-0000_00_00_000.ismm", "manifest.txt"})
			assertTrue(name, new File(group, name).length() > 0);
		assertTrue(!new File(group, "V-0000_00_12_000.ismv").exists());

		// the delta bootstrap 4 s back from the live point (8000 ms) lists the chunks from 4000 ms on; an unknown
		// store, or a stream with no chunk yet, has none
		DvrPlayerAdapterSanJose player = new DvrPlayerAdapterSanJose();
		byte[] back = player.getDeltaPlaylist("cam.abst", appInstance, "dvrfilestore", "cam", -4).getBytes("ISO-8859-1");
		int backEntries = indexOf(back, "afrt") + 4 + 4 + 4 + 1 + 1;
		assertEquals(2, readInt(back, backEntries, 4));
		assertEquals(4000, readInt(back, backEntries+8, 8));
		assertNull(player.getDeltaPlaylist("cam.abst", appInstance, "nostore", "cam", 0));
		push(TestMedia.publish(appInstance, "nochunk", null), 9, 0, videoFrame(0));
		assertNull(player.getAbsolutePlaylist("nochunk.abst", appInstance, "dvrfilestore", "nochunk", 0));

		// behind the licence check, the adapter serves the DVR manifest, its bootstrap and fragments on the host port
		AdapterBehindCheck.install(vhost);
		Socket socket = new Socket("127.0.0.1", TestServerHome.hostPort);
		byte[] f4m = get(socket, "/live/cam/manifest.f4m?DVR=dvrfilestore&time=0", 200);
		Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(f4m)).getDocumentElement();
		String bootstrapUrl = ((Element)manifest.getElementsByTagName("bootstrapInfo").item(0)).getAttribute("url");
		String mediaUrl = ((Element)manifest.getElementsByTagName("media").item(0)).getAttribute("url");
		assertTrue(mediaUrl, mediaUrl.matches("DVRdvrfilestore_b125000_w\\d+\\.abst//"));

		// abst: one afrt with an entry per video chunk {first fragment id, timestamp, duration}
		byte[] abst = get(socket, "/live/cam/"+bootstrapUrl, 200);
		assertEquals("abst", new String(abst, 4, 4, "ISO-8859-1"));
		int afrt = indexOf(abst, "afrt");
		int entries = afrt + 4 + 4 + 4 + 1 + 1;
		assertEquals(3, readInt(abst, entries, 4));
		assertEquals(0, readInt(abst, entries+4, 4));
		assertEquals(0, readInt(abst, entries+8, 8));
		assertEquals(4000, readInt(abst, entries+16, 4));
		assertEquals(1, readInt(abst, entries+20, 4));
		assertEquals(4000, readInt(abst, entries+24, 8));

		// fragment 1: an mdat of FLV tags holding the recorded key frame at 4000 ms and its audio (the first audio
		// packet of a chunk is placed at the chunk start)
		byte[] fragment = get(socket, "/live/cam/"+mediaUrl+"Seg1-Frag1", 200);
		socket.close();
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
