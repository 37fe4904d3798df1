/*
 * Holds the running MediaCaster streams of one application instance in a map that is guarded by
 * its own monitor. It also owns the MediaCasterStreamManager that starts and stops those streams.
 * The manager checks and fills the map through getMediaCaster, addMediaCaster and
 * removeMediaCaster. doWatchdog and shutdown iterate over a copied list, so a stream can be
 * removed from the map during the loop without disturbing it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The MediaCaster streams of one application instance, keyed "ext:name".
public class MediaCasterStreamMap
{
	private IApplicationInstance appInstance = null;
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	private MediaCasterStreamManager streamManager = null;

	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// The manager keeps a reference back to this map, so both work on one set of entries.
		this.streamManager = new MediaCasterStreamManager(this);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public MediaCasterStreamItem getMediaCaster(String key)
	{
		synchronized(mediaCasters)
		{
			return mediaCasters.get(key);
		}
	}

	/**
	 * Adds item under its key unless the key is taken; returns whether it was added.
	 */
	public boolean addMediaCaster(MediaCasterStreamItem item)
	{
		synchronized(mediaCasters)
		{
			// A duplicate key leaves the existing item in place, and startStream then returns
			// false.
			if (mediaCasters.containsKey(item.getKey()))
				return false;
			mediaCasters.put(item.getKey(), item);
			return true;
		}
	}

	public MediaCasterStreamItem removeMediaCaster(String key)
	{
		synchronized(mediaCasters)
		{
			return mediaCasters.remove(key);
		}
	}

	public List<MediaCasterStreamItem> getMediaCasters()
	{
		synchronized(mediaCasters)
		{
			return new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
	}

	public void doWatchdog()
	{
		for(MediaCasterStreamItem item : getMediaCasters())
		{
			try
			{
				// A failing MediaCaster is logged and skipped, so the remaining ones still get
				// their watchdog call.
				item.getMediaCaster().doWatchdog();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamMap.doWatchdog: "+item.getKey()+": "+e.toString());
			}
		}
	}

	/**
	 * Stops every MediaCaster stream of the application instance.
	 */
	public void shutdown(boolean isShutdown)
	{
		for(MediaCasterStreamItem item : getMediaCasters())
			streamManager.stopStream(item.getKey(), isShutdown);
	}
}
