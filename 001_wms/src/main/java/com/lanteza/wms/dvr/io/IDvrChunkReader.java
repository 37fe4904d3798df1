package com.lanteza.wms.dvr.io;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

/**
 * Reads a stored chunk (class named by the dvrChunkReaderClass property).
 */
public interface IDvrChunkReader
{
	/**
	 * path is relative to the stream store's file system root.
	 */
	public DvrChunk readChunk(DvrStreamStoreBase streamStore, String path) throws Exception;
}
