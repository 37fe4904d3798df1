package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.model.DvrStoreItem;

/**
 * A DVR store of an application instance (one per DvrStore definition in DVR.xml); it holds one
 * stream store per recorded stream.
 */
public interface IDvrStore
{
	public void init(String name, IApplicationInstance appInstance, DvrStoreItem dvrStoreItem);

	public void shutdown();

	/**
	 * create decides whether a missing stream store is made on lookup.
	 */
	public IDvrStreamStore getStreamStore(String streamName, boolean create);

	/**
	 * contentType uses the manifest's channel numbers: 8 audio, 9 video, 18 data, 0 onMetadata.
	 */
	public DvrManifestEntry getDvrEntryByIndex(String streamName, int contentType, int index);

	public DvrChunk getDvrChunkByIndex(String streamName, int contentType, int index);
}
