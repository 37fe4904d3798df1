package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

/** Maps the stream names that players ask for and that sources publish to the names actually used. */
public interface IMediaStreamNameAliasProvider
{
	/**
	 * resolvePlayAlias takes the name a player asks for, resolveStreamAlias the name a source
	 * publishes.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName);

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName);
}
