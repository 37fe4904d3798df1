package com.lanteza.io;

import java.io.IOException;

// Random access to a media source (a file or another store).
public interface IRandomAccessReader
{
	public String getPath();

	public boolean exists();

	public long length();

	public long lastModified();

	/** Opens the source for reading; does nothing when it is already open. */
	public void open() throws IOException;

	public void close();

	/**
	 * Moves to byte pos; the next read starts there.
	 */
	public void seek(long pos) throws IOException;

	/** Reads len bytes, fewer only at the end of the source; returns the count read. */
	public int read(byte[] buf, int off, int len) throws IOException;
}
