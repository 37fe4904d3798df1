package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates and initialises the manifest persister class a stream store names.
 */
public class DvrManifestWriterFactory
{
	/**
	 * Returns null when the class cannot be created.
	 */
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, DvrStreamStoreBase streamStore)
	{
		try
		{
			IDvrManifestPersister persister = (IDvrManifestPersister)Class.forName(className).newInstance();
			// init runs before the persister is returned, so it is always bound to its file system
			// and stream store.
			persister.init(appInstance, fileSystem, streamStore);
			return persister;
		}
		catch(Exception e)
		{
			// Failures to load the class, cast it or run init all return null.
			WMSLoggerFactory.getLogger(DvrManifestWriterFactory.class).error("DvrManifestWriterFactory.createInstance["+className+"]: "+e.toString());
		}
		return null;
	}
}
