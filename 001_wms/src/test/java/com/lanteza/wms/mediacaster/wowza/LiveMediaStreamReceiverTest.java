package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.IoSession;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpMessage;
import com.lanteza.wms.server.RtmpTestClient;
import com.lanteza.wms.server.TestMedia;
import com.lanteza.wms.server.TestServerHome;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

// The live repeater as the server runs it: an edge application pulls a stream of the origin application
// over a loopback RTMP connection (MediaCasterStreamManager -> LiveMediaStreamReceiver -> NetConnection);
// then the rules it rests on: URL decoding and the routing of results by transaction id.
public class LiveMediaStreamReceiverTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		File home = TestServerHome.start();
		// The edge application used below gets its folder in the test home.
		new File(home, "applications/edge").mkdirs();
	}

	private static IVHost vhost()
	{
		return VHostSingleton.getInstance("_defaultVHost_");
	}

	private static void writeVideo(IMediaStream stream, long timecode, int... bytes)
	{
		synchronized(stream)
		{
			TestMedia.push(stream, 9, timecode, TestMedia.bytes(bytes));
		}
	}

	// The video packet whose last byte is mark, or null.
	private static AMFPacket findPacket(IMediaStream stream, int mark)
	{
		for (AMFPacket packet : stream.getPlayPackets())
		{
			if (packet.getType() == AMFPacket.FLV_TAGTYPE_VIDEO && packet.getData()[packet.getSize()-1] == mark)
				return packet;
		}
		return null;
	}

	// Writes video packets marked mark at the origin until one reaches the edge's stream.
	private static void writeUntilRepeated(IMediaStream origin, IMediaStream local, int mark) throws Exception
	{
		for (int i = 0; i < 100 && findPacket(local, mark) == null; i++)
		{
			// Timecodes rise by 1000 per mark and 40 per try, so every write is later than all
			// before it. Writing repeats because packets sent before the edge plays again never
			// reach it.
			writeVideo(origin, 1000*mark+40*i, 0x17, 1, 0, 0, 0, mark);
			Thread.sleep(50);
		}
		assertNotNull(findPacket(local, mark));
	}

	private static boolean originPlays(MediaStreamMap streams)
	{
		for (IMediaStream stream : streams.getStreams())
		{
			if (stream != null && stream.isPlay() && "job7".equals(stream.getName()))
				return true;
		}
		return false;
	}

	@Test
	public void edgeRepeatsTheOriginStreamFromTheNextURLAfterARefusedOne() throws Exception
	{
		IVHost vhost = vhost();
		// streamTimeout 2000 is the idle time after which the edge resets its connection, which is
		// relied on further down.
		vhost.getMediaCasterList().getMediaCasterDef("liverepeater").getProperties().put("reconnectWaitTime", 100);
		vhost.getMediaCasterList().getMediaCasterDef("liverepeater").getProperties().put("streamTimeout", 2000);

		// the origin: a live stream published through the stream classes
		MediaStreamMap originStreams = vhost.getApplication("live").getAppInstance("_definst_").getStreams();
		final int[] created = {0};
		IMediaStreamNotify listener = new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created[0]++;
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		};
		// The listener counts stream creations only around the two lookups.
		originStreams.addMediaStreamListener(listener);
		int index = originStreams.getNextStreamIndex();
		IMediaStream origin = originStreams.getStreamClientless(index, "live");
		// a second clientless lookup finds the same stream and announces no new one
		assertSame(origin, originStreams.getStreamClientless(index, "live"));
		originStreams.removeMediaStreamListener(listener);
		assertEquals(1, created[0]);
		origin.setName("job7");
		origin.startPublishing();
		// FLV video bytes: 0x17 is an AVC keyframe; a second byte of 0 marks a sequence header and
		// 1 a picture. The origin holds both before the edge connects.
		writeVideo(origin, 0, 0x17, 0, 0, 0, 0, 1, 2, 3);
		writeVideo(origin, 40, 0x17, 1, 0, 0, 0, 7, 7);

		// the edge: an alias whose first URL is refused
		int refusedPort = TestServerHome.freePort();
		// The alias lists two URLs split by |. Nothing listens on the first port, so the edge must
		// move on to the second.
		Files.write(new File(TestServerHome.home, "conf/edge/aliasmap.stream.txt").toPath(),
			("cam7=rtmp://127.0.0.1:"+refusedPort+"/live/job7|rtmp://127.0.0.1:"+TestServerHome.hostPort+"/live/job7\n").getBytes("UTF-8"));
		ApplicationInstance edge = (ApplicationInstance)vhost.getApplication("edge").getAppInstance("_definst_");
		assertTrue(edge.startMediaCasterStream("cam7", "liverepeater"));
		LiveMediaStreamReceiver receiver = (LiveMediaStreamReceiver)edge.getMediaCasterStreams().getMediaCaster("flv:cam7").getMediaCaster();
		IMediaStream local = ((MediaCaster)receiver).getStream();

		// an edge player waits for the local stream
		RtmpTestClient player = new RtmpTestClient(TestServerHome.hostPort);
		assertEquals("NetConnection.Connect.Success", player.connect("edge").getObject(3).getString("code"));
		int playId = player.createStream();
		player.call(playId, "play", null, new AMFDataItem("cam7"));
		assertEquals("NetStream.Play.Reset", player.readStatus());
		assertEquals("NetStream.Play.Start", player.readStatus());

		try
		{
			// once the origin plays to the edge, new packets reach the local stream with their timecodes
			for (int i = 0; i < 100 && !originPlays(originStreams); i++)
				Thread.sleep(50);
			// Index 1 is the second URL, since the first was refused.
			assertEquals(1, receiver.getLiveMediaStreamURLIndex());
			writeVideo(origin, 80, 0x27, 1, 0, 0, 0, 8);
			AMFPacket packet = null;
			for (int i = 0; i < 100 && (packet = findPacket(local, 8)) == null; i++)
				Thread.sleep(50);
			// The edge keeps the origin's timecode and all six bytes of the packet.
			assertEquals(80, packet.getAbsTimecode());
			assertEquals(6, packet.getSize());
			assertEquals(local, edge.getStreams().getStream("cam7"));
			assertNotNull(player.readMessage(RtmpMessage.TYPE_VIDEO));

			// the origin's unpublish reaches the edge's players
			origin.stopPublishing();
			String status = player.readStatus();
			// A PublishNotify may arrive first; it is skipped.
			if (status.equals("NetStream.Play.PublishNotify"))
				status = player.readStatus();
			assertEquals("NetStream.Play.UnpublishNotify", status);

			// with the publisher gone, no packets for over streamTimeout: the edge resets its connection and
			// connects again, and a new publish reaches it
			IoSession session = receiver.getNetConnection().getSession();
			// Waits up to 10 s (200 x 50 ms) for the session to close after more than
			// streamTimeout without packets.
			for (int i = 0; i < 200 && session.isConnected(); i++)
				Thread.sleep(50);
			assertFalse(session.isConnected());
			origin.startPublishing();
			writeUntilRepeated(origin, local, 9);

			// the origin drops the edge's connection: the edge connects again and the packets go on
			ApplicationInstance originInstance = (ApplicationInstance)vhost.getApplication("live").getAppInstance("_definst_");
			// Closes every client session of the origin, the edge's included, waiting for each
			// close.
			for (IClient client : originInstance.getClients())
				((Client)client).getConnection().getSession().close().join();
			writeUntilRepeated(origin, local, 10);
		}
		finally
		{
			player.close();
			edge.stopMediaCasterStream("flv:cam7");
			originStreams.removeStream(origin.getSrc());
		}
	}

	@Test
	public void urlsDecodeWithDefaultPortInstanceAndFailoverList()
	{
		LiveMediaStreamURL[] urls = LiveMediaStreamURL.decodeURL("rtmp://origin/live/cam|rtmp://backup:1936/live/inst/sub/cam|nourl|rtmp://host:x/live/cam");
		assertEquals(2, urls.length);
		assertEquals("origin", urls[0].getDomain());
		// Port 1935 when none is given. With only an application and a stream, the instance is "".
		assertEquals(1935, urls[0].getPort());
		assertEquals("live", urls[0].getApplication());
		assertEquals("", urls[0].getAppInstance());
		assertEquals("cam", urls[0].getStreamName());
		assertEquals(1936, urls[1].getPort());
		// With more than three path parts, the third is the instance and the rest, slashes kept,
		// is the stream name.
		assertEquals("inst", urls[1].getAppInstance());
		assertEquals("sub/cam", urls[1].getStreamName());
		// Without a stream name the result is null, not an empty array.
		assertNull(LiveMediaStreamURL.decodeURL("rtmp://origin/live"));
		assertEquals("cam", LiveMediaStreamURL.decodeURLToStreamName("rtmp://origin:1/live/cam"));
	}

	// Each result goes to the handler of its call, whatever else was sent between; calls without a
	// handler (and calls the origin has no method for) leave the connection working.
	@Test
	public void resultsAreRoutedByTransactionId() throws Exception
	{
		final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
		class Result implements INetConnectionCallResult
		{
			String tag;
			Result(String tag)
			{
				this.tag = tag;
			}
			public void onResult(INetConnection nc, RequestFunction function, AMFDataList params)
			{
				// For the handshake, params is null. Otherwise item 3 is either an info object,
				// whose code is taken, or a plain value such as createStream's stream id 1.0.
				Object value = params == null ? "" : params.size() > 3 && params.get(3) instanceof AMFDataObj ? params.getObject(3).getString("code") : params.get(3).getValue();
				results.add(tag+":"+(params == null ? "handshake" : params.get(0).getValue()+":"+value));
			}
		}
		IVHost vhost = vhost();
		NetConnection nc = new NetConnection(vhost.getApplication("edge").getAppInstance("_definst_"), vhost.getNextNetConnectionId());
		nc.connect("127.0.0.1", TestServerHome.hostPort, 5000, new Result("h"));
		try
		{
			assertEquals("h:handshake", results.poll(5, TimeUnit.SECONDS));
			AMFDataObj connectObj = new AMFDataObj();
			connectObj.put("app", new AMFDataItem("live"));
			nc.callConnect(new Result("connect"), connectObj);
			nc.call("noSuchMethod", new Result("unknown"));
			// A call without a handler: its answer, if any, must not disturb the routing of the
			// others.
			nc.call("FCSubscribe", null, "job7");
			nc.call("createStream", new Result("create"));
			// the origin answers in its own order (queued results after direct errors)
			Set<String> answers = new HashSet<String>();
			for (int i = 0; i < 3; i++)
				answers.add(results.poll(5, TimeUnit.SECONDS));
			assertEquals(new HashSet<String>(Arrays.asList("connect:_result:NetConnection.Connect.Success", "unknown:_error:NetConnection.Call.Failed", "create:_result:1.0")), answers);
		}
		finally
		{
			nc.getSession().close();
		}
	}
}
