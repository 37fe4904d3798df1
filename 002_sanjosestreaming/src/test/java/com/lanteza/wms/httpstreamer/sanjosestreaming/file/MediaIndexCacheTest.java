package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.lanteza.wms.io.FileRandomAccessReader;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;

// The rules the reuse of an FLV index rests on: the cache hands back the index queued for a file
// while the file is unchanged, not after it changes, and drops an index idle past its timeout.
public class MediaIndexCacheTest
{
	@Test
	public void returnsIndexOfUnchangedFileOnly() throws Exception
	{
		File file = FileStreamingTest.writeFLV(File.createTempFile("cache", ".flv"));
		MediaIndexCacheSingleton cache = MediaIndexCacheSingleton.getInstance();
		String name = file.getName();
		HTTPStreamerSanJoseIndexFLV index = new HTTPStreamerSanJoseIndexFLV();
		assertTrue(index.load(name, new FileRandomAccessReader(file), 4000));
		cache.addPending(name, new FileRandomAccessReader(file), index);
		cache.doWatchdog();

		IMediaIndexItem item = cache.get(name, new FileRandomAccessReader(file));
		assertTrue(item instanceof HTTPStreamerSanJoseIndexFLV && item != index && item.isHitEnd() && item.getExtent() == file.length());

		file.setLastModified(file.lastModified()-10000);
		assertNull(cache.get(name, new FileRandomAccessReader(file)));
		file.delete();
	}

	@Test
	public void dropsIndexIdlePastTimeout() throws Exception
	{
		File file = FileStreamingTest.writeFLV(File.createTempFile("idle", ".flv"));
		MediaIndexCacheSingleton cache = MediaIndexCacheSingleton.getInstance();
		String name = file.getName();
		HTTPStreamerSanJoseIndexFLV index = new HTTPStreamerSanJoseIndexFLV();
		index.load(name, new FileRandomAccessReader(file), 4000);
		cache.addPending(name, new FileRandomAccessReader(file), index);
		cache.doWatchdog();

		IMediaIndexItem item = cache.get(name, new FileRandomAccessReader(file));
		item.setLastAccessed(System.currentTimeMillis()-MediaIndexCacheSingleton.TIMEOUT+60000);
		cache.doWatchdog();
		assertNotNull(cache.get(name, new FileRandomAccessReader(file)));

		item.setLastAccessed(System.currentTimeMillis()-MediaIndexCacheSingleton.TIMEOUT-1);
		cache.doWatchdog();
		assertNull(cache.get(name, new FileRandomAccessReader(file)));
		file.delete();
	}
}
