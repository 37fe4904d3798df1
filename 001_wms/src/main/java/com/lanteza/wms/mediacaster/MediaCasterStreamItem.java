package com.lanteza.wms.mediacaster;

// One running MediaCaster stream of an application instance, under its "ext:name" key.
public class MediaCasterStreamItem
{
	private String key = null;
	private IMediaCaster mediaCaster = null;
	/**
	 * Null when neither the application's MediaCaster properties nor the type's properties name a
	 * packetizer or repeater.
	 */
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Starts true. stopStream sets it false only after removing the item from the map.
	 */
	private boolean valid = true;

	public MediaCasterStreamItem(String key, IMediaCaster mediaCaster, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.key = key;
		this.mediaCaster = mediaCaster;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getKey()
	{
		return key;
	}

	public IMediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	/**
	 * False once the stream was stopped: a running reconnect loop then gives up.
	 */
	public synchronized boolean isValid()
	{
		return valid;
	}

	public synchronized void setValid(boolean valid)
	{
		this.valid = valid;
	}
}
