/*
 * Runs ICY pulls through the running test server and also tests the decoder on its own. Each pull
 * test starts a one-shot socket source that serves a canned ICY or HTTP response. It asks the live
 * application to start a "shoutcast" media caster on that URL, polls the stream's play packets
 * until enough audio and script-data packets have arrived, and stops the caster in finally. The
 * decoder tests skip the server: they feed a ShoutCastDecoder byte arrays in chunks of cycling
 * sizes and check what a Recorder collected. The helpers build the bodies: back-to-back MP3 or
 * ADTS frames carrying a marker byte, metadata blocks, and audio with a block after every metaint
 * bytes.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.*;
import static com.lanteza.wms.server.TestMedia.concat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.TestServerHome;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

// The ICY pull as the server runs it: ApplicationInstance.startMediaCasterStream with the shipped "shoutcast"
// type -> MediaCasterStreamManager -> ShoutCastReceiver -> session handler -> decoder -> live stream packets;
// then the decoder's rules (frames across buffer boundaries, metadata blocks) and the redirect.
public class ShoutCastReceiverTest
{
	/**
	 * The MPEG frame length 144*128000/44100 = 417.96, cut to 417 with no padding byte; every
	 * helper offset and expected packet size below is a multiple of it.
	 */
	private static final int MP3_FRAME = 417;		// MPEG-1 layer III, 128 kbps, 44.1 kHz, no padding
	/**
	 * Holds the sockets accepted by the source threads; the listening sockets go in servers. JUnit
	 * builds a fresh instance per test, so both lists start empty and closeSources closes only
	 * that test's sockets.
	 */
	private List<Socket> sockets = new ArrayList<Socket>();
	private List<ServerSocket> servers = new ArrayList<ServerSocket>();

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServerHome.start();
	}

	@After
	public void closeSources() throws Exception
	{
		// Closing the accepted sockets ends the sources' connections; closing the listeners frees
		// their ports, and any accept still waiting then throws and ends its thread.
		for(Socket socket : sockets)
			socket.close();
		for(ServerSocket server : servers)
			server.close();
	}

	private static ApplicationInstance appInstance()
	{
		IVHost vhost = VHostSingleton.getInstance("_defaultVHost_");
		// Sets the shoutcast caster definition's reconnectWaitTime property to 100 each time the
		// live application's _definst_ instance is fetched.
		vhost.getMediaCasterList().getMediaCasterDef("shoutcast").getProperties().put("reconnectWaitTime", 100);
		return (ApplicationInstance)vhost.getApplication("live").getAppInstance("_definst_");
	}

	/**
	 * Builds count 417-byte MP3 frames that are zero except the four header bytes; byte 4 holds
	 * the frame index so a frame can be told apart after decoding, e.g. frame 39 carries 39 at its
	 * offset 4.
	 */
	private static byte[] mp3Frames(int count)
	{
		byte[] audio = new byte[count*MP3_FRAME];
		for(int i=0;i<count;i++)
		{
			audio[i*MP3_FRAME] = (byte)0xff;
			audio[i*MP3_FRAME+1] = (byte)0xfb;
			audio[i*MP3_FRAME+2] = (byte)0x90;
			audio[i*MP3_FRAME+3] = (byte)0xc0;		// mono
			audio[i*MP3_FRAME+4] = (byte)i;
		}
		return audio;
	}

	/**
	 * Builds one ADTS frame of exactly size bytes with a 7-byte header and mark in byte 7; the
	 * 13-bit frame length is split across bytes 3 to 5. For size 371, byte 3 is 0x80 (371>>11 is
	 * 0), byte 4 is 371>>3 = 46, and byte 5 is (371&7)<<5 = 96 ORed with 0x1f, giving 0x7f.
	 */
	private static byte[] adtsFrame(int size, int mark)
	{
		byte[] frame = new byte[size];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xf1;
		frame[2] = (byte)0x50;						// AAC LC, 44.1 kHz
		frame[3] = (byte)(0x80 | ((size >> 11) & 0x03));	// 2 channels
		frame[4] = (byte)((size >> 3) & 0xff);
		frame[5] = (byte)(((size & 0x07) << 5) | 0x1f);
		frame[6] = (byte)0xfc;
		frame[7] = (byte)mark;
		return frame;
	}

	/**
	 * Builds a metadata block: a length byte counting 16-byte units, then the ISO-8859-1 text
	 * zero-padded to that many units. "StreamTitle='Test Title';StreamUrl='';" is 38 bytes, so
	 * (38+15)/16 = 3 units, giving a length byte of 3 and a 49-byte block.
	 */
	private static byte[] metaBlock(String text) throws Exception
	{
		byte[] bytes = text.getBytes("8859_1");
		int blocks = (bytes.length+15)/16;
		byte[] block = new byte[1+blocks*16];
		block[0] = (byte)blocks;
		System.arraycopy(bytes, 0, block, 1, bytes.length);
		return block;
	}

	// The audio with a metadata block after every metaInt bytes: the given blocks first, then empty ones.
	private static byte[] interleave(byte[] audio, int metaInt, byte[]... blocks)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0;
		for(int pos=0;pos<audio.length;pos+=metaInt)
		{
			out.write(audio, pos, Math.min(metaInt, audio.length-pos));
			// A block follows only a full metaInt run, and a trailing shorter run gets none. With
			// 41 frames (17097 bytes) and metaInt 1000, 17 blocks follow and the last 97 audio
			// bytes end the body.
			if (pos+metaInt <= audio.length)
			{
				// A one-byte zero array is a block of length zero, which carries no metadata.
				byte[] block = n < blocks.length ? blocks[n++] : new byte[1];
				out.write(block, 0, block.length);
			}
		}
		return out.toByteArray();
	}

	// A source on a free port that reads one request, keeps its text in request[0] and sends the response.
	private int source(final byte[] response, final String[] request) throws Exception
	{
		// Port 0 lets the system pick a free port, which is returned for the test to put in its
		// URL.
		final ServerSocket server = new ServerSocket(0);
		servers.add(server);
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				// Any exception, such as the listener being closed before a connection arrives,
				// ends the thread quietly and leaves request[0] null.
				try
				{
					Socket socket = server.accept();
					// Recorded so that closeSources closes this connection after the test.
					sockets.add(socket);
					InputStream in = socket.getInputStream();
					StringBuilder text = new StringBuilder();
					// Reads one byte at a time up to the blank line that ends the request headers;
					// nothing after it is read.
					while(!text.toString().endsWith("\r\n\r\n"))
						text.append((char)in.read());
					request[0] = text.toString();
					OutputStream out = socket.getOutputStream();
					out.write(response);
					out.flush();
				}
				catch(Exception e)
				{
				}
			}
		});
		// A daemon thread, so a source still blocked in accept does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	/**
	 * Polls the named stream every 50 ms, at most 100 times (about 5 s), until it holds at least
	 * audioCount audio packets and one script-data packet. An absent stream counts as no packets,
	 * and the last list seen is returned even when the wait runs out, so the caller's assertions
	 * report the shortfall.
	 */
	private static List<AMFPacket> waitForPackets(ApplicationInstance appInstance, String name, int audioCount) throws Exception
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		for(int i=0;i<100;i++)
		{
			IMediaStream stream = appInstance.getStreams().getStream(name);
			packets = stream == null ? new ArrayList<AMFPacket>() : stream.getPlayPackets();
			if (count(packets, AMFPacket.FLV_TAGTYPE_AUDIO) >= audioCount && count(packets, AMFPacket.FLV_TAGTYPE_SCRIPTDATA) > 0)
				break;
			Thread.sleep(50);
		}
		return packets;
	}

	private static int count(List<AMFPacket> packets, int type)
	{
		int n = 0;
		for(AMFPacket packet : packets)
			if (packet.getType() == type)
				n++;
		return n;
	}

	@Test
	public void pullsIcySourceIntoLiveStream() throws Exception
	{
		// The title block follows the first 1000 audio bytes and 16 empty blocks follow the rest.
		byte[] body = interleave(mp3Frames(41), 1000, metaBlock("StreamTitle='Test Title';StreamUrl='';"));
		String[] request = new String[1];
		// icy-metaint 1000 matches the interleave spacing above; the decoder relies on this value
		// to find the blocks.
		int port = source(concat("ICY 200 OK\r\nicy-name:Test Radio\r\nicy-metaint:1000\r\ncontent-type:audio/mpeg\r\n\r\n".getBytes(), body), request);
		String name = "http://127.0.0.1:"+port+"/radio.mp3";

		ApplicationInstance appInstance = appInstance();
		assertTrue(appInstance.startMediaCasterStream(name, "shoutcast"));
		// The caster map keys the stream by its name with an "flv:" prefix.
		assertTrue(appInstance.getMediaCasterStreams().getMediaCaster("flv:"+name).getMediaCaster() instanceof ShoutCastReceiver);
		try
		{
			List<AMFPacket> packets = waitForPackets(appInstance, name, 10);
			// The receiver must send an HTTP/1.0 GET for the URL path and ask for interleaved
			// metadata; on failure the message shows the whole request.
			assertTrue(request[0], request[0].startsWith("GET /radio.mp3 HTTP/1.0\r\n") && request[0].contains("\r\nIcy-MetaData: 1\r\n"));

			// 40 complete frames (the last waits for the next sync word), four to a packet
			assertEquals(10, count(packets, AMFPacket.FLV_TAGTYPE_AUDIO));
			AMFPacket audio = packets.get(packets.size()-1);
			// One tag byte before four frames: 1+4*417 = 1669.
			assertEquals(1+4*MP3_FRAME, audio.getSize());
			assertEquals(0x2e, audio.getData()[0] & 0xff);		// MP3, 44 kHz, 16 bit, mono
			assertEquals(0xff, audio.getData()[1] & 0xff);
			// The last packet holds frames 36 to 39, so the marker of its fourth frame, at
			// 1+3*417+4, is 39.
			assertEquals(39, audio.getData()[1+3*MP3_FRAME+4]);

			// Every script-data packet must be an onMetaData call carrying the parsed title.
			for(AMFPacket packet : packets)
			{
				if (packet.getType() != AMFPacket.FLV_TAGTYPE_SCRIPTDATA)
					continue;
				AMFDataList data = new AMFDataList(packet.getData());
				assertEquals("onMetaData", data.get(0).getValue());
				assertEquals("Test Title", data.getObject(1).getString("StreamTitle"));
			}

			// a player joining now gets the ICY header and the latest title first
			List<AMFPacket> start = new ArrayList<AMFPacket>();
			// onStreamStart fills start with what a new player gets before live data, stamped with
			// the last audio timecode.
			appInstance.getStreams().getStream(name).getMetaDataProvider().onStreamStart(start, audio.getAbsTimecode());
			assertEquals(2, start.size());
			assertEquals("onHeaderData", new AMFDataList(start.get(0).getData()).get(0).getValue());
			assertEquals("Test Radio", new AMFDataList(start.get(0).getData()).getObject(1).getString("icy-name"));
			assertEquals("Test Title", new AMFDataList(start.get(1).getData()).getObject(1).getString("StreamTitle"));
		}
		finally
		{
			// Stopping in finally keeps a failed assertion from leaving a running caster behind
			// for the next test.
			appInstance.stopMediaCasterStream(name);
		}
		// After the stop, both the caster entry and the live stream are gone.
		assertNull(appInstance.getMediaCasterStreams().getMediaCaster("flv:"+name));
		assertNull(appInstance.getStreams().getStream(name));
	}

	@Test
	public void followsRedirect() throws Exception
	{
		String[] request = new String[1];
		// The real source sends 21 frames, which give 20 complete frames and so 5 packets of four.
		int port = source(concat("ICY 200 OK\r\nicy-metaint:1000\r\n\r\n".getBytes(), interleave(mp3Frames(21), 1000, metaBlock("StreamTitle='Moved';"))), request);
		String[] first = new String[1];
		// A second source answers the first request with a 302 whose Location points at the real
		// source, with its own path and query string.
		int redirectPort = source(("HTTP/1.0 302 Found\r\nLocation: http://127.0.0.1:"+port+"/moved.mp3?x=1\r\n\r\n").getBytes(), first);
		String name = "http://127.0.0.1:"+redirectPort+"/radio.mp3";

		ApplicationInstance appInstance = appInstance();
		assertTrue(appInstance.startMediaCasterStream(name, "shoutcast"));
		try
		{
			List<AMFPacket> packets = waitForPackets(appInstance, name, 5);
			// The first request goes to the original path; the second uses the Location's path and
			// keeps its query.
			assertTrue(first[0].startsWith("GET /radio.mp3 "));
			assertTrue(request[0], request[0].startsWith("GET /moved.mp3?x=1 "));
			assertEquals(5, count(packets, AMFPacket.FLV_TAGTYPE_AUDIO));
		}
		finally
		{
			appInstance.stopMediaCasterStream(name);
		}
	}

	// conf/StartupStreams.xml: an ICY pull listed there starts with the vhost.
	@Test
	public void startupStreamStartsWithTheVHost() throws Exception
	{
		int port = source(concat("ICY 200 OK\r\nicy-metaint:1000\r\n\r\n".getBytes(), interleave(mp3Frames(21), 1000, metaBlock("StreamTitle='Startup';"))), new String[1]);
		String name = "http://127.0.0.1:"+port+"/radio.mp3";
		// StartupStreams.xml is replaced by a one-entry file naming this pull, and the shipped
		// bytes are written back in finally whether or not the vhost restart succeeded.
		File file = new File(TestServerHome.home, "conf/StartupStreams.xml");
		byte[] shipped = Files.readAllBytes(file.toPath());
		Files.write(file.toPath(), ("<Root><StartupStreams><StartupStream><Application>live/_definst_</Application><MediaCasterType>shoutcast</MediaCasterType>"
			+"<StreamName>"+name+"</StreamName></StartupStream></StartupStreams></Root>").getBytes("UTF-8"));
		try
		{
			// No startMediaCasterStream call is made here; the packets must come from the stream
			// listed in the file when the vhost starts again.
			Server.getInstance().stopVHost("_defaultVHost_");
			Server.getInstance().startVHost("_defaultVHost_");
		}
		finally
		{
			Files.write(file.toPath(), shipped);
		}
		ApplicationInstance appInstance = appInstance();
		try
		{
			assertEquals(5, count(waitForPackets(appInstance, name, 5), AMFPacket.FLV_TAGTYPE_AUDIO));
		}
		finally
		{
			// The caster started by the vhost is stopped by name in the same way as one started
			// directly.
			appInstance.stopMediaCasterStream(name);
		}
	}

	/**
	 * Test double for both decoder callbacks. It keeps each header and metadata map, one line of
	 * text per codec-config, AAC or MP3 event, and the bytes of every frame in arrival order.
	 */
	static class Recorder implements IShoutCastFrameReceiver, IShoutCastMetaDataListener
	{
		List<Map<String, String>> headers = new ArrayList<Map<String, String>>();
		List<Map<String, String>> metaData = new ArrayList<Map<String, String>>();
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		List<String> calls = new ArrayList<String>();

		public String getCharacterEncoding()
		{
			return "8859_1";
		}

		public void doRedirect(String redirectURL)
		{
		}

		public void onHeaderData(Map<String, String> map)
		{
			headers.add(map);
		}

		public void onMetaData(Map<String, String> map)
		{
			metaData.add(map);
		}

		public void onCodecConfigAAC(AACFrame aacFrame, byte[] frameData, long offset)
		{
			calls.add("config "+aacFrame.getSampleRate()+" "+aacFrame.getChannels());
		}

		public void onFrameAAC(AACFrame aacFrame, byte[] frameData, long offset)
		{
			calls.add("aac "+aacFrame.getSize()+" "+aacFrame.getSampleCount());
			// AAC frames arrive as a buffer plus an offset, so only getSize bytes starting at the
			// offset are kept.
			frames.write(frameData, (int)offset, aacFrame.getSize());
		}

		public void onFrameMP3(int samplerate, int samples, int channels, byte[] frameData, byte[] header, byte[] siabuf)
		{
			// The entry gives sample rate, samples per frame, channels, the first header byte in
			// hex and the frame length, e.g. "mp3 44100 1152 1 2e 417".
			calls.add("mp3 "+samplerate+" "+samples+" "+channels+" "+Integer.toHexString(header[0] & 0xff)+" "+frameData.length);
			frames.write(frameData, 0, frameData.length);
		}

		public void onTrim()
		{
		}
	}

	/**
	 * Feeds stream to a fresh decoder in pieces whose sizes cycle through chunks, cutting the last
	 * piece to what remains; chunks must not be empty. With 1, 7, 300, 13 the pieces are 1, 7,
	 * 300, 13, 1, 7, ... bytes. Each piece is a new array passed at offset 0, so the decoder must
	 * keep any partial header, frame or block itself between calls.
	 */
	private static Recorder decode(byte[] stream, int... chunks)
	{
		Recorder recorder = new Recorder();
		ShoutCastDecoder decoder = new ShoutCastDecoder(recorder, recorder);
		int pos = 0;
		for(int i=0;pos<stream.length;i++)
		{
			int len = Math.min(chunks[i % chunks.length], stream.length-pos);
			decoder.addData(Arrays.copyOfRange(stream, pos, pos+len), 0, len);
			pos += len;
		}
		return recorder;
	}

	@Test
	public void findsFramesAcrossBufferBoundaries() throws Exception
	{
		// junk before the first sync word is skipped; every complete frame but the last comes out whole
		byte[] mp3 = mp3Frames(6);
		// The three bytes 1, 0xff, 2 before the frames include a lone 0xff that does not start a
		// valid frame header.
		Recorder recorder = decode(concat("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(), new byte[] {1, (byte)0xff, 2}, mp3), 1, 7, 300, 13);
		// Six frames give five events; the sixth has no sync word after it.
		assertEquals(5, recorder.calls.size());
		assertEquals("mp3 44100 1152 1 2e 417", recorder.calls.get(0));
		// The five frames come out byte for byte, with none of the response header or the junk.
		assertArrayEquals(Arrays.copyOf(mp3, 5*MP3_FRAME), recorder.frames.toByteArray());
		// The status code of the response line is reported as a "status" header entry.
		assertEquals("200", recorder.headers.get(0).get("status"));

		// Frame sizes 200, 371, 9 and 100, marked 1 to 4.
		byte[] aac = concat(adtsFrame(200, 1), adtsFrame(371, 2), adtsFrame(9, 3), adtsFrame(100, 4));
		recorder = decode(concat("ICY 200 OK\r\ncontent-type: audio/aacp\r\n\r\n".getBytes(), aac), 5, 64, 2);
		// One codec config from the first frame's header comes first, then one event of 1024
		// samples per frame; the 100-byte frame is held back for lack of a following frame.
		assertEquals(Arrays.asList("config 44100 2", "aac 200 1024", "aac 371 1024", "aac 9 1024"), recorder.calls);
		// 200+371+9 = 580 bytes.
		assertArrayEquals(Arrays.copyOf(aac, 580), recorder.frames.toByteArray());
	}

	@Test
	public void splitsMetaDataBlocks() throws Exception
	{
		// blocks every 100 audio bytes, split by reads of every size; empty blocks give no event
		byte[] mp3 = mp3Frames(4);
		// Four frames are 1668 bytes, so 16 blocks follow: a title with a URL, an explicit empty
		// block, "Next", then 13 default empty blocks.
		byte[] body = interleave(mp3, 100, metaBlock("StreamTitle='Art\u00e9 - Song';StreamUrl='http://x/';"), new byte[1], metaBlock("StreamTitle='Next';"));
		Recorder recorder = decode(concat("ICY 200 OK\r\nicy-metaint: 100\r\nicy-br: 128\r\n\r\n".getBytes(), body), 3, 1, 97, 40);
		// The value keeps only the text after "icy-metaint: ", without the space.
		assertEquals("100", recorder.headers.get(0).get("icy-metaint"));
		// Only the two non-empty blocks produce events.
		assertEquals(2, recorder.metaData.size());
		// é is a single ISO-8859-1 byte in the block and must come back unchanged.
		assertEquals("Art\u00e9 - Song", recorder.metaData.get(0).get("StreamTitle"));
		assertEquals("http://x/", recorder.metaData.get(0).get("StreamUrl"));
		assertEquals("Next", recorder.metaData.get(1).get("StreamTitle"));
		// The metadata is removed from the audio; three of the four frames come out, and the
		// fourth waits for a following sync word.
		assertArrayEquals(Arrays.copyOf(mp3, 3*MP3_FRAME), recorder.frames.toByteArray());
	}
}
