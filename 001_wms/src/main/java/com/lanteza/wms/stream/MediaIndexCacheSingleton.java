/*
 * Holds one process-wide cache of media index items, keyed by stream name plus reader path and
 * checked against the file's length and last-modified time. New or updated items are queued with
 * addPending and reach the live cache only when doWatchdog runs resolvePending. Before that,
 * doWatchdog evicts entries unused for longer than TIMEOUT. get returns a cached item only while
 * the file still exists with the same checksum, and stamps its last-access time. indexMap and
 * pendingMap are each guarded by locking on the map itself, and items by locking on the item.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaIndexCacheSingleton
{
	/**
	 * Compared in milliseconds against now minus an item's last-access time; an entry is dropped
	 * only when the gap is strictly greater.
	 */
	public static final long TIMEOUT = 14400000;	// 4 hours of inactivity
	
    /**
     * Created lazily under the class lock by getInstance and set back to null by shutdown, so the
     * next getInstance builds a fresh cache.
     */
    private static MediaIndexCacheSingleton instance = null;
    
    /**
     * Live cache from cache id to IMediaIndexItem, read by get, filled by resolvePending, pruned
     * by removeOld and emptied by shutdown.
     */
    private Map indexMap;
    /**
     * Items waiting for the next watchdog pass, keyed the same way; a second addPending for one id
     * replaces the first before it is resolved.
     */
    private Map pendingMap;
    
    public MediaIndexCacheSingleton()
    {
    	indexMap = new HashMap();
    	pendingMap = new HashMap();
    }
            
    static public synchronized MediaIndexCacheSingleton getInstance()
    {
        if (instance == null)
        	instance = new MediaIndexCacheSingleton();
        
        return instance;
    }
        
	/**
	 * Example: name "clip" with a reader whose path is "/media/clip.mp4" gives
	 * "clip|/media/clip.mp4". A null reader puts the missing marker where the path would be.
	 */
	static public String toCacheId(String streamName, IRandomAccessReader input)
	{
		return streamName + "|" + (input == null?"**missing**":input.getPath());
	}

	/**
	 * Example: a 1000-byte file last modified at 5000 ms gives "1000|5000". A null or non-existent
	 * reader yields the missing marker, which get never accepts as valid.
	 */
	static public String toChecksum(IRandomAccessReader input)
	{
		String checksum = "**missing**";
		if (input == null)
			return checksum;
		if (!input.exists())
			return checksum;
		return ""+input.length() + "|" + input.lastModified();
	}

	public void start()
    {
    }

    /**
     * Clears both maps under their own locks before dropping them and the singleton reference.
     */
    public void shutdown()
    {
    	synchronized(indexMap)
    	{
    		indexMap.clear();
    	}
    	
    	indexMap = null;

    	synchronized(pendingMap)
    	{
    		pendingMap.clear();
    	}
    	
    	pendingMap = null;
    	
    	instance = null;
    }

  	/**
  	 * Eviction runs before promotion. Items promoted by resolvePending get the current time as
  	 * their last access, so none of them can be evicted until TIMEOUT passes.
  	 */
  	public void doWatchdog()
  	{
  		removeOld();
  		resolvePending();
   	}

  	private void debug()
  	{
  		List keysToDebug = new ArrayList();
  		synchronized(indexMap)
  		{
  			keysToDebug.addAll(indexMap.keySet());
  		}
  		
  		long now = System.currentTimeMillis();
  		
  		for (String cacheId : (List<String>)keysToDebug)
        {
  			IMediaIndexItem item;
  			synchronized(indexMap)
  			{
  				item = (IMediaIndexItem)indexMap.get(cacheId);
  				debugItem("debug: ", cacheId, item);
  			}
        }
   	}

  	private void debugItem(String label, String cacheId, IMediaIndexItem item)
  	{
  		// Milliseconds since the item was last accessed.
  		long time = System.currentTimeMillis() - item.getLastAccessed();
  		
  		String msg = label;
  		msg += "cacheId:" + cacheId + "{";
 		msg += "time=" + time;
  		msg += " checksum=" + item.getChecksum();
 		msg += " extent=" + item.getExtent();
 		msg += " isHitEnd=" + item.isHitEnd();
 		msg += "}";
 		
 		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(msg);
  	}
  	
  	/**
  	 * Copies the keys under the lock, then rechecks each key under its own short lock, so get is
  	 * not blocked for the whole scan.
  	 */
  	private void removeOld()
  	{
  		List keysToRemove = new ArrayList();
  		synchronized(indexMap)
  		{
  			keysToRemove.addAll(indexMap.keySet());
  		}
  		
  		long now = System.currentTimeMillis();
  		
  		for (String cacheId : (List<String>)keysToRemove)
        {
  			synchronized(indexMap)
  			{
  				IMediaIndexItem item = (IMediaIndexItem)indexMap.get(cacheId);
  				if ((now - item.getLastAccessed()) > TIMEOUT)
  					indexMap.remove(cacheId);
  			}
        }
  	}

  	private void resolvePending()
  	{
  	    IMediaIndexItem usePending = null;
  		Map workingPending = null;
  		synchronized(pendingMap)
  		{
  			// Copying and emptying happen in one locked step, so an item added during resolution
  			// waits for the next pass and is not processed twice.
  			workingPending = new HashMap(pendingMap);
    		pendingMap.clear();
  		}
  		
  		Set keys = workingPending.keySet();
  		
  		for (String cacheId : (Set<String>)keys)
  		{
  			IMediaIndexItem pendingItem = (IMediaIndexItem)workingPending.get(cacheId);
  		    IMediaIndexItem item = null;
  		    usePending = null;

  		    // The cached item is read under the index lock but compared under the pending item's
  		    // lock.
  		    synchronized(indexMap)
  			{
  				item = (IMediaIndexItem)indexMap.get(cacheId);
  			}
  			
  			synchronized(pendingItem)
  			{
  				// a cached item is replaced when its checksum differs or the pending one reaches further
  				if (item != null)
  					if (!pendingItem.getChecksum().equals(item.getChecksum()))
  						item = null;
  					else if (pendingItem.getExtent() > item.getExtent())
  						item = null;
  				
			    // Example: with equal checksums, a cached extent of 100 and a pending extent of
			    // 150 make item null, so a clone of the pending item is used. With a pending
			    // extent of 100 the cached entry stays and the pending item is discarded.
			    if (item == null)
					usePending = pendingItem.clone();
  			}
  			
  		    // The clone, not the queued object, is stamped with the current time and stored,
  		    // replacing any older entry under the same id.
  		    if (usePending != null)
  			{
  				synchronized(usePending)
  	  			{
  	  		  		usePending.setLastAccessed(System.currentTimeMillis());
  	  			}
  					
  				synchronized(indexMap)
  			  	{
  					indexMap.put(cacheId, usePending);
  			  	}
  			}
  		}
  	}
  	
  	/**
  	 * Stamps the item's checksum from the reader before queueing, so resolvePending can compare it
  	 * with the cached one. The item becomes visible to get only after the next doWatchdog.
  	 */
  	public void addPending(String streamName, IRandomAccessReader input, IMediaIndexItem item)
  	{
  		synchronized(item)
  		{
  			item.setChecksum(input);
  		}
  		
  		synchronized(pendingMap)
        {
  			pendingMap.put(MediaIndexCacheSingleton.toCacheId(streamName, input), item);
        }
  	}
  	
	/**
	 * Returns null when nothing is cached for the id, when the file is missing, or when the stored
	 * checksum no longer matches the file's current length and modification time. A hit refreshes
	 * the item's last-access time, which keeps removeOld from evicting it.
	 */
	public IMediaIndexItem get(String streamName, IRandomAccessReader input)
	{
	    IMediaIndexItem item = null;
	    
		synchronized(indexMap)
		{
			item = (IMediaIndexItem)indexMap.get(MediaIndexCacheSingleton.toCacheId(streamName, input));
			if (item != null)
			{
    			String checksum = MediaIndexCacheSingleton.toChecksum(input);
    			// Example: a stored "1000|5000" against a file now reporting length 1200 gives
    			// "1200|5000", so the lookup misses. The entry still stays in the map until it is
    			// evicted or replaced.
    			if (!item.getChecksum().equals(checksum) || checksum.equals("**missing**"))
    			    item = null;
    		}
		}
		
		if (item != null)
		{
			synchronized(item)
			{
				item.setLastAccessed(System.currentTimeMillis());
			}
			
			String msg = "MediaIndexCacheSingleton.get(" + MediaIndexCacheSingleton.toCacheId(streamName, input) + "): ";
			debugItem(msg, MediaIndexCacheSingleton.toCacheId(streamName, input), item);
		}
        else
        	WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug("MediaIndexCacheSingleton.get(" + MediaIndexCacheSingleton.toCacheId(streamName, input) + "): null");
        
		return item;
	}
}
