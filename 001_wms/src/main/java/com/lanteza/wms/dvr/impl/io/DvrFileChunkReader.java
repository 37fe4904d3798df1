/*
 * Loads a stored chunk file fully into memory through the stream store's file system, then
 * rebuilds a DvrChunk from the fragments that DvrChunkCreator splits out of the bytes.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrChunkReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a chunk file written by DvrFileChunkWriter and splits it back into its fragments.
 */
public class DvrFileChunkReader implements IDvrChunkReader
{
	public DvrChunk readChunk(DvrStreamStoreBase streamStore, String path) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = streamStore.getFileSystem().getInputStream(path);
		try
		{
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((len = in.read(buf)) > 0)
				bytes.write(buf, 0, len);
		}
		finally
		{
			// The stream is closed even if a read fails. The exception still reaches the caller.
			in.close();
		}
		return DvrChunkCreator.createChunk(DvrChunkCreator.splitFragments(bytes.toByteArray()));
	}
}
