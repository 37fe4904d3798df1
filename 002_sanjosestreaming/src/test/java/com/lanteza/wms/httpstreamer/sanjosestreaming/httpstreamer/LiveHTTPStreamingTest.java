package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.TestServerHome;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

// The live job behind the licence check: a stream published in the JVM feeds its packetizer, and over a
// loopback HTTP connection to the vhost's host port the adapter serves the
// manifest, the bootstrap and fragments; a request for a stream not ready yet is parked and answered on
// a later tick, or dropped at its timeout.
public class LiveHTTPStreamingTest
{
	private static final String AVCC = "0142c00affe100176742c00ad9047b011000000300100000030320f122648001000568cb83cb20";

	private static VHost vhost = null;
	private static IApplicationInstance appInstance = null;
	private static HTTPStreamerAdapterSanJoseStreamer adapter = null;
	private static int port = 0;

	@BeforeClass
	public static void start() throws Exception
	{
		TestServerHome.start();
		vhost = (VHost)VHostSingleton.getInstance("_defaultVHost_");
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		adapter = AdapterBehindCheck.install(vhost);

		port = TestServerHome.hostPort;
	}

	@Test
	public void servesManifestBootstrapAndFragmentsOfALiveStream() throws Exception
	{
		MediaStreamBase stream = publish("cam");
		for (long tc = 0; tc < 10000; tc += 40)
		{
			push(stream, 9, tc, frame(tc));
			push(stream, 8, tc+20, new byte[] {(byte)0xaf, 1, (byte)(tc/40), 7, 7});
		}

		Socket socket = new Socket("127.0.0.1", port);
		String f4m = new String(get(socket, "/live/cam/manifest.f4m", 200), "UTF-8");
		Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(f4m.getBytes("UTF-8"))).getDocumentElement();
		String bootstrapUrl = ((Element)manifest.getElementsByTagName("bootstrapInfo").item(0)).getAttribute("url");
		String mediaUrl = ((Element)manifest.getElementsByTagName("media").item(0)).getAttribute("url");
		assertTrue(bootstrapUrl, bootstrapUrl.matches("playlist_w\\d+\\.abst"));
		assertTrue(mediaUrl, mediaUrl.matches("media_w\\d+\\.abst/"));

		// key frames every second, target 4000 ms: fragments 1 (0-4000) and 2 (4000-8000)
		byte[] abst = get(socket, "/live/cam/"+bootstrapUrl, 200);
		assertEquals("abst", new String(abst, 4, 4, "ISO-8859-1"));
		int afrt = abst.length-(21+2*16);
		assertEquals("afrt", new String(abst, afrt+4, 4, "ISO-8859-1"));
		assertEquals(2, readInt(abst, afrt+17, 4));
		assertEquals(2, readInt(abst, afrt+21+16, 4));
		assertEquals(4000, readInt(abst, afrt+21+16+4, 8));
		assertEquals(4000, readInt(abst, afrt+21+16+12, 4));

		// fragment 2: an mdat of FLV tags: the codec configs, then the key frame at 4000 and the audio after it
		byte[] fragment = get(socket, "/live/cam/"+mediaUrl+"Seg1-Frag2", 200);
		assertEquals("mdat", new String(fragment, 4, 4, "ISO-8859-1"));
		assertEquals(fragment.length, readInt(fragment, 0, 4));
		int tags = 0;
		boolean keyFrame = false;
		boolean audio = false;
		for (int pos = 8; pos < fragment.length; tags++)
		{
			int size = (int)readInt(fragment, pos+1, 3);
			long timecode = readInt(fragment, pos+4, 3) | ((fragment[pos+7] & 0xffL) << 24);
			byte[] body = Arrays.copyOfRange(fragment, pos+11, pos+11+size);
			keyFrame |= fragment[pos] == 9 && timecode == 4000 && Arrays.equals(body, frame(4000));
			audio |= fragment[pos] == 8 && timecode == 4020 && Arrays.equals(body, new byte[] {(byte)0xaf, 1, 100, 7, 7});
			assertEquals(size+11, readInt(fragment, pos+11+size, 4));
			pos += 11 + size + 4;
		}
		assertTrue(keyFrame && audio);
		assertEquals(2+100+100, tags);
		get(socket, "/live/cam/"+mediaUrl+"Seg1-Frag9", 404);
		socket.close();
	}

	@Test
	public void parkedRequestIsAnsweredOnALaterTickOrDroppedAtItsTimeout() throws Exception
	{
		MediaStreamBase stream = publish("late");
		Socket socket = new Socket("127.0.0.1", port);
		OutputStream out = socket.getOutputStream();
		out.write("GET /live/late/manifest.f4m HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
		out.flush();
		Thread.sleep(600);
		assertEquals(0, socket.getInputStream().available());
		for (long tc = 0; tc <= 4000; tc += 1000)
			push(stream, 9, tc, frame(tc));
		assertTrue(new String(read(socket, 200), "UTF-8").indexOf("<manifest") >= 0);

		publish("never");
		int requestTimeout = adapter.requestTimeout;
		adapter.requestTimeout = 500;
		try
		{
			long start = System.currentTimeMillis();
			get(socket, "/live/never/manifest.f4m", 404);
			assertTrue(System.currentTimeMillis()-start >= 500);
		}
		finally
		{
			adapter.requestTimeout = requestTimeout;
		}
		socket.close();
	}

	private static MediaStreamBase publish(String name)
	{
		MediaStreamBase stream = (MediaStreamBase)MediaStreamFactory.createStream("live", appInstance.getStreams(), 1);
		stream.setName(name);
		push(stream, 9, 0, concat(new byte[] {0x17, 0, 0, 0, 0}, BufferUtils.decodeHexString(AVCC)));
		push(stream, 8, 0, new byte[] {(byte)0xaf, 0, 0x12, 0x10});
		return stream;
	}

	private static byte[] get(Socket socket, String path, int code) throws Exception
	{
		OutputStream out = socket.getOutputStream();
		out.write(("GET "+path+" HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
		out.flush();
		return read(socket, code);
	}

	// One response: checks the status code and returns the Content-Length body.
	private static byte[] read(Socket socket, int code) throws Exception
	{
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		while (!header.toString("ISO-8859-1").endsWith("\r\n\r\n"))
			header.write(in.read());
		String headerStr = header.toString("ISO-8859-1");
		assertTrue(headerStr, headerStr.startsWith("HTTP/1.1 "+code+" "));
		int len = Integer.parseInt(headerStr.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
		byte[] body = new byte[len];
		for (int off = 0; off < len; )
			off += in.read(body, off, len-off);
		return body;
	}

	private static byte[] frame(long tc)
	{
		boolean key = tc % 1000 == 0;
		return new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)(tc/40), (byte)(tc%256)};
	}

	private static void push(MediaStreamBase stream, int type, long tc, byte[] data)
	{
		if (type == 9)
		{
			stream.setVideoTC(tc, true);
			stream.setVideoSize(data.length);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, data.length);
		}
		else
		{
			stream.setAudioTC(tc, true);
			stream.setAudioSize(data.length);
			stream.startAudioPacket();
			stream.addAudioData(data, 0, data.length);
		}
	}




	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts)
			all.write(part, 0, part.length);
		return all.toByteArray();
	}

	private static long readInt(byte[] data, int pos, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[pos+i] & 0xff);
		return value;
	}
}
