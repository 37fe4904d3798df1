package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrStoreBase;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrPacketConverter;

/**
 * A stream store that writes its chunks as MP4 fragments (DvrChunkCreator) and keeps its manifest
 * stored beside them (DvrManifestDefault).
 */
public class DvrStreamStoreDefault extends DvrStreamStoreBase
{
	public DvrStreamStoreDefault(DvrStoreBase dvrStore, String streamName)
	{
		super(dvrStore, streamName);
	}

	protected IDvrManifest initManifest()
	{
		// Passing this lets the manifest reach the manifest writer, so every added entry is
		// stored.
		return new DvrManifestDefault(this);
	}

	protected IDvrPacketConverter initPacketConverter()
	{
		// Each stream store gets its own converter.
		return new DvrChunkCreator();
	}
}
