package com.lanteza.wms.dvr;

/**
 * Decides which chunk group (container) a chunk is stored in.
 */
public interface IDvrChunker
{
	/**
	 * Returns the name of the container that holds a chunk starting at startTimecode.
	 */
	public String determineChunkGroupIdentifier(long startTimecode);
}
