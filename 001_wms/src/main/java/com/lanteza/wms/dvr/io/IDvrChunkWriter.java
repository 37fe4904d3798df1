package com.lanteza.wms.dvr.io;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

/**
 * Writes a chunk to storage (class named by the dvrChunkWriterClass property).
 */
public interface IDvrChunkWriter
{
	/**
	 * path is relative to the stream store's file system root.
	 */
	public void writeChunk(DvrStreamStoreBase streamStore, String path, DvrChunk chunk) throws Exception;
}
