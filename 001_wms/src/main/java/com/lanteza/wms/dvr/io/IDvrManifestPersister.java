package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestChannelsGroup;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrManifest;

/**
 * Keeps the stored form of a stream store's manifest in step with its chunks.
 */
public interface IDvrManifestPersister
{
	/**
	 * streamStore supplies the manifest that the stored form is rebuilt from.
	 */
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, DvrStreamStoreBase streamStore);

	/**
	 * Called after the chunk files of the given entries are deleted.
	 */
	public void purgeIndividualManifests(DvrManifestChannelsGroup group);

	/**
	 * Called after an entry is added to the store's manifest.
	 */
	public void persistManifestEntry(DvrManifestEntry entry);

	/**
	 * The stored manifest as a new manifest, or null when none can be read.
	 */
	public IDvrManifest loadManifest();
}
