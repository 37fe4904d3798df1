package com.lanteza.wms.module;

// Module load/unload events of an application instance.
public interface IModuleNotify
{
	/**
	 * Both receive the ModuleItem of the module concerned.
	 */
	public void onModuleLoad(ModuleItem moduleItem);

	public void onModuleUnload(ModuleItem moduleItem);
}
