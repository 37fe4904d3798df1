package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lanteza.wms.server.TestServerHome.get;
import static com.lanteza.wms.server.TestServerHome.read;
import static com.lanteza.wms.server.TestMedia.push;
import static com.lanteza.wms.server.TestMedia.readInt;
import static com.lanteza.wms.server.TestMedia.videoFrame;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.TestMedia;
import com.lanteza.wms.server.TestServerHome;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

// Live streaming behind the licence check: a stream published in the JVM feeds its packetizer, and over a
// loopback HTTP connection to the vhost's host port the adapter serves the
// manifest, the bootstrap and fragments; a request for a stream not ready yet is parked and answered on
// a later tick with the session made for it, or dropped at its timeout.
public class LiveHTTPStreamingTest
{
	private static IApplicationInstance appInstance = null;
	private static HTTPStreamerAdapterSanJoseStreamer adapter = null;
	private static int port = 0;

	@BeforeClass
	public static void start() throws Exception
	{
		adapter = AdapterBehindCheck.start();
		appInstance = VHostSingleton.getInstance("_defaultVHost_").getApplication("live").getAppInstance("_definst_");
		port = TestServerHome.hostPort;
	}

	@Test
	public void servesManifestBootstrapAndFragmentsOfALiveStream() throws Exception
	{
		MediaStreamBase stream = TestMedia.publish(appInstance, "livecam", null);
		for (long tc = 0; tc < 10000; tc += 40)
		{
			push(stream, 9, tc, videoFrame(tc));
			push(stream, 8, tc+20, new byte[] {(byte)0xaf, 1, (byte)(tc/40), 7, 7});
		}

		Socket socket = new Socket("127.0.0.1", port);
		String f4m = new String(get(socket, "/live/livecam/manifest.f4m", 200), "UTF-8");
		Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(f4m.getBytes("UTF-8"))).getDocumentElement();
		String bootstrapUrl = ((Element)manifest.getElementsByTagName("bootstrapInfo").item(0)).getAttribute("url");
		String mediaUrl = ((Element)manifest.getElementsByTagName("media").item(0)).getAttribute("url");
		assertTrue(bootstrapUrl, bootstrapUrl.matches("playlist_w\\d+\\.abst"));
		assertTrue(mediaUrl, mediaUrl.matches("media_w\\d+\\.abst/"));

		// key frames every second, target 4000 ms: fragments 1 (0-4000) and 2 (4000-8000)
		byte[] abst = get(socket, "/live/livecam/"+bootstrapUrl, 200);
		assertEquals("abst", new String(abst, 4, 4, "ISO-8859-1"));
		int afrt = abst.length-(21+2*16);
		assertEquals("afrt", new String(abst, afrt+4, 4, "ISO-8859-1"));
		assertEquals(2, readInt(abst, afrt+17, 4));
		assertEquals(2, readInt(abst, afrt+21+16, 4));
		assertEquals(4000, readInt(abst, afrt+21+16+4, 8));
		assertEquals(4000, readInt(abst, afrt+21+16+12, 4));

		// fragment 2: an mdat of FLV tags: the codec configs, then the key frame at 4000 and the audio after it
		byte[] fragment = get(socket, "/live/livecam/"+mediaUrl+"Seg1-Frag2", 200);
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
			keyFrame |= fragment[pos] == 9 && timecode == 4000 && Arrays.equals(body, videoFrame(4000));
			audio |= fragment[pos] == 8 && timecode == 4020 && Arrays.equals(body, new byte[] {(byte)0xaf, 1, 100, 7, 7});
			assertEquals(size+11, readInt(fragment, pos+11+size, 4));
			pos += 11 + size + 4;
		}
		assertTrue(keyFrame && audio);
		assertEquals(2+100+100, tags);
		get(socket, "/live/livecam/"+mediaUrl+"Seg1-Frag9", 404);
		socket.close();
	}

	@Test
	public void parkedRequestIsAnsweredOnALaterTickOrDroppedAtItsTimeout() throws Exception
	{
		MediaStreamBase stream = TestMedia.publish(appInstance, "late", null);
		VHost vhost = (VHost)VHostSingleton.getInstance("_defaultVHost_");
		long sessions = vhost.getConnectionCounter().getCurrent();
		Socket socket = new Socket("127.0.0.1", port);
		OutputStream out = socket.getOutputStream();
		out.write("GET /live/late/manifest.f4m HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
		out.flush();
		Thread.sleep(600);
		assertEquals(0, socket.getInputStream().available());
		for (long tc = 0; tc <= 4000; tc += 1000)
			push(stream, 9, tc, videoFrame(tc));
		assertTrue(new String(read(socket, 200), "UTF-8").indexOf("<manifest") >= 0);
		// the replays took the session made on the first pass
		assertEquals(sessions+1, vhost.getConnectionCounter().getCurrent());

		TestMedia.publish(appInstance, "never", null);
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

	// A new session goes through the same validators as an RTMP connect: with the vhost's limit taken it
	// is refused (403), with room it is accepted.
	@Test
	public void sessionOverTheVHostConnectionLimitIsRefused() throws Exception
	{
		MediaStreamBase stream = TestMedia.publish(appInstance, "limited", null);
		for (long tc = 0; tc <= 4000; tc += 1000)
			push(stream, 9, tc, videoFrame(tc));
		VHost vhost = (VHost)VHostSingleton.getInstance("_defaultVHost_");
		Socket socket = new Socket("127.0.0.1", port);
		get(socket, "/live/limited/manifest.f4m", 200);
		vhost.setConnectionLimit((int)vhost.getConnectionCounter().getCurrent());
		try
		{
			get(socket, "/live/limited/manifest.f4m", 403);
		}
		finally
		{
			vhost.setConnectionLimit(0);
		}
		get(socket, "/live/limited/manifest.f4m", 200);
		socket.close();
	}
}
