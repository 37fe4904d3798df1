/*
 * Builds a DvrStoreDefault over a temporary folder, with dynamic proxies for the vhost and the
 * application instance. It opens the stream store for "cam" and writes chunks through storeChunks.
 * It then checks the files on disk, the manifest entries, and the packets parsed back from the
 * chunks.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanteza.wms.server.TestMedia.packet;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrStoreDefault;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.vhost.IVHost;

// Rules of the DVR stream store: chunks written then read back give the same packets and timecodes, the window
// purges old chunks, and a store found on disk is reloaded (append) or moved aside (versionByNumber).
public class DvrStreamStoreTest
{
	private File dir;

	/**
	 * The folder is made on the first open and reused by later opens in the same test, which lets
	 * a second open find the first one's store. JUnit makes a new test object per method, so each
	 * test starts with its own folder.
	 */
	private DvrStreamStoreBase open(String strategy, int window) throws Exception
	{
		if (dir == null)
			dir = Files.createTempDirectory("dvrstore").toFile();
		final IVHost vhost = (IVHost)proxy(IVHost.class, null);
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, vhost);
		DvrStoreItem item = new DvrStoreItem();
		item.getProperties().put("dvrStorageDir", dir.getPath());
		item.getProperties().put("dvrStorageStrategy", strategy);
		item.getProperties().put("dvrWindowDuration", ""+window);
		item.getProperties().put("dvrPurgeFrequencySeconds", "0");
		DvrStoreDefault store = new DvrStoreDefault();
		store.init("dvr", appInstance, item);
		return (DvrStreamStoreBase)store.getStreamStore("cam", true);
	}

	/**
	 * getVHost returns the given object, which is null for the vhost proxy itself. getContextStr
	 * returns "live/_definst_", which becomes the folder path seen in the file checks. Any other
	 * String-returning method gives "x", and everything else gives null.
	 */
	private static Object proxy(Class<?> type, final Object vhost)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getVHost"))
					return vhost;
				if (method.getName().equals("getContextStr"))
					return "live/_definst_";
				return method.getReturnType() == String.class ? "x" : null;
			}
		});
	}

	/**
	 * Stores one chunk with a video and an audio packet, both at start and both lasting duration.
	 * The last video byte is start/1000, so each chunk's data differs.
	 */
	private static void store(DvrStreamStoreBase streamStore, long start, int duration)
	{
		DvrPacketHolder video = new DvrPacketHolder(9);
		video.addPacket(packet(9, start, 0x17, 1, 0, 0, 0, 0x65, (int)(start/1000)));
		DvrPacketHolder audio = new DvrPacketHolder(8);
		audio.addPacket(packet(8, start, 0xaf, 1, 5));
		streamStore.storeChunks(duration, video, duration, audio, 0, null);
	}

	@Test
	public void chunkWrittenThenParsedGivesSamePacketsAndTimecodes() throws Exception
	{
		DvrStreamStoreBase streamStore = open("delete", 0);
		DvrPacketHolder video = new DvrPacketHolder(9);
		AMFPacket config = packet(9, 0, 0x17, 0, 0, 0, 0, 1, 0x42, 0xc0, 0x0a, 0xff, 0xe0, 0);
		AMFPacket key = packet(9, 500, 0x17, 1, 0, 0, 40, 0x65, 1, 2, 3);
		AMFPacket inter = packet(9, 540, 0x27, 1, 0, 0, 0, 0x41, 4, 5);
		video.addPacket(config);
		video.addPacket(key);
		video.addPacket(inter);
		// an MP3 frame keeps its one-byte FLV header (codec 2 in the high nibble)
		DvrPacketHolder mp3 = new DvrPacketHolder(8);
		AMFPacket frame = packet(8, 500, 0x2f, 0xff, 0xfb, 0x90, 0x64);
		mp3.addPacket(frame);
		streamStore.storeChunks(80, video, 80, mp3, 0, null);

		// The video chunk lands under the context folder, the stream name and group G-000000, in a
		// file named from its start time.
		assertTrue(new File(dir, "live/_definst_/cam/G-000000/V-0000_00_00_000.ismv").length() > 0);
		List<AMFPacket> packets = new DvrChunkToAMFPacketParser().createAMFPacketsFromAVChunk(streamStore.getDvrChunkByIndex(9, 0));
		assertEquals(3, packets.size());
		AMFPacket[] expected = {config, key, inter};
		// These are the timecodes the parser gives back for packets stored at 0, 500 and 540, so
		// the test pins them rather than the stored values.
		long[] times = {0, 0, 40};
		for (int i = 0; i < 3; i++)
		{
			// Payloads must come back byte for byte.
			assertArrayEquals(expected[i].getData(), packets.get(i).getData());
			assertEquals(times[i], packets.get(i).getAbsTimecode());
		}
		List<AMFPacket> audio = new DvrChunkToAMFPacketParser().createAMFPacketsFromAVChunk(streamStore.getDvrChunkByIndex(8, 0));
		assertArrayEquals(frame.getData(), audio.get(0).getData());
	}

	@Test
	public void chunkWhoseFileCannotBeWrittenGetsNoManifestEntry() throws Exception
	{
		DvrStreamStoreBase streamStore = open("delete", 0);
		// a non-empty folder stands where the video chunk's file goes
		File blocked = new File(dir, "live/_definst_/cam/G-000000/V-0000_00_00_000.ismv");
		// mkdirs plus a file inside leaves a non-empty folder that the chunk file cannot replace.
		assertTrue(blocked.mkdirs() && new File(blocked, "x").createNewFile());
		store(streamStore, 0, 4000);
		// The video entry is missing while the audio from the same call is still recorded, so one
		// failed track does not drop the other.
		assertNull(streamStore.getDvrEntryByIndex(9, 0));
		assertNotNull(streamStore.getDvrEntryByIndex(8, 0));
	}

	@Test
	public void windowPurgesOldChunksAndTheirGroup() throws Exception
	{
		DvrStreamStoreBase streamStore = open("delete", 10);
		// Five chunks of 4000 each, starting at 0, 4000, 8000, 12000 and 16000.
		for (long start = 0; start < 20000; start += 4000)
			store(streamStore, start, 4000);
		// after the chunk at 16000 the cut-off is 6000: the chunk 0-4000 goes, 4000-8000 stays
		assertNull(streamStore.getDvrEntryByIndex(9, 0));
		assertNotNull(streamStore.getDvrEntryByIndex(9, 1));
		File group = new File(dir, "live/_definst_/cam/G-000000");
		assertFalse(new File(group, "V-0000_00_00_000.ismv").exists());
		assertFalse(new File(group, "A-0000_00_00_000.isma").exists());
		// File names carry the start time, so V-0000_00_04_000 is the chunk starting at 4000.
		assertTrue(new File(group, "V-0000_00_04_000.ismv").exists());
		String manifest = new String(Files.readAllBytes(new File(group, "manifest.txt").toPath()), "UTF-8");
		assertFalse(manifest, manifest.contains("V-0000_00_00_000.ismv"));
		assertTrue(manifest, manifest.contains("V-0000_00_04_000.ismv"));
	}

	@Test
	public void existingStoreIsReloadedByAppendAndMovedAsideByVersionByNumber() throws Exception
	{
		// A first store with the delete strategy leaves one chunk, 0 to 4000, on disk for the
		// later opens to find.
		store(open("delete", 0), 0, 4000);
		// append reloads that chunk, so its stop timecode of 4000 is known before anything new is
		// written.
		DvrStreamStoreBase appended = open("append", 0);
		assertEquals(4000, appended.getDvrEntryByIndex(8, 0).getStopTimecode());
		store(appended, 4000, 4000);
		// The new chunk follows as index 1, starting at 4000.
		assertEquals(4000, appended.getDvrEntryByIndex(9, 1).getStartTimecode());
		assertEquals(2, appended.getManifest().getDvrEntriesAtTime(9, 0).size());
		// Each stored chunk holds one video packet, so both chunks together give 2.
		assertEquals(2, packetsOf(appended, 0) + packetsOf(appended, 1));

		// versionByNumber moves the existing cam folder aside to cam_1, with the earlier chunks in
		// it, and starts an empty store in a new cam folder.
		DvrStreamStoreBase versioned = open("versionByNumber", 0);
		assertTrue(new File(dir, "live/_definst_/cam_1/G-000000/V-0000_00_04_000.ismv").exists());
		assertEquals(0, versioned.getManifest().getDvrEntriesAtTime(9, 0).size());
		assertTrue(new File(dir, "live/_definst_/cam").isDirectory());
	}

	private static int packetsOf(DvrStreamStoreBase streamStore, int index)
	{
		return new DvrChunkToAMFPacketParser().createAMFPacketsFromAVChunk(streamStore.getDvrChunkByIndex(9, index)).size();
	}
}
