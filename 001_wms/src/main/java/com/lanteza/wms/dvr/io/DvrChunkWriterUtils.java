/*
 * Writes a chunk through the writer class that the stream store's properties name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

/**
 * Writes a chunk with the writer class named by the store's dvrChunkWriterClass property.
 */
public class DvrChunkWriterUtils
{
	public static final String DEFAULT_WRITER_CLASS = "com.lanteza.wms.dvr.impl.io.DvrFileChunkWriter";

	public static void persistChunk(DvrStreamStoreBase streamStore, IApplicationInstance appInstance, String path, DvrChunk chunk) throws Exception
	{
		String className = streamStore.getProperties().getPropertyStr("dvrChunkWriterClass", DEFAULT_WRITER_CLASS);
		// A new writer is created by reflection on every call, so the class needs a public
		// no-argument constructor. Failures to load it, cast it or write are thrown to the caller,
		// not logged.
		IDvrChunkWriter writer = (IDvrChunkWriter)Class.forName(className).newInstance();
		writer.writeChunk(streamStore, path, chunk);
	}
}
