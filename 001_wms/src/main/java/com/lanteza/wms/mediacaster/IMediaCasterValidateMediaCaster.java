/*
 * Application hook that MediaCaster.validateMediaCaster calls; having no validator counts as
 * valid.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterValidateMediaCaster
{
	public boolean validateMediaCaster(IMediaCaster mediaCaster);
}
