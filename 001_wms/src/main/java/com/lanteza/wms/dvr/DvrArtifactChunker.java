package com.lanteza.wms.dvr;

/**
 * Groups chunks into containers that each span groupingSeconds of DVR time. The container of a
 * chunk is named after its group number, e.g. "G-000003" for start times 1800000-2399999 ms with
 * 600 s groups.
 */
public class DvrArtifactChunker implements IDvrChunker
{
	private DvrStreamStoreBase streamStore;
	private int groupingSeconds;

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int groupingSeconds)
	{
		this.streamStore = streamStore;
		this.groupingSeconds = groupingSeconds;
	}

	public String determineChunkGroupIdentifier(long startTimecode)
	{
		// A grouping of 0 or less counts as 1 s, so the division never divides by zero.
		long groupMs = Math.max(1, groupingSeconds)*1000L;
		// %06d pads to six digits; group numbers past 999999 just get longer.
		return String.format("G-%06d", startTimecode / groupMs);
	}

	public String toString()
	{
		return "[DvrArtifactChunker store="+streamStore.getStreamName()+" groupingSeconds="+groupingSeconds+"]";
	}
}
