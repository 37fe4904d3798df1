/*
 * Round-trips RTMP messages through RtmpChunkWriter and RtmpChunkReader. The first test writes a
 * message list that begins with a set-chunk-size control, then reads the bytes back once whole and
 * once in 5-byte pieces, and compares each result with its source. The second test checks that an
 * abort control discards a half-read message on its chunk stream.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The chunk stream codec: what one side writes, the other reads back, whatever the chunk size,
// chunk stream id, timestamp size or the way the bytes are split.
public class RtmpChunkTest
{
	private static RtmpMessage message(int csid, int type, int streamId, long timestamp, int length)
	{
		byte[] body = new byte[length];
		// Body bytes depend on the chunk stream id, so messages on different streams differ in
		// content.
		for (int i = 0; i < length; i++)
			body[i] = (byte)(i*7 + csid);
		return new RtmpMessage(csid, type, streamId, timestamp, body);
	}

	private static void assertSameMessage(RtmpMessage expected, RtmpMessage actual)
	{
		// Header fields are compared through toString and the body byte for byte.
		assertEquals(expected.toString(), actual.toString());
		assertArrayEquals(expected.getBody(), actual.getBody());
	}

	@Test
	public void messagesSurviveEveryChunkSizeHeaderFormAndTimestamp() throws Exception
	{
		for (int chunkSize : new int[] {128, 77, 4096})
		{
			List<RtmpMessage> messages = new ArrayList<RtmpMessage>();
			// The writer and the reader both take the new size from this message, as the final
			// getChunkSize check confirms.
			messages.add(RtmpMessage.createControl(RtmpMessage.TYPE_SET_CHUNK_SIZE, chunkSize));
			messages.add(message(3, RtmpMessage.TYPE_COMMAND, 0, 0, 10));
			// same chunk stream: fmt 0, 1 (new length), 2 (new delta), 3 (same delta)
			messages.add(message(4, RtmpMessage.TYPE_AUDIO, 1, 100, 300));
			messages.add(message(4, RtmpMessage.TYPE_AUDIO, 1, 120, 301));
			messages.add(message(4, RtmpMessage.TYPE_AUDIO, 1, 160, 301));
			messages.add(message(4, RtmpMessage.TYPE_AUDIO, 1, 200, 301));
			messages.add(message(4, RtmpMessage.TYPE_AUDIO, 1, 240, 301));
			// two- and three-byte chunk stream ids, extended timestamps and deltas
			for (int csid : new int[] {63, 64, 319, 320, 65599})
			{
				messages.add(message(csid, RtmpMessage.TYPE_VIDEO, 2, 0x1000000L, 1000));
				messages.add(message(csid, RtmpMessage.TYPE_VIDEO, 2, 0x2000000L, 1000));
				messages.add(message(csid, RtmpMessage.TYPE_VIDEO, 2, 0x3000000L, 1000));
				messages.add(message(csid, RtmpMessage.TYPE_VIDEO, 3, 0xfffffeL, 0));
			}

			RtmpChunkWriter writer = new RtmpChunkWriter();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (RtmpMessage message : messages)
				out.write(writer.write(message));
			byte[] bytes = out.toByteArray();

			RtmpChunkReader whole = new RtmpChunkReader();
			List<RtmpMessage> read = whole.read(bytes, 0, bytes.length);
			RtmpChunkReader pieces = new RtmpChunkReader();
			List<RtmpMessage> readPieces = new ArrayList<RtmpMessage>();
			// Five-byte reads split basic headers, message headers and extended timestamps at
			// every offset.
			for (int i = 0; i < bytes.length; i += 5)
				readPieces.addAll(pieces.read(bytes, i, Math.min(5, bytes.length - i)));

			assertEquals(messages.size(), read.size());
			assertEquals(messages.size(), readPieces.size());
			for (int i = 0; i < messages.size(); i++)
			{
				assertSameMessage(messages.get(i), read.get(i));
				assertSameMessage(messages.get(i), readPieces.get(i));
			}
			assertEquals(chunkSize, whole.getChunkSize());
			// No bytes remain buffered after the last piece.
			assertEquals(0, pieces.getWaitingBytes());
		}
	}

	@Test
	public void abortDropsTheUnfinishedMessage() throws Exception
	{
		RtmpChunkWriter writer = new RtmpChunkWriter();
		RtmpChunkReader reader = new RtmpChunkReader();
		byte[] first = writer.write(message(6, RtmpMessage.TYPE_VIDEO, 1, 0, 300));
		// One basic-header byte, an 11-byte full header and the first 128-byte chunk at the
		// default size leave the 300-byte message incomplete.
		assertTrue(reader.read(first, 0, 1+11+128).isEmpty());
		byte[] abort = writer.write(RtmpMessage.createControl(RtmpMessage.TYPE_ABORT, 6));
		// The reader also passes the abort message itself on.
		assertEquals(RtmpMessage.TYPE_ABORT, reader.read(abort, 0, abort.length).get(0).getType());
		RtmpMessage next = message(6, RtmpMessage.TYPE_VIDEO, 1, 40, 200);
		byte[] second = writer.write(next);
		// The new message on chunk stream 6 is read whole, with none of the dropped 128 bytes
		// mixed in.
		List<RtmpMessage> read = reader.read(second, 0, second.length);
		assertEquals(1, read.size());
		assertSameMessage(next, read.get(0));
	}
}
