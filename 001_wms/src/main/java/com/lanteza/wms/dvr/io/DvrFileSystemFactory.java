package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates and initialises the file system class a stream store names.
 */
public class DvrFileSystemFactory
{
	/**
	 * Returns null when the class cannot be created.
	 */
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, DvrStreamStoreBase streamStore, String basePath, String profile)
	{
		try
		{
			IDvrFileSystem fileSystem = (IDvrFileSystem)Class.forName(className).newInstance();
			// init runs before the instance is returned, so callers never receive an uninitialised
			// file system.
			fileSystem.init(appInstance, streamStore, basePath, profile);
			return fileSystem;
		}
		catch(Exception e)
		{
			// Failures to load the class, cast it or run init all return null.
			WMSLoggerFactory.getLogger(DvrFileSystemFactory.class).error("DvrFileSystemFactory.createInstance["+className+"]: "+e.toString());
		}
		return null;
	}
}
