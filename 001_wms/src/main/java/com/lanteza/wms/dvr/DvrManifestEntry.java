/*
 * Records one chunk of one channel: its artifact, start and stop timecodes, the chunk index it
 * shares with the other channels, and its type, which selects the channel in DvrManifestBase.
 */
package com.lanteza.wms.dvr;

public class DvrManifestEntry {
	
    private DvrChunkArtifact artifact;
    private long start;
    private long stop;
    private int index;
	private int type;

    /*
     * 0	onmetadata
     * 8	audio
     * 9	video
     * 18	data
     */
	   
	public DvrManifestEntry(DvrChunkArtifact artifact, long start, long stop, int index, int type) {
        super();
        this.artifact = artifact;
        this.start = start;
        this.stop = stop;
        this.index = index;
        this.type = type;
    }

    public DvrChunkArtifact getDvrArtifact() {
        return artifact;
    }

    public long getStartTimecode() {
        return start;
    }

    public long getStopTimecode() {
        return stop;
    }

    /**
     * Computed from the two timecodes; start 2000 and stop 4000 give 2000.
     */
    public long getDuration() {
        return stop - start;
    }
    
    public int getType() {
		return type;
	}

    public int getIndex() {
        return index;
    }
    
    @Override
    public String toString() {
        return String.format("[DvrManifestEntry #%d ty=%d %d-%d  dur=%d artifact=%s]", index, type, start, stop, (stop-start), artifact);
    }
}
