/*
 * Declares access to the recording of one stream: its manifest, its chunks by time or index,
 * metadata storage, purging around a DVR time, and the storage window and purge frequency
 * settings. It also exposes the time controller, chunker and file system that the store works
 * with.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * The recording of one stream in a DVR store.
 */
public interface IDvrStreamStore
{
	public IDvrManifest getManifest();

	public long calculateClosestTime(int packetType, long proposedTime);

	public DvrChunk getDvrChunkAtTime(int contentType, long time);

	public DvrChunk getDvrChunkByIndex(int contentType, int index);

	public void storeOnMetadata(long creationTime, AMFPacket metaPacket);

	public void purgeChunksBeforeTime(long dvrTime);

	public void purgeChunksAfterTime(long dvrTime);

	public int getDvrStorageWindowSeconds();

	public void setDvrStorageWindowSeconds(int dvrWindowSizeSeconds);

	public int getPurgeFrequencySeconds();

	public void setPurgeFrequencySeconds(int newPurgeFrequencySeconds);

	public IDvrTimeController getTimeController();

	public IDvrChunker getChunker();

	public IDvrFileSystem getFileSystem();

	public long getTotalChunksSize();

	/**
	 * The dvrChunkReaderClass and dvrChunkWriterClass settings are read from properties of this
	 * kind by the chunk reader and writer helpers.
	 */
	public WMSProperties getProperties();
}
