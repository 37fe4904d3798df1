package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * Base of the DVR player adapters: finds the stream store and tells whether there is anything to
 * play from t (seconds) on.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	protected IDvrStreamStore getStreamStore(IApplicationInstance appInstance, String dvrName, String streamName)
	{
		// false: looking up never creates a DVR store or stream store.
		IDvrStore dvrStore = appInstance.getStreams().getDvrStore(dvrName, false);
		if (dvrStore == null)
			return null;
		return dvrStore.getStreamStore(streamName, false);
	}

	/**
	 * Ready once the DVR store holds a stream store for the stream.
	 */
	public boolean isPlaylistReady(String requestStr, IApplicationInstance appInstance, String dvrName, String streamName, long t)
	{
		return getStreamStore(appInstance, dvrName, streamName) != null;
	}

	/**
	 * Empty when there is no stream store or no video entry from t on.
	 */
	public boolean isPlaylistEmpty(String requestStr, IApplicationInstance appInstance, String dvrName, String streamName, long t)
	{
		IDvrStreamStore dvrStreamStore = getStreamStore(appInstance, dvrName, streamName);
		if (dvrStreamStore == null)
			return true;
		// t is in seconds and the store in ms, so t=30 becomes 30000 before the closest time is
		// looked up.
		long closestT = dvrStreamStore.calculateClosestTime(AMFPacket.FLV_TAGTYPE_VIDEO, t*1000);
		return dvrStreamStore.getManifest().getDvrEntriesAtTime(AMFPacket.FLV_TAGTYPE_VIDEO, closestT).isEmpty();
	}
}
