package com.lanteza.io;

// Random access to a media source (a file or another store).
public interface IRandomAccessReader
{
	public String getPath();

	public boolean exists();

	public long length();

	public long lastModified();
}
