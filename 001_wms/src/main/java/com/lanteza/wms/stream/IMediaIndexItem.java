package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

/** An on-demand file index kept in MediaIndexCacheSingleton. */
public interface IMediaIndexItem
{
	public long getLastAccessed();

	public void setLastAccessed(long lastAccessed);

	/**
	 * The value setChecksum stored.
	 */
	public String getChecksum();

	/** Stores MediaIndexCacheSingleton.toChecksum(input). */
	public void setChecksum(IRandomAccessReader input);

	/** How far into the file the index reaches. */
	public long getExtent();

	/** True once the index reached the end of the file. */
	public boolean isHitEnd();

	/**
	 * Returns IMediaIndexItem rather than Object, so callers need no cast.
	 */
	public IMediaIndexItem clone();
}
