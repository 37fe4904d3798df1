package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * The fragment streamer's state in one application instance. The application's HTTPStreamer
 * property sanjoseDebugFragmentRequestErrors (default false) turns on logging of fragment
 * requests outside the live window; sanjoseChunkDurationTarget (ms, default 4000) is the
 * shortest fragment cut from a file.
 */
public class HTTPStreamerApplicationContextSanJoseStreamer implements IHTTPStreamerApplicationContext
{
	private IApplicationInstance appInstance = null;
	private HTTPStreamerItem httpStreamerItem = null;
	private boolean sanjoseDebugFragmentRequestErrors = false;
	private int chunkDurationTarget = 4000;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		// The cast needs the concrete ApplicationInstance; any other IApplicationInstance makes
		// init throw ClassCastException.
		WMSProperties props = ((ApplicationInstance)appInstance).getHTTPStreamerProperties();
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean("sanjoseDebugFragmentRequestErrors", false);
		// The field's current value is the fallback, so without the property the target stays at
		// 4000 ms.
		chunkDurationTarget = props.getPropertyInt("sanjoseChunkDurationTarget", chunkDurationTarget);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/** The application instance's stream type. */
	public String getStreamTypeStr()
	{
		// Same cast as in init; this only works after init has stored a concrete
		// ApplicationInstance.
		return ((ApplicationInstance)appInstance).getStreamType();
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
}
