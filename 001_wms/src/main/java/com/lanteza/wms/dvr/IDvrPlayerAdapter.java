package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Serves a DVR recording to one kind of HTTP player: playlists and fragments. t is in seconds.
 */
public interface IDvrPlayerAdapter
{
	/**
	 * The playlist methods all take the same request, instance, store and stream names. t is in
	 * seconds.
	 */
	public boolean isPlaylistReady(String requestStr, IApplicationInstance appInstance, String dvrName, String streamName, long t);

	public boolean isPlaylistEmpty(String requestStr, IApplicationInstance appInstance, String dvrName, String streamName, long t);

	public String getAbsolutePlaylist(String requestStr, IApplicationInstance appInstance, String dvrName, String streamName, long t);

	public String getDeltaPlaylist(String requestStr, IApplicationInstance appInstance, String dvrName, String streamName, long delta);

	/**
	 * Returns Object so that each player kind can build its own fragment type from the matching
	 * video and audio entries and chunks.
	 */
	public Object convertDvrChunks(DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk);
}
