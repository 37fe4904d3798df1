/*
 * Drives the running server over real RTMP sockets. The first test plays and publishes the stream
 * "job" in the "live" application and checks what players receive, including a player that joins
 * late. The second test checks the connection counters of the instance, the application and the
 * virtual host, and the host's connection limit. Every client hand-shakes in its constructor, then
 * connects, and only after that creates streams.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

// RTMP clients against the server started as the README does: publish and play on the host port,
// and the connection counting behind connect.
public class RtmpLiveTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// TestServerHome.start returns the existing home on later calls, so test classes in the
		// same JVM share one server.
		TestServerHome.start();
	}

	// The instances these clients used are unloaded, so the next test class starts from a fresh one.
	@AfterClass
	public static void unloadInstances() throws Exception
	{
		VHost vhost = (VHost)VHostSingleton.getInstance("_defaultVHost_");
		// Waits for the closed sockets to be counted out before the "live" application is shut
		// down.
		waitForNoConnections(vhost);
		vhost.getApplication("live").shutdown(true);
	}

	private static RtmpTestClient connect(String app) throws Exception
	{
		RtmpTestClient client = new RtmpTestClient(TestServerHome.hostPort);
		// Index 3 of the connect answer is the info object; any code but success fails the test
		// here instead of returning a client.
		assertEquals("NetConnection.Connect.Success", client.connect(app).getObject(3).getString("code"));
		return client;
	}

	private static RtmpMessage media(int type, int streamId, long timestamp, int... bytes)
	{
		// Audio goes on chunk stream 4 and any other type on 6; commands use 3 and the metadata
		// message uses 5.
		return new RtmpMessage(type == RtmpMessage.TYPE_AUDIO ? 4 : 6, type, streamId, timestamp, TestMedia.bytes(bytes));
	}

	private static String dataName(RtmpMessage message)
	{
		// The first AMF value of a data message is its handler name; a player gets "onMetaData",
		// so the "@setDataFrame" the publisher sends ahead of it does not reach players.
		return (String)new AMFDataList(message.getBody()).get(0).getValue();
	}

	@Test
	public void publishedPacketsReachPlayersAndUnpublishIsNotified() throws Exception
	{
		// a player of a name nobody publishes waits
		RtmpTestClient player = connect("live");
		int playId = player.createStream();
		// The command object is null and the stream name is the only argument; Reset and Start
		// come even though no one publishes yet.
		player.call(playId, "play", null, new AMFDataItem("job"));
		assertEquals("NetStream.Play.Reset", player.readStatus());
		assertEquals("NetStream.Play.Start", player.readStatus());

		RtmpTestClient publisher = connect("live");
		int publishId = publisher.createStream();
		// The second argument is the publish type.
		publisher.call(publishId, "publish", null, new AMFDataItem("job"), new AMFDataItem("live"));
		assertEquals("NetStream.Publish.Start", publisher.readStatus());
		// The waiting player is told with PublishNotify once the publisher starts.
		assertEquals("NetStream.Play.PublishNotify", player.readStatus());

		AMFDataList metaData = new AMFDataList();
		metaData.add(new AMFDataItem("@setDataFrame"));
		metaData.add(new AMFDataItem("onMetaData"));
		metaData.add(new AMFDataObj());
		publisher.send(new RtmpMessage(5, RtmpMessage.TYPE_DATA, publishId, 0, metaData.serialize()));
		// Byte 0x17 holds frame type 1 (key) in its high nibble and codec id 7 (AVC) in its low
		// one. The second byte 0 marks the codec config (sequence header), while 1 marks a coded
		// frame; 0x27 is an inter frame.
		publisher.send(media(RtmpMessage.TYPE_VIDEO, publishId, 0, 0x17, 0, 0, 0, 0, 1, 2, 3));
		publisher.send(media(RtmpMessage.TYPE_VIDEO, publishId, 40, 0x17, 1, 0, 0, 0, 9, 9));
		publisher.send(media(RtmpMessage.TYPE_VIDEO, publishId, 80, 0x27, 1, 0, 0, 0, 8));

		assertEquals("onMetaData", dataName(player.readMessage(RtmpMessage.TYPE_DATA)));
		// Body byte 1 equal to 0 identifies the config packet.
		assertEquals(0x00, player.readMessage(RtmpMessage.TYPE_VIDEO).getBody()[1]);
		RtmpMessage keyFrame = player.readMessage(RtmpMessage.TYPE_VIDEO);
		assertEquals(40, keyFrame.getTimestamp());
		// Byte 5 is the first payload byte after the 5-byte video header, so 9 shows the key
		// frame's data arrived unchanged.
		assertEquals(9, keyFrame.getBody()[5]);
		assertEquals(80, player.readMessage(RtmpMessage.TYPE_VIDEO).getTimestamp());

		// a late joiner first gets the metadata and codec config, then the packets from the key frame on
		RtmpTestClient late = connect("live");
		int lateId = late.createStream();
		late.call(lateId, "play", null, new AMFDataItem("job"));
		assertEquals("NetStream.Play.Reset", late.readStatus());
		assertEquals("NetStream.Play.Start", late.readStatus());
		// Sending this AAC frame (0xaf, then 1 for raw data) is what the late player reads its
		// last message from.
		publisher.send(media(RtmpMessage.TYPE_AUDIO, publishId, 100, 0xaf, 1, 5));
		assertEquals("onMetaData", dataName(late.readMessage(RtmpMessage.TYPE_DATA)));
		assertEquals(0x00, late.readMessage(RtmpMessage.TYPE_VIDEO).getBody()[1]);
		assertEquals(40, late.readMessage(RtmpMessage.TYPE_VIDEO).getTimestamp());
		// readMessage drops messages of other types, so the 80 ms inter frame sent before the
		// audio is skipped here and not checked.
		assertEquals(100, late.readMessage(RtmpMessage.TYPE_AUDIO).getTimestamp());

		// deleteStream goes on stream 0 with the publish stream id as an AMF number.
		publisher.call(0, "deleteStream", null, new AMFDataItem((double)publishId));
		assertEquals("NetStream.Play.UnpublishNotify", player.readStatus());
		publisher.close();
		late.close();
		player.close();
	}

	private static void waitForNoConnections(VHost vhost) throws Exception
	{
		// Polls at most 50 times, 100 ms apart (about 5 s), then fails if any connection is still
		// counted.
		for (int i = 0; i < 50 && vhost.getConnectionCounter().getCurrent() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, vhost.getConnectionCounter().getCurrent());
	}

	@Test
	public void connectionsAreCountedAtEveryLevelAndTheVHostLimitRejects() throws Exception
	{
		VHost vhost = (VHost)VHostSingleton.getInstance("_defaultVHost_");
		// Starting from zero makes each counter below exactly 1 for this one client.
		waitForNoConnections(vhost);

		// The path "live/counted" selects the application "live" and its instance "counted".
		RtmpTestClient counted = connect("live/counted");
		Application application = (Application)vhost.getApplication("live");
		ApplicationInstance appInstance = (ApplicationInstance)application.getAppInstance("counted");
		assertEquals(1, appInstance.getConnectionCounter().getCurrent());
		assertEquals(1, application.getConnectionCounter().getCurrent());
		assertEquals(1, vhost.getConnectionCounter().getCurrent());
		assertEquals(1, appInstance.getClientCount());

		// Setting the limit to the current count, 1, makes the next connect exceed it.
		vhost.setConnectionLimit((int)vhost.getConnectionCounter().getCurrent());
		try
		{
			RtmpTestClient rejected = new RtmpTestClient(TestServerHome.hostPort);
			AMFDataList answer = rejected.connect("live/counted");
			assertEquals("_error", answer.get(0).getValue());
			assertEquals("NetConnection.Connect.Rejected", answer.getObject(3).getString("code"));
			// Null means the server closed the socket after the rejection without sending another
			// command.
			assertNull(rejected.readMessage(RtmpMessage.TYPE_COMMAND));
			// The rejected connection is not counted at the instance.
			assertEquals(1, appInstance.getConnectionCounter().getCurrent());
		}
		finally
		{
			// The limit is set back to 0 in finally, so a failed assertion does not leave it at 1
			// for the tests that follow.
			vhost.setConnectionLimit(0);
		}

		// the disconnect is counted at every level and the process goes on (the control bytes check out)
		counted.close();
		waitForNoConnections(vhost);
		assertEquals(0, appInstance.getConnectionCounter().getCurrent());
		assertEquals(0, application.getConnectionCounter().getCurrent());
		assertEquals(0, appInstance.getClientCount());

		// with no client left, the instance is unloaded after the application timeout (1000 ms in the test home)
		assertTrue(application.isAppInstanceLoaded("counted"));
		// The application timeout is 1000 ms in the test home; polling for up to 5 s leaves room
		// for the unload.
		for (int i = 0; i < 50 && application.isAppInstanceLoaded("counted"); i++)
			Thread.sleep(100);
		assertFalse(application.isAppInstanceLoaded("counted"));

		RtmpTestClient unknown = new RtmpTestClient(TestServerHome.hostPort);
		// An application name with no application is rejected as well.
		assertEquals("NetConnection.Connect.Rejected", unknown.connect("nosuchapp").getObject(3).getString("code"));
		unknown.close();
	}
}
