/*
 * Holds the state shared by the DVR stores and one stream store per stream name. init runs first:
 * it merges the properties and expands the storage root. Stream stores are then made on demand in
 * getStreamStore and looked up by name for entry and chunk reads by index; the notify hooks do
 * nothing here and can be overridden.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the DVR stores. It keeps the definition's properties (then the application's DVR
 * properties over them), the storage root (property
 * dvrStorageDir) and one stream store per stream; a subclass says how a stream store is made.
 */
public abstract class DvrStoreBase implements IDvrStore
{
	protected String name;
	protected IApplicationInstance appInstance;
	protected WMSProperties properties = new WMSProperties();
	protected String dvrBasePath;
	/**
	 * Keyed by stream name; every access here holds the map's own monitor.
	 */
	protected Map<String, DvrStreamStoreBase> streamStores = new HashMap<String, DvrStreamStoreBase>();

	public void init(String name, IApplicationInstance appInstance, DvrStoreItem dvrStoreItem)
	{
		this.name = name;
		this.appInstance = appInstance;
		// The application's DVR properties are put after the definition's, so on a shared key they
		// win.
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		if (appInstance instanceof ApplicationInstance)
			properties.putAll(((ApplicationInstance)appInstance).getDvrStoreProperties());

		// The only names the ${...} placeholders in dvrStorageDir can use here; by default the
		// root is a dvr folder under the virtual host's config home.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("com.lanteza.wms.context.VHost", appInstance.getVHost().getName());
		paramMap.put("com.lanteza.wms.context.VHostConfigHome", appInstance.getVHost().getHomePath());
		dvrBasePath = SystemUtils.expandEnvironmentVariables(properties.getPropertyStr("dvrStorageDir", "${com.lanteza.wms.context.VHostConfigHome}/dvr"), paramMap);
	}

	/**
	 * Creates (not yet initialised) the stream store of one stream.
	 */
	protected abstract DvrStreamStoreBase createStreamStore(String streamName);

	public IDvrStreamStore getStreamStore(String streamName, boolean create)
	{
		synchronized (streamStores)
		{
			DvrStreamStoreBase streamStore = streamStores.get(streamName);
			// Creating, initialising and storing run under one lock, so concurrent callers for the
			// same new stream get one store and none sees it before init has run. With create
			// false, a missing store gives null.
			if (streamStore == null && create)
			{
				streamStore = createStreamStore(streamName);
				streamStore.init();
				streamStores.put(streamName, streamStore);
				WMSLoggerFactory.getLogger(DvrStoreBase.class).info("DvrStoreBase.getStreamStore["+name+"]: create stream store: "+streamName);
			}
			return streamStore;
		}
	}

	private DvrStreamStoreBase findStreamStore(String streamName)
	{
		synchronized (streamStores)
		{
			return streamStores.get(streamName);
		}
	}

	public DvrManifestEntry getDvrEntryByIndex(String streamName, int contentType, int index)
	{
		// Reads by index never create a stream store; an unknown stream gives null.
		DvrStreamStoreBase streamStore = findStreamStore(streamName);
		return streamStore == null ? null : streamStore.getDvrEntryByIndex(contentType, index);
	}

	public DvrChunk getDvrChunkByIndex(String streamName, int contentType, int index)
	{
		DvrStreamStoreBase streamStore = findStreamStore(streamName);
		return streamStore == null ? null : streamStore.getDvrChunkByIndex(contentType, index);
	}

	public void shutdown()
	{
		// Only empties the map; nothing is called on the stores themselves.
		synchronized (streamStores)
		{
			streamStores.clear();
		}
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDvrBasePath()
	{
		return dvrBasePath;
	}

	/**
	 * Hooks around each chunk a stream store adds, and around the set-up of its storage.
	 */
	public void preNotifyChunkAdded(DvrStreamStoreBase streamStore)
	{
	}

	public void postNotifyChunkAdded(DvrStreamStoreBase streamStore)
	{
	}

	public void preNotifyStorageInitialized(DvrStreamStoreBase streamStore)
	{
	}

	public void postNotifyStorageInitialized(DvrStreamStoreBase streamStore)
	{
	}

	public String toString()
	{
		return "[DvrStore "+name+" path="+dvrBasePath+"]";
	}
}
