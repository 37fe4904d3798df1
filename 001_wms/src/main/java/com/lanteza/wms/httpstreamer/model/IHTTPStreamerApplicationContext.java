package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Per application instance state of one HTTP streamer, created by
 * ApplicationInstance.getHTTPStreamerApplicationContext from the definition's
 * ApplicationContextClass.
 */
public interface IHTTPStreamerApplicationContext
{
	/**
	 * Receives the instance and the definition this context serves.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);

	public IApplicationInstance getAppInstance();

	public String getStreamTypeStr();
}
