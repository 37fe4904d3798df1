/*
 * Receiver life cycle: init once, doWatchdog called periodically while the stream runs, shutdown
 * when the stream is stopped.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt);

	public boolean doWatchdog();

	public void forceReset();

	public void shutdown(boolean isShutdown);
}
