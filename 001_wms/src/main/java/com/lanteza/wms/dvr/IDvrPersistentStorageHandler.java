package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Deals with the files a stream store finds from an earlier run: back them up, delete them or
 * reload them.
 */
public interface IDvrPersistentStorageHandler
{
	/**
	 * strategy chooses how the files of an earlier run are kept before the store starts again.
	 */
	public void backupPreviousStore(String strategy, IDvrFileSystem fileSystem, DvrStreamStoreBase streamStore);

	/**
	 * Returns whether the earlier store was removed.
	 */
	public boolean deletePreviousStore(DvrStreamStoreBase streamStore, IDvrFileSystem fileSystem);

	public boolean reloadPreviousStore(DvrStreamStoreBase streamStore, IDvrFileSystem fileSystem);
}
