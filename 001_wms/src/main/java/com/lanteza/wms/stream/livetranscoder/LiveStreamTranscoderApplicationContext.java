package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/** Per application instance state shared by its live transcoders. */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;

	/**
	 * Set only by the constructor; the class has no setter.
	 */
	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
