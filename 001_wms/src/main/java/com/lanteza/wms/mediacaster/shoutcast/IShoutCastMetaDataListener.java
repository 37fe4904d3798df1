/*
 * ShoutCastDecoder uses getCharacterEncoding to decode header and metadata text.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public String getCharacterEncoding();

	public void doRedirect(String redirectURL);
}
