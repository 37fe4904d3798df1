package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Reads a chunk with the reader class named by the store's dvrChunkReaderClass property.
 */
public class DvrChunkReaderUtils
{
	public static final String DEFAULT_READER_CLASS = "com.lanteza.wms.dvr.impl.io.DvrFileChunkReader";

	/**
	 * Returns null when the chunk cannot be read.
	 */
	public static DvrChunk retrieveChunk(DvrStreamStoreBase streamStore, IApplicationInstance appInstance, String path)
	{
		// The property is read on every call, so a changed class name takes effect on the next
		// read.
		String className = streamStore.getProperties().getPropertyStr("dvrChunkReaderClass", DEFAULT_READER_CLASS);
		try
		{
			// A new reader is made for each chunk, so the class needs a public no-argument
			// constructor.
			IDvrChunkReader reader = (IDvrChunkReader)Class.forName(className).newInstance();
			return reader.readChunk(streamStore, path);
		}
		catch(Exception e)
		{
			// A missing class, a failed cast and a read error all end here and return null.
			WMSLoggerFactory.getLogger(DvrChunkReaderUtils.class).error("DvrChunkReaderUtils.retrieveChunk["+className+"]: "+path+": "+e.toString());
		}
		return null;
	}
}
