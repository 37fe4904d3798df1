/*
 * Reads a file at arbitrary offsets. open lazily creates a read-only RandomAccessFile, seek and
 * read use it, and close releases it and resets the handle so that open can be called again.
 */
package com.lanteza.wms.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.lanteza.io.IRandomAccessReader;

/** An IRandomAccessReader over a file. */
public class FileRandomAccessReader implements IRandomAccessReader
{
	private File file = null;
	private RandomAccessFile raf = null;

	public FileRandomAccessReader(File file)
	{
		this.file = file;
	}

	public String getPath()
	{
		return file.getPath();
	}

	public boolean exists()
	{
		// isFile, so a directory or a missing path reports false.
		return file.isFile();
	}

	public long length()
	{
		return file.length();
	}

	public long lastModified()
	{
		return file.lastModified();
	}

	public void open() throws IOException
	{
		// Calling open again keeps the existing handle.
		if (raf == null)
			raf = new RandomAccessFile(file, "r");
	}

	public void close()
	{
		try
		{
			if (raf != null)
				raf.close();
		}
		catch(IOException e)
		{
		}
		raf = null;
	}

	public void seek(long pos) throws IOException
	{
		// open must come first; before it, raf is null.
		raf.seek(pos);
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		int total = 0;
		// The loop repeats until len bytes are read or the file ends. It returns fewer than len
		// only at end of file, and 0 rather than -1 when already at the end.
		while (total < len)
		{
			int count = raf.read(buf, off+total, len-total);
			if (count < 0)
				break;
			total += count;
		}
		return total;
	}
}
