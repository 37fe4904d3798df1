/*
 * Declares the manifest of one stream store: adding entries, looking them up per channel type by
 * time or index, and choosing entries to purge before or after a DVR time. DvrManifestDefault
 * overrides addToManifest so that each added entry is also stored.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

/**
 * The manifest of one DVR stream store: entries per channel (8 audio, 9 video, 18 data,
 * 0 onMetadata) and the running chunk and metadata indexes.
 */
public interface IDvrManifest
{
	public void initialize();

	public void addToManifest(DvrManifestEntry dvrManifestEntry);

	public long getTotalChunksSize();

	/**
	 * When DvrManifestPersister rewrites a chunk group's file, it reads every entry's artifact
	 * from the values of this map for each type. An entry missing from the map is left out of the
	 * stored manifest.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap(int type);

	public long calculateClosestTime(int type, long t);

	public DvrManifestEntry getDvrEntryAtTime(int type, long t);

	public DvrManifestEntry getDvrEntryByIndex(int type, int index);

	public List<DvrManifestEntry> getDvrEntriesAtTime(int type, long startTime);

	public List<DvrManifestEntry> getDvrEntriesAtTime(int streamType, long startTC, int count);

	public DvrManifestEntry getMetadataEntryForTime(long t);

	public long getDvrTime(int type);

	public DvrManifestChannelsGroup getEntriesToPurge(long t);

	public DvrManifestChannelsGroup getDvrEntriesStartingAfterTime(long t);

	public void purgeChunks(DvrManifestChannelsGroup group);

	public int getNextMetadataIndex();

	public int getNextIndex();
}
