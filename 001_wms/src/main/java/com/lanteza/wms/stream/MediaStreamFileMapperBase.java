/*
 * Resolves a stream to a File under its application instance's stream storage path, using the same
 * file for reading and writing. It returns null when the name, the stream set, or an
 * ApplicationInstance owner is missing.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

/** Default mapper: the stream's name plus its extension (flv when none), under the instance's stream storage path. */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public static final String DEFAULT_EXTENSION = "flv";

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFile(stream);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFile(stream);
	}

	private File streamToFile(IMediaStream stream)
	{
		String name = stream.getName();
		if (name == null || stream.getStreams() == null)
			return null;

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		if (!(appInstance instanceof ApplicationInstance))
			return null;

		String ext = stream.getExt();
		if (ext == null || ext.length() == 0)
			ext = DEFAULT_EXTENSION;
		// The extension is added only when it is not already there: "clip" with no ext becomes
		// "clip.flv", and "clip.mp4" with ext "mp4" stays unchanged.
		if (!name.endsWith("."+ext))
			name += "."+ext;

		return new File(((ApplicationInstance)appInstance).getStreamStoragePath() + File.separator + name);
	}
}
