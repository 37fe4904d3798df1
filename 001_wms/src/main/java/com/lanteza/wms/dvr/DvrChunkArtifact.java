package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Where a chunk is stored: its container (chunk group), its name in that container and its size
 * in bytes.
 */
public class DvrChunkArtifact
{
	public String container;
	public String name;
	/**
	 * In bytes; DvrChannelManifest adds it to its chunksSize and subtracts it again on remove.
	 */
	public int size;

	public DvrChunkArtifact(String container, String name, int size)
	{
		this.container = container;
		this.name = name;
		this.size = size;
	}

	public String getPath()
	{
		// Example: container "G-000003" and name n give "G-000003", the separator, then n.
		return container + IDvrFileSystem.separator + name;
	}

	public String toString()
	{
		return "[DvrChunkArtifact "+getPath()+" size="+size+"]";
	}
}
