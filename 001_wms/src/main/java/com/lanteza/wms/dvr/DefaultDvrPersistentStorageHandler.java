package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Moves an earlier store aside (versionByNumber: "_1", "_2", ...; versionByDate:
 * "_yyyyMMddHHmmss"), or deletes it, and then starts a new empty store; or reloads it (append).
 */
public class DefaultDvrPersistentStorageHandler implements IDvrPersistentStorageHandler
{
	private static final int MAX_VERSIONS = 10000;

	public void backupPreviousStore(String strategy, IDvrFileSystem fileSystem, DvrStreamStoreBase streamStore)
	{
		boolean done = false;
		// The date suffix is tried first; if that backup fails, the numbered suffixes are tried
		// next.
		if ("versionByDate".equals(strategy))
			done = fileSystem.backupFileSystem("_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		// Takes the first suffix from _1 to _10000 that backupFileSystem accepts; when all fail,
		// nothing is backed up.
		for (int i = 1; !done && i <= MAX_VERSIONS; i++)
			done = fileSystem.backupFileSystem("_" + i);

		// createFileSystem is called only after a backup succeeded, so a failed backup starts no
		// new store.
		if (!done)
			WMSLoggerFactory.getLogger(DefaultDvrPersistentStorageHandler.class).error("DefaultDvrPersistentStorageHandler.backupPreviousStore: unable to back up "+fileSystem);
		else if (!fileSystem.createFileSystem())
			WMSLoggerFactory.getLogger(DefaultDvrPersistentStorageHandler.class).error("DefaultDvrPersistentStorageHandler.backupPreviousStore: unable to create "+fileSystem);
	}

	public boolean deletePreviousStore(DvrStreamStoreBase streamStore, IDvrFileSystem fileSystem)
	{
		// When the delete fails, no new store is created and false is returned.
		if (!fileSystem.deleteFileSystem())
			return false;
		return fileSystem.createFileSystem();
	}

	/**
	 * Reads the stored manifest back and imports it into the stream store's manifest, which then
	 * continues after the last stored chunk. False when the manifest cannot be read.
	 */
	public boolean reloadPreviousStore(DvrStreamStoreBase streamStore, IDvrFileSystem fileSystem)
	{
		IDvrManifestPersister persister = streamStore.getManifestWriter();
		IDvrManifest storedManifest = (persister == null) ? null : persister.loadManifest();
		// When this returns false, the stream store's manifest is left as it was.
		if (storedManifest == null || !(streamStore.getManifest() instanceof DvrManifestBase))
			return false;
		((DvrManifestBase)streamStore.getManifest()).importManifest(storedManifest, false);
		return true;
	}
}
