package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lanteza.wms.server.TestServerHome.get;
import static com.lanteza.wms.server.TestMedia.indexOf;
import static com.lanteza.wms.server.TestMedia.readInt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.AdapterBehindCheck;
import com.lanteza.wms.server.TestServerHome;
import com.lanteza.wms.vhost.VHostSingleton;

// On-demand streaming behind the licence check: an FLV file in the content folder of an application of stream
// type "default", served through the host port as a manifest, a bootstrap and fragments of FLV tags.
public class FileStreamingTest
{
	@Test
	public void servesRecordedFileAsFragments() throws Exception
	{
		AdapterBehindCheck.start();
		writeFLV(new File(VHostSingleton.getInstance("_defaultVHost_").getHomePath(), "content/clip.flv"));
		Socket socket = new Socket("127.0.0.1", TestServerHome.hostPort);
		socket.setSoTimeout(10000);

		String f4m = new String(get(socket, "/vod/clip.flv/manifest.f4m", 200), "UTF-8");
		assertTrue(f4m, f4m.indexOf("<duration>9.98</duration>") > 0 && f4m.indexOf("<streamType>recorded</streamType>") > 0);
		String bootstrapUrl = f4m.replaceAll("(?s).*<bootstrapInfo [^>]*url=\"([^\"]*)\".*", "$1");
		String mediaUrl = f4m.replaceAll("(?s).*<media url=\"([^\"]*)\".*", "$1");

		// recorded profile: not live; one segment of three fragments cut at the key frames at 4000 and 8000 ms
		byte[] abst = get(socket, "/vod/clip.flv/"+bootstrapUrl, 200);
		assertEquals("abst", new String(abst, 4, 4, "ISO-8859-1"));
		assertEquals(0, abst[16] & 0x20);
		int asrt = indexOf(abst, "asrt");
		assertEquals(3, readInt(abst, asrt+4+4+1+4+4, 4));
		int entries = indexOf(abst, "afrt")+4+4+4+1+4;
		long[][] fragments = {{1, 0, 4000}, {2, 4000, 4000}, {3, 8000, 1980}};
		assertEquals(3, readInt(abst, entries-4, 4));
		for (int i = 0; i < 3; i++)
			assertArrayEquals(fragments[i], new long[] {readInt(abst, entries+i*16, 4), readInt(abst, entries+i*16+4, 8), readInt(abst, entries+i*16+12, 4)});

		// fragment 2: the codec config tags stamped 4000, then every tag from the key frame at 4000 up to 8000
		byte[] fragment = get(socket, "/vod/clip.flv/"+mediaUrl+"Seg1-Frag2", 200);
		assertEquals("mdat", new String(fragment, 4, 4, "ISO-8859-1"));
		assertEquals(fragment.length, readInt(fragment, 0, 4));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		writeTag(expected, 9, 4000, videoConfig());
		writeTag(expected, 8, 4000, audioConfig());
		for (long tc = 4000; tc < 8000; tc += 40)
		{
			writeTag(expected, 9, tc, frame(tc));
			writeTag(expected, 8, tc+20, audio(tc));
		}
		assertArrayEquals(expected.toByteArray(), Arrays.copyOfRange(fragment, 8, fragment.length));

		get(socket, "/vod/nosuch.flv/manifest.f4m", 404);
		socket.close();
	}

	// An FLV file of 10 s: metadata, codec config, then a video frame every 40 ms (a key frame every second)
	// each followed by an audio frame 20 ms later.
	static File writeFLV(File file) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
		writeTag(out, 18, 0, new byte[] {2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a', 8, 0, 0, 0, 0, 0, 0, 9});
		writeTag(out, 9, 0, videoConfig());
		writeTag(out, 8, 0, audioConfig());
		for (long tc = 0; tc < 10000; tc += 40)
		{
			writeTag(out, 9, tc, frame(tc));
			writeTag(out, 8, tc+20, audio(tc));
		}
		FileOutputStream fileOut = new FileOutputStream(file);
		fileOut.write(out.toByteArray());
		fileOut.close();
		return file;
	}

	private static byte[] videoConfig()
	{
		return new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x0a};
	}

	private static byte[] audioConfig()
	{
		return new byte[] {(byte)0xaf, 0, 0x12, 0x10};
	}

	private static byte[] frame(long tc)
	{
		return new byte[] {(byte)(tc % 1000 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0x65, (byte)(tc/40)};
	}

	private static byte[] audio(long tc)
	{
		return new byte[] {(byte)0xaf, 1, (byte)(tc/40), 7};
	}

	private static void writeTag(ByteArrayOutputStream out, int type, long tc, byte[] body)
	{
		byte[] header = {(byte)type, 0, (byte)(body.length >> 8), (byte)body.length, (byte)(tc >> 16), (byte)(tc >> 8), (byte)tc, (byte)(tc >> 24), 0, 0, 0};
		out.write(header, 0, header.length);
		out.write(body, 0, body.length);
		int size = 11+body.length;
		out.write(new byte[] {0, 0, (byte)(size >> 8), (byte)size}, 0, 4);
	}
}
