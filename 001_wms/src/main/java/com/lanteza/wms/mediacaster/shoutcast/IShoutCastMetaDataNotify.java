/*
 * Listener for a ShoutCastReceiver's header and metadata maps, and for the frequency, channels and
 * samples per frame of its AAC or MP3 audio.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver shoutCastReceiver, Map<String, String> map);

	public void onMetaData(ShoutCastReceiver shoutCastReceiver, Map<String, String> map);

	public void onAACEncodeInfo(ShoutCastReceiver shoutCastReceiver, int frequency, int channels, int samplesPerFrame);

	public void onMP3EncodeInfo(ShoutCastReceiver shoutCastReceiver, int frequency, int channels, int samplesPerFrame);
}
