/*
 * Speaks enough RTMP to drive the server from tests. The constructor does the handshake; call
 * builds AMF command messages with a rising transaction id and send chunks them out. readMessage
 * decodes socket data into a shared list and takes messages from it until one matches. A client is
 * used from a single thread: construct it, then connect, then createStream and play or publish.
 */
package com.lanteza.wms.server;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

// Test support: a minimal RTMP client over a socket, built on the server's own chunk codec and handshake.
public class RtmpTestClient
{
	private Socket socket = null;
	private DataInputStream in = null;
	private OutputStream out = null;
	private RtmpChunkReader reader = new RtmpChunkReader();
	private RtmpChunkWriter writer = new RtmpChunkWriter();
	private List<RtmpMessage> received = new ArrayList<RtmpMessage>();
	private int transactionId = 1;

	public RtmpTestClient(int port) throws Exception
	{
		socket = new Socket("127.0.0.1", port);
		// With a 5 s read timeout, waiting for a message the server never sends throws instead of
		// hanging the test.
		socket.setSoTimeout(5000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		out.write(RtmpHandshake.createC0C1());
		// S0 (one version byte) is followed by S1 and S2, each SIZE bytes long, and all are read
		// in one go.
		byte[] s0s1s2 = new byte[2*RtmpHandshake.SIZE+1];
		in.readFully(s0s1s2);
		// C2 echoes S1: SIZE bytes starting at offset 1, which skips the S0 byte.
		out.write(s0s1s2, 1, RtmpHandshake.SIZE);
	}

	// Sends a call; returns its transaction id.
	public int call(int streamId, String name, AMFData cmdObj, AMFData... args) throws Exception
	{
		AMFDataList body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem((double)transactionId));
		// A null command object is sent as an AMFDataItem with no value.
		body.add(cmdObj == null ? new AMFDataItem() : cmdObj);
		for (AMFData arg : args)
			body.add(arg);
		send(new RtmpMessage(3, RtmpMessage.TYPE_COMMAND, streamId, 0, body.serialize()));
		// The id is returned first and then incremented, so the first call returns 1.
		return transactionId++;
	}

	public void send(RtmpMessage message) throws Exception
	{
		out.write(writer.write(message));
		out.flush();
	}

	public AMFDataList connect(String app) throws Exception
	{
		AMFDataObj cmdObj = new AMFDataObj();
		cmdObj.put("app", new AMFDataItem(app));
		cmdObj.put("tcUrl", new AMFDataItem("rtmp://127.0.0.1/"+app));
		call(0, "connect", cmdObj);
		return readCommand("_result", "_error");
	}

	// Returns the stream id of createStream's answer.
	public int createStream() throws Exception
	{
		call(0, "createStream", null);
		// The stream id sits after the name, the transaction id and the command object, and
		// arrives as an AMF number (a double).
		return (int)((Number)readCommand("_result").get(3).getValue()).doubleValue();
	}

	// Reads until a message of that type (and, for commands, one of the names) arrives; null when the server closes.
	public RtmpMessage readMessage(int type, String... names) throws Exception
	{
		while(true)
		{
			while(!received.isEmpty())
			{
				// A message that does not match is discarded, not kept for a later read.
				RtmpMessage message = received.remove(0);
				if (message.getType() != type)
					continue;
				if (names.length == 0)
					return message;
				String name = new AMFDataList(message.getBody()).get(0).getValue().toString();
				for (String expected : names)
				{
					if (expected.equals(name))
						return message;
				}
			}
			byte[] buf = new byte[4096];
			// One read can yield no whole message or several.
			int len = in.read(buf);
			if (len < 0)
				return null;
			received.addAll(reader.read(buf, 0, len));
		}
	}

	public AMFDataList readCommand(String... names) throws Exception
	{
		RtmpMessage message = readMessage(RtmpMessage.TYPE_COMMAND, names);
		return (message == null) ? null : new AMFDataList(message.getBody());
	}

	// The code of the next onStatus message.
	public String readStatus() throws Exception
	{
		return readCommand("onStatus").getObject(3).getString("code");
	}

	public void close() throws Exception
	{
		socket.close();
	}
}
