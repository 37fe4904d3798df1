/*
 * Gives clients, streams and packetizers access to a running application instance: its owners,
 * stream maps, module functions, properties and IO figures, plus calls through which packetizers
 * and DVR stores report when they are created, initialized and destroyed.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.dvrpacketizer.IDvrPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

// What callers use of a running application instance (implemented by ApplicationInstance).
public interface IApplicationInstance
{
	public String getName();

	public IApplication getApplication();

	public IVHost getVHost();

	public String getContextStr();

	public MediaStreamMap getStreams();

	public MediaCasterStreamMap getMediaCasterStreams();

	public ModuleFunctions getModFunctions();

	public WMSProperties getProperties();

	public String getRepeaterQueryString();

	public IOPerformanceCounter getIOPerformanceCounter();

	/**
	 * Application.doWatchdog unloads an idle instance only once the touch timeout has passed since
	 * getLastTouchTime, as well as the application timeout since the last client left.
	 */
	public void touch();

	public String getLiveStreamPacketizerList();

	public String getLiveStreamTranscoderList();

	public String getDvrPacketizerList();

	/**
	 * Each packetizer is reported in create, init and destroy steps; only the first two pass the
	 * stream or DVR name.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer streamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer streamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer streamPacketizer);

	public void notifyDvrPacketizerCreate(IDvrPacketizer dvrPacketizer, String dvrName);

	public void notifyDvrPacketizerInit(IDvrPacketizer dvrPacketizer, String dvrName);

	public void notifyDvrPacketizerDestroy(IDvrPacketizer dvrPacketizer);

	public void notifyDvrStoreInit(IDvrStore dvrStore);
}
