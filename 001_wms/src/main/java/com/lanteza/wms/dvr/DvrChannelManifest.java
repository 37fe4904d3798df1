package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The manifest entries of one channel, by start time and by index. Every map and list handed out
 * is a copy, so callers may trim it.
 */
public class DvrChannelManifest
{
	private int type;
	/**
	 * Both maps hold the same entries, and remove keeps them in step; chunksSize sums the artifact
	 * sizes of the entries added.
	 */
	private TreeMap<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry>();
	private TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
	private long chunksSize = 0;
	private long dvrTime = 0;

	public DvrChannelManifest(int type)
	{
		this.type = type;
	}

	public synchronized void addToManifest(DvrManifestEntry entry)
	{
		// An entry with a start time or index already in use replaces the entry held under that
		// key.
		timeMap.put(entry.getStartTimecode(), entry);
		indexMap.put(entry.getIndex(), entry);
		if (entry.getDvrArtifact() != null)
			chunksSize += entry.getDvrArtifact().size;
		// dvrTime only grows, so entries added out of order never move it back.
		if (entry.getStopTimecode() > dvrTime)
			dvrTime = entry.getStopTimecode();
	}

	public synchronized long getChunksSize()
	{
		return chunksSize;
	}

	/**
	 * The start of the entry holding t. A t before the first entry gives the first start, a t
	 * past the last entry gives the last start, and an empty channel gives t.
	 */
	public synchronized long calculateClosestTime(long t)
	{
		if (timeMap.isEmpty())
			return t;
		// Example: starts 0, 2000 and 4000; t=3500 gives 2000, t=-1 gives 0, t=9000 gives 4000.
		Long key = timeMap.floorKey(t);
		if (key == null)
			key = timeMap.firstKey();
		return key;
	}

	/**
	 * The entry with start <= t < stop, or the zero-length entry that starts at t.
	 */
	public synchronized DvrManifestEntry getDvrEntryAtTime(long t)
	{
		Map.Entry<Long, DvrManifestEntry> floor = timeMap.floorEntry(t);
		if (floor == null)
			return null;
		DvrManifestEntry entry = floor.getValue();
		// Example: entries 0-2000 and 2000-4000; t=2000 gives the second, t=4500 gives null.
		if (t < entry.getStopTimecode() || t == entry.getStartTimecode())
			return entry;
		return null;
	}

	public synchronized DvrManifestEntry getDvrEntryByIndex(int index)
	{
		return indexMap.get(index);
	}

	/**
	 * Entries starting at or after t, in time order.
	 */
	public synchronized List<DvrManifestEntry> getDvrEntriesStartingAtTime(long t)
	{
		return new ArrayList<DvrManifestEntry>(timeMap.tailMap(t, true).values());
	}

	public synchronized List<DvrManifestEntry> getDvrEntriesStartingAtTime(long t, int count)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (DvrManifestEntry entry : timeMap.tailMap(t, true).values())
		{
			// A count of 0 or less gives an empty list.
			if (entries.size() >= count)
				break;
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * The latest entry starting at or before t, or null.
	 */
	public synchronized DvrManifestEntry getDvrEntryStartingBeforeTime(long t)
	{
		Map.Entry<Long, DvrManifestEntry> floor = timeMap.floorEntry(t);
		return floor == null ? null : floor.getValue();
	}

	/**
	 * The start time for this channel's next chunk: the latest stop time added so far. It does
	 * not move back when entries are purged.
	 */
	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	/**
	 * The highest index, or -1 when the channel is empty.
	 */
	public synchronized int getLastIndex()
	{
		return indexMap.isEmpty() ? -1 : indexMap.lastKey();
	}

	public synchronized Map<Long, DvrManifestEntry> getTimeMap()
	{
		return new TreeMap<Long, DvrManifestEntry>(timeMap);
	}

	public synchronized Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return new TreeMap<Integer, DvrManifestEntry>(indexMap);
	}

	/**
	 * Entries that stop at or before t, by index.
	 */
	public synchronized Map<Integer, DvrManifestEntry> getIndexMapEndingBeforeTime(long t)
	{
		Map<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		for (DvrManifestEntry entry : indexMap.values())
		{
			// Stop times are no map key, so every entry is checked.
			if (entry.getStopTimecode() <= t)
				map.put(entry.getIndex(), entry);
		}
		return map;
	}

	/**
	 * Entries that stop at or before t, in time order.
	 */
	public synchronized List<DvrManifestEntry> getDvrEntriesEndingBeforeTime(long t)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (DvrManifestEntry entry : timeMap.values())
		{
			if (entry.getStopTimecode() <= t)
				entries.add(entry);
		}
		return entries;
	}

	/**
	 * Entries starting after t, in time order.
	 */
	public synchronized List<DvrManifestEntry> getDvrEntriesStartingAfterTime(long t)
	{
		return new ArrayList<DvrManifestEntry>(timeMap.tailMap(t, false).values());
	}

	public synchronized void remove(List<DvrManifestEntry> entries)
	{
		// A null list removes nothing.
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			boolean removed = false;
			// A map entry is removed only when it is this same object, so a newer entry stored
			// under the same key stays.
			if (timeMap.get(entry.getStartTimecode()) == entry)
			{
				timeMap.remove(entry.getStartTimecode());
				removed = true;
			}
			if (indexMap.get(entry.getIndex()) == entry)
			{
				indexMap.remove(entry.getIndex());
				removed = true;
			}
			// The size is subtracted once per entry, even when it was found in both maps; an entry
			// in neither map leaves chunksSize unchanged.
			if (removed && entry.getDvrArtifact() != null)
				chunksSize -= entry.getDvrArtifact().size;
		}
	}

	public String toString()
	{
		return "[DvrChannelManifest type="+type+" entries="+indexMap.size()+" size="+chunksSize+"]";
	}
}
