package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;

public class MediaStreamMediaCasterUtils
{
	/**
	 * The name a MediaCaster stream is started under for a played stream name: the name after
	 * the application's play alias resolution (for the given client when there is one).
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		// Without a client, the overload that takes no client is used.
		if (client == null)
			return ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
		return ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
	}
}
