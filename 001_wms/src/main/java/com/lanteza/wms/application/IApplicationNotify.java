package com.lanteza.wms.application;

// Application create/destroy events of a vhost.
public interface IApplicationNotify
{
	/**
	 * The application whose creation or destruction is being reported is passed in.
	 */
	public void onApplicationCreate(IApplication application);

	public void onApplicationDestroy(IApplication application);
}
