package com.lanteza.wms.stream;

import java.io.File;

/** Maps a stream to the file it plays from or records to. */
public interface IMediaStreamFileMapper
{
	/**
	 * MediaStreamBase asks only when its application instance has a mapper; otherwise it returns
	 * null.
	 */
	public File streamToFileForRead(IMediaStream stream);

	public File streamToFileForWrite(IMediaStream stream);
}
