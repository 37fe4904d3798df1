/*
 * Keeps the in-memory DVR manifest as four channel manifests (audio, video, data and onMetadata),
 * keyed by FLV tag type, with 0 used for onMetadata. Entries are routed to a channel by their
 * type, and lookups pass through to that channel or return a fixed fallback when the type is
 * unknown. importManifest copies another manifest's entries, keeping only the chunk indices that
 * audio and video share. It also moves the chunk and metadata index counters past the imported
 * ones. Purging removes groups of entries, selected by time, from every channel at once.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.SetUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrManifestBase implements IDvrManifest {
	
    private static final Class<DvrManifestBase> CLASS = DvrManifestBase.class;
	private static final String CLASSNAME = "DvrManifestBase";
	
    /**
     * Type 0 stands for onMetadata, matching the type list in DvrManifestEntry.
     */
    protected DvrChannelManifest audioManifest = new DvrChannelManifest(AMFPacket.FLV_TAGTYPE_AUDIO);
    protected DvrChannelManifest videoManifest = new DvrChannelManifest(AMFPacket.FLV_TAGTYPE_VIDEO);
    protected DvrChannelManifest dataManifest = new DvrChannelManifest(AMFPacket.FLV_TAGTYPE_SCRIPTDATA);
    protected DvrChannelManifest onMetadataManifest = new DvrChannelManifest(0);
	/**
	 * Next indices handed out by getNextMetadataIndex and getNextIndex; importManifest moves them
	 * past the highest imported index.
	 */
	private int metaIndex;
	private int chunkIndex;
    
	public void initialize() {
    }

    /**
     * importManifest calls internalAddToManifest directly, so an override of this method does not
     * see imported entries.
     */
    public void addToManifest(DvrManifestEntry dvrManifestEntry) {
    	internalAddToManifest(dvrManifestEntry);
    }

    /**
     * Null entries and entries of an unknown type are dropped without notice. importManifest
     * relies on this when an index has no entry in one channel.
     */
    protected void internalAddToManifest(DvrManifestEntry dvrManifestEntry)  {
    	if(dvrManifestEntry == null){
    		return;
    	}
 
    	int type = dvrManifestEntry.getType();
    	
    	DvrChannelManifest dvrChannelManifest = getManifestChannel(type);
		if (dvrChannelManifest != null) {
			dvrChannelManifest.addToManifest(dvrManifestEntry);
		}
    }

    public void importManifest(IDvrManifest importManifest, boolean fromMetaData) {
    	
    	Map<Integer, DvrManifestEntry> aEntries = importManifest.getIndexMap(AMFPacket.FLV_TAGTYPE_AUDIO);
       	Map<Integer, DvrManifestEntry> vEntries = importManifest.getIndexMap(AMFPacket.FLV_TAGTYPE_VIDEO);
       	Map<Integer, DvrManifestEntry> dEntries = importManifest.getIndexMap(AMFPacket.FLV_TAGTYPE_SCRIPTDATA);
        
        // The three maps are trimmed in place to the common indices, so the lookups below only
        // find entries for indices that were kept.
        SortedSet<Integer> chunkIndexList = pruneMapsBasedOnCommonIndices(vEntries, aEntries, dEntries);
    	
    	// For each chunk index, in ascending order, adds the video entry first, then audio, then
    	// data.
    	for (Integer index : chunkIndexList) {
            DvrManifestEntry vEntry = vEntries.get(index);
            internalAddToManifest(vEntry);

            DvrManifestEntry aEntry = aEntries.get(index);
            internalAddToManifest(aEntry);
        	
            DvrManifestEntry dEntry = dEntries.get(index);
            internalAddToManifest(dEntry);
		}
    	
    	// Metadata entries are not pruned against the chunk indices; all of them are added, and
    	// the index of the last one iterated is kept.
    	Collection<DvrManifestEntry> metaEntries = importManifest.getIndexMap(0).values();
    	int lastMetaIndex = 0;
    	for (DvrManifestEntry metaEntry : metaEntries) {
    		
            internalAddToManifest(metaEntry);
           
            lastMetaIndex = metaEntry.getIndex();
		}

    	// The next chunk index follows the highest common index: importing indices {3, 4, 5} makes
    	// getNextIndex return 6. With no common index, the counter is left unchanged.
    	if (!chunkIndexList.isEmpty()) {
            chunkIndex = chunkIndexList.last();
            chunkIndex++;                       
		}

    	if (!metaEntries.isEmpty()) {
            this.metaIndex = lastMetaIndex + 1;
		}
	}

	/**
	 * Returns -1 for a type with no channel.
	 */
	public long getChunksSize(int type) {
    	
		DvrChannelManifest dvrChannelManifest = getManifestChannel(type);
		if (dvrChannelManifest != null)
			return dvrChannelManifest.getChunksSize();
		
		return -1;
    }

	public long getTotalChunksSize() {
        return videoManifest.getChunksSize() + audioManifest.getChunksSize() + dataManifest.getChunksSize() + onMetadataManifest.getChunksSize();
    }

    /**
     * Maps types 8, 9, 18 and 0 to their channel. Any other type gives null, and each lookup below
     * then returns its own fallback.
     */
    public DvrChannelManifest getManifestChannel(int type) {
    	
        DvrChannelManifest dcm = null;
        switch (type) {
        	
        case AMFPacket.FLV_TAGTYPE_AUDIO:
            dcm = audioManifest;
            break;
            
        case AMFPacket.FLV_TAGTYPE_VIDEO:
            dcm = videoManifest;
            break;

        case AMFPacket.FLV_TAGTYPE_SCRIPTDATA:
            dcm = dataManifest;
            break;

        case 0:
            dcm = onMetadataManifest;
            break;
        }
        
        return dcm;
    }

    /**
     * An unknown type returns t unchanged.
     */
    public long calculateClosestTime(int type, long t) {
    	
    	DvrChannelManifest dvrChannelManifest = getManifestChannel(type);
		if (dvrChannelManifest != null)
			return dvrChannelManifest.calculateClosestTime(t);
		
		return t;
    }

    public DvrManifestEntry getDvrEntryAtTime(int type, long t) {
    	
    	DvrChannelManifest dvrChannelManifest = getManifestChannel(type);
		if (dvrChannelManifest != null)
			return dvrChannelManifest.getDvrEntryAtTime(t);
		
		return null;
    }

    public DvrManifestEntry getDvrEntryByIndex(int type, int index) {
    	
    	DvrChannelManifest dvrChannelManifest = getManifestChannel(type);
		if (dvrChannelManifest != null)
			return dvrChannelManifest.getDvrEntryByIndex(index);
		
		return null;
    }

    public List<DvrManifestEntry> getDvrEntriesAtTime(int type, long startTime) {
    	
    	DvrChannelManifest dvrChannelManifest = getManifestChannel(type);
		if (dvrChannelManifest != null)
			return dvrChannelManifest.getDvrEntriesStartingAtTime(startTime);
		
		return new ArrayList<DvrManifestEntry>();
    }

    public List<DvrManifestEntry> getDvrEntriesAtTime(int streamType, long startTC, int count) {
    	
    	DvrChannelManifest dvrChannelManifest = getManifestChannel(streamType);
		if (dvrChannelManifest != null)
			return dvrChannelManifest.getDvrEntriesStartingAtTime(startTC, count);
		
		return new ArrayList<DvrManifestEntry>();
    }

    /**
     * Looks in the onMetadata channel for the entry that starts before t.
     */
    public DvrManifestEntry getMetadataEntryForTime(long t) {
    	
    	DvrChannelManifest dvrChannelManifest = getManifestChannel(0);
		if (dvrChannelManifest != null)
			return dvrChannelManifest.getDvrEntryStartingBeforeTime(t);

		
		return null;
    }
    
    public long getDvrTime(int type) {
    	
    	DvrChannelManifest dvrChannelManifest = getManifestChannel(type);
		if (dvrChannelManifest != null)
			return dvrChannelManifest.getDvrTime();
		
		return 0;
    }

    public int getLastIndex(int type) {
    	
    	DvrChannelManifest dvrChannelManifest = getManifestChannel(type);
		if (dvrChannelManifest != null)
			return dvrChannelManifest.getLastIndex();
		
		return 0;
    }

    /**
     * A time of 0 or less is only logged; nothing is purged.
     */
    public void purgeChunksBeforeTime(long t) {
        WMSLoggerFactory.getLogger(CLASS).info(CLASSNAME + ".purgeChunksBeforeTime t=" + DebugUtils.formatMilliseconds(t));
        if (t > 0) {
            DvrManifestChannelsGroup group = getEntriesToPurge(t);
            purgeChunks(group);
		}
    }
    
    
    /**
     * Removes from the map, in place, every key not in the given set, so an empty set empties the
     * map. Nothing is removed when the map is empty or the set is null.
     */
    private void tossOutInvalidEntries(Set<Integer> commonLegitKeys, Map<Integer, DvrManifestEntry> entries) {
        if (entries == null || entries.isEmpty() || commonLegitKeys == null) return;
        
		// The keys are copied into an array first, so entries can be removed from the map while
		// looping without a ConcurrentModificationException.
		Integer[] keyArray = entries.keySet().toArray(new Integer[entries.size()]);
        for (int i=0; i<keyArray.length; i++) {
            Integer k = keyArray[i];
            if (! commonLegitKeys.contains(k)) {
                System.out.println("...Removing key="+k+" v="+entries.get(k));
                entries.remove(k);
            }
        }
    }

    /**
     * Returns a new TreeMap ordered by time; changing it does not change the channel's map, though
     * the entries themselves are shared.
     */
    public Map<Long, DvrManifestEntry> getTimeMap(int type) {
    
    	Map<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry> ();
    	 
    	DvrChannelManifest dvrChannelManifest = getManifestChannel(type);
		if (dvrChannelManifest != null)
			timeMap.putAll(dvrChannelManifest.getTimeMap());
    	
		return timeMap;
    }
    
    public Map<Integer, DvrManifestEntry> getIndexMap(int type) {
        
    	Map<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry> ();
    	 
    	DvrChannelManifest dvrChannelManifest = getManifestChannel(type);
		if (dvrChannelManifest != null)
			indexMap.putAll(dvrChannelManifest.getIndexMap());
    	
		return indexMap;
    }
    
    /**
     * Collects the entries ending before t, trimmed so that a chunk index is purged from video,
     * audio and data together. All but the latest such metadata entry are added as well.
     */
    public DvrManifestChannelsGroup getEntriesToPurge(long t) {
        DvrManifestChannelsGroup group = new DvrManifestChannelsGroup();
        
        // get purge entries
        Map<Integer, DvrManifestEntry> vEntries = videoManifest.getIndexMapEndingBeforeTime(t);
        Map<Integer, DvrManifestEntry> aEntries = audioManifest.getIndexMapEndingBeforeTime(t);
        Map<Integer, DvrManifestEntry> dEntries = dataManifest.getIndexMapEndingBeforeTime(t);
        
        // The returned set is not used; what matters is that the three maps are trimmed in place.
        pruneMapsBasedOnCommonIndices(vEntries, aEntries, dEntries);
                
        group.aEntries = new ArrayList<DvrManifestEntry>();
        group.vEntries = new ArrayList<DvrManifestEntry>();
        group.dEntries = new ArrayList<DvrManifestEntry>();

        group.aEntries.addAll(aEntries.values());
        group.vEntries.addAll(vEntries.values());
        group.dEntries.addAll(dEntries.values());

        group.mEntries = getOnMetadataEntriesBeforeTime(t);
        
        return group;
    }

    /**
     * Returns the index set common to video and audio, or the set of the one present, and trims
     * every map to it in place; video and audio sharing no index leave nothing to purge. When
     * neither video nor audio has entries, the set is empty and the data map is not changed.
     */
    protected SortedSet<Integer> pruneMapsBasedOnCommonIndices(Map<Integer, DvrManifestEntry> vEntries, Map<Integer, DvrManifestEntry> aEntries, Map<Integer, DvrManifestEntry> dEntries) {
        boolean hasA = ! aEntries.isEmpty(); 
        boolean hasV = ! vEntries.isEmpty();
        boolean hasD = ! dEntries.isEmpty();
    
        // A separate TreeSet is filled, so that removing keys from the maps (whose key sets are
        // live views) cannot change the set being tested against.
        SortedSet<Integer> intersectionSet = new TreeSet<Integer> ();
        Set<Integer> vIndexSet = vEntries.keySet();
        Set<Integer> aIndexSet = aEntries.keySet();
        // Video indices {1, 2, 3} and audio indices {2, 3, 4} give {2, 3}; every map, data
        // included, is then cut to those keys.
        if (hasV && hasA) {
            intersectionSet.addAll(SetUtils.intersection(vIndexSet, aIndexSet));
        }
        else if (hasA) {
            intersectionSet.addAll(aIndexSet);
        }
        else if (hasV) {
            intersectionSet.addAll(vIndexSet);
        }
        if (hasV) tossOutInvalidEntries(intersectionSet, vEntries);
        if (hasA) tossOutInvalidEntries(intersectionSet, aEntries);
        // The data map is trimmed only when there is an audio or video set to trim it against.
        if (hasD && (hasV || hasA)) tossOutInvalidEntries(intersectionSet, dEntries);
        return intersectionSet;
    }

    /**
     * Unlike getEntriesToPurge, these channel lists are not matched by chunk index.
     */
    public DvrManifestChannelsGroup getDvrEntriesEndingBeforeTime(long t) {
        DvrManifestChannelsGroup group = new DvrManifestChannelsGroup();
        group.vEntries = videoManifest.getDvrEntriesEndingBeforeTime(t);
        group.aEntries = audioManifest.getDvrEntriesEndingBeforeTime(t);  
        group.dEntries = dataManifest.getDvrEntriesEndingBeforeTime(t);  
        group.mEntries = getOnMetadataEntriesBeforeTime(t);
        return group;
    }

    public DvrManifestChannelsGroup getDvrEntriesStartingAfterTime(long t) {
        DvrManifestChannelsGroup group = new DvrManifestChannelsGroup();
        group.vEntries = videoManifest.getDvrEntriesStartingAfterTime(t);
        group.aEntries = audioManifest.getDvrEntriesStartingAfterTime(t);  
        group.dEntries = dataManifest.getDvrEntriesStartingAfterTime(t);  
        group.mEntries = onMetadataManifest.getDvrEntriesStartingAfterTime(t);  
        return group;
    }

    public DvrManifestChannelsGroup getDvrEntriesStartingAtTime(long t) {
        DvrManifestChannelsGroup group = new DvrManifestChannelsGroup();
        group.vEntries = videoManifest.getDvrEntriesStartingAtTime(t);
        group.aEntries = audioManifest.getDvrEntriesStartingAtTime(t);  
        group.dEntries = dataManifest.getDvrEntriesStartingAtTime(t);  
        group.mEntries = onMetadataManifest.getDvrEntriesStartingAtTime(t);  
        return group;
    }

    
    /**
     * Removes every entry starting after t from all four channels, metadata included, without
     * matching indices across channels.
     */
    public void purgeChunksAfterTime(long t) {
        WMSLoggerFactory.getLogger(CLASS).info(CLASSNAME + ".purgeChunksAfterTime t=" + DebugUtils.formatMilliseconds(t));

        if (t > 0) {
            DvrManifestChannelsGroup group = getDvrEntriesStartingAfterTime(t);
            purgeChunks(group);
		}
    }
    public void purgeChunks(DvrManifestChannelsGroup group) {
        WMSLoggerFactory.getLogger(CLASS).info("DvrManifestBase.purgeChunks");

        purgeInMemoryManifest(group);
    }
    
    
    /**
     * Removes the entries only from the in-memory channel manifests.
     */
    private void purgeInMemoryManifest(DvrManifestChannelsGroup group) {
        videoManifest.remove(group.vEntries);
        audioManifest.remove(group.aEntries);
        dataManifest.remove(group.dEntries);
        onMetadataManifest.remove(group.mEntries);
    }

    /**
     * Metadata entries ending before t, without the last one in the list.
     */
    private List<DvrManifestEntry> getOnMetadataEntriesBeforeTime(long t) {

        List<DvrManifestEntry> mList = onMetadataManifest.getDvrEntriesEndingBeforeTime(t);
        
        int size = mList.size();
        if (mList != null && size > 0) {
            
            // keep the latest metadata entry
            mList.remove(size-1);
        }
        
        return mList;
    }
    
	/**
	 * Returns the current value and then advances it; after importing a last metadata index of 7,
	 * the calls return 8, then 9.
	 */
	public int getNextMetadataIndex() {
		return metaIndex++;
	}
	
	public int getNextIndex() {
    	return chunkIndex++;
	}
    
}
