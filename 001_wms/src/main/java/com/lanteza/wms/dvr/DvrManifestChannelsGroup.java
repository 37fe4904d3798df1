/*
 * Holds one list of manifest entries per channel (video, audio, data, onMetadata), filled by
 * DvrManifestBase queries and passed to its purge methods. getUniqueContainers collects the
 * artifact containers named by all four lists.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class DvrManifestChannelsGroup {
    public List<DvrManifestEntry> vEntries;
    public List<DvrManifestEntry> aEntries;
    public List<DvrManifestEntry> dEntries;
    public List<DvrManifestEntry> mEntries;
    
    /**
     * Gets set of all unique containers.
     */
    public SortedSet<String> getUniqueContainers() {
        // The TreeSet sorts the names and drops duplicates. All four lists must be non-null before
        // this is called.
        SortedSet<String> ownerSet = new TreeSet<String> ();
        
        for (DvrManifestEntry dvrEntry : vEntries) {
            ownerSet.add(dvrEntry.getDvrArtifact().container);
        }

        for (DvrManifestEntry dvrEntry : aEntries) {
            ownerSet.add(dvrEntry.getDvrArtifact().container);
        }

        for (DvrManifestEntry dvrEntry : dEntries) {
            ownerSet.add(dvrEntry.getDvrArtifact().container);
        }

        for (DvrManifestEntry dvrEntry : mEntries) {
            ownerSet.add(dvrEntry.getDvrArtifact().container);
        }
        return ownerSet;
    }
}
