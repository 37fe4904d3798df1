package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

/**
 * A manifest that has its stream store's manifest persister store each entry added. Without a
 * stream store (a manifest read back from storage) nothing is stored.
 */
public class DvrManifestDefault extends DvrManifestBase
{
	private DvrStreamStoreBase streamStore;

	public DvrManifestDefault(DvrStreamStoreBase streamStore)
	{
		this.streamStore = streamStore;
	}

	public void addToManifest(DvrManifestEntry dvrManifestEntry)
	{
		// The entry joins the in-memory indexes first, because the persister rebuilds the group
		// file from the store's manifest and must see the new entry.
		super.addToManifest(dvrManifestEntry);
		// A null stream store marks a manifest being loaded from storage. Writing from it would
		// rewrite the very files being read.
		if (streamStore != null && streamStore.getManifestWriter() != null && dvrManifestEntry != null)
			streamStore.getManifestWriter().persistManifestEntry(dvrManifestEntry);
	}
}
