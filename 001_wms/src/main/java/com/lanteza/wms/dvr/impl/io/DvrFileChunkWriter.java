package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.OutputStream;

/**
 * Writes a chunk as its fragments back to back, which makes the file a plain sequence of MP4
 * moof/mdat atoms.
 */
public class DvrFileChunkWriter implements IDvrChunkWriter
{
	public void writeChunk(DvrStreamStoreBase streamStore, String path, DvrChunk chunk) throws Exception
	{
		OutputStream out = streamStore.getFileSystem().getOutputStream(path);
		try
		{
			// Nothing is written between fragments, and DvrFileChunkReader relies on that to split
			// the file again.
			for (RTPPacketFragment fragment : chunk.getFragmentList().getFragments())
				out.write(fragment.getBuffer());
		}
		finally
		{
			// The stream is closed even when a write fails, and the exception still reaches the
			// caller.
			out.close();
		}
	}
}
