package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

/**
 * Starts and stops MediaCaster streams. A stream key is "ext:name"; the MediaCaster class is the
 * base class of the MediaCasters.xml type.
 */
public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

	/**
	 * Returns false when the key is already running, the type is unknown or the MediaCaster
	 * cannot be created.
	 */
	public boolean startStream(String key, String type)
	{
		IApplicationInstance appInstance = streamMap.getAppInstance();
		// This is only a quick check. addMediaCaster decides under the map's lock, so two racing
		// calls cannot both register the key.
		if (streamMap.getMediaCaster(key) != null)
			return false;

		MediaCasterItem mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(type);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn("MediaCasterStreamManager.startStream: MediaCaster type not found: "+type);
			return false;
		}

		String streamExt = "flv";
		String streamName = key;
		// Only the first colon splits: "flv:a:b" gives ext "flv" and name "a:b". A key without a
		// colon keeps ext "flv" and the whole key as name.
		int colon = key.indexOf(':');
		if (colon >= 0)
		{
			streamExt = key.substring(0, colon);
			streamName = key.substring(colon+1);
		}

		MediaCaster mediaCaster = null;
		try
		{
			// newInstance needs a public no-argument constructor. A class that is not a
			// MediaCaster fails the cast, and the catch below handles it.
			mediaCaster = (MediaCaster)Class.forName(mediaCasterDef.getBaseClass()).newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error("MediaCasterStreamManager.startStream: Error instantiating "+mediaCasterDef.getBaseClass()+": "+e.toString());
			return false;
		}

		// packetizer and repeater role: application MediaCaster properties, else the type's properties
		WMSProperties appProps = ((ApplicationInstance)appInstance).getMediaCasterProperties();
		WMSProperties defProps = mediaCasterDef.getProperties();
		String liveStreamPacketizer = appProps.getPropertyStr("liveStreamPacketizer", defProps.getPropertyStr("liveStreamPacketizer", null));
		String liveStreamRepeater = appProps.getPropertyStr("liveStreamRepeater", defProps.getPropertyStr("liveStreamRepeater", null));

		// registered before init: init starts connecting, and the reconnect loop checks the item
		MediaCasterStreamItem item = new MediaCasterStreamItem(key, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
		// False when a concurrent call registered the same key first. The new instance is then
		// dropped without a create notice.
		if (!streamMap.addMediaCaster(item))
			return false;

		((ApplicationInstance)appInstance).notifyMediaCasterCreate(mediaCaster);
		try
		{
			mediaCaster.init(item, mediaCasterDef, appInstance, streamName, streamExt);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error("MediaCasterStreamManager.startStream: init "+key+": "+e.toString());
			// Removes the item, marks it invalid, calls shutdown and sends the destroy notice that
			// matches the create notice above.
			stopStream(key);
			return false;
		}
		return true;
	}

	public boolean stopStream(String key)
	{
		return stopStream(key, false);
	}

	/**
	 * Returns false when no stream runs under key. A name that is not a key is also tried with
	 * the extension startMediaCasterStream gives it ("radio" stops "flv:radio").
	 */
	public boolean stopStream(String key, boolean isShutdown)
	{
		MediaCasterStreamItem item = streamMap.removeMediaCaster(key);
		if (item == null)
		{
			String[] decoded = ModuleUtils.decodeStreamExtension(key, "flv");
			item = streamMap.removeMediaCaster(decoded[1]+":"+decoded[0]);
		}
		if (item == null)
			return false;

		// The item is marked invalid before shutdown, so a reconnect loop checking isValid gives
		// up even while shutdown runs. The destroy notice is sent even if shutdown throws.
		item.setValid(false);
		try
		{
			item.getMediaCaster().shutdown(isShutdown);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error("MediaCasterStreamManager.stopStream: "+key+": "+e.toString());
		}
		((ApplicationInstance)streamMap.getAppInstance()).notifyMediaCasterDestroy(item.getMediaCaster());
		return true;
	}
}
