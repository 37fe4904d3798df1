package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestChannelsGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

/**
 * Keeps the stored chunk groups in step with purges: a group container left empty once its chunk
 * files are deleted is removed. Writing and reading manifest files waits for the concrete
 * manifest (issue #10).
 */
public class DvrManifestPersister implements IDvrManifestPersister
{
	private IDvrFileSystem fileSystem;

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, DvrStreamStoreBase streamStore)
	{
		this.fileSystem = fileSystem;
	}

	public void purgeIndividualManifests(DvrManifestChannelsGroup group)
	{
		for (String container : group.getUniqueContainers())
			fileSystem.delete(container);
	}
}
