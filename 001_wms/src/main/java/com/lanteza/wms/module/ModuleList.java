package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

// The modules of an application instance by name, in load order.
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public void addModuleItem(ModuleItem moduleItem)
	{
		// Keyed by name: a later item with the same name replaces the earlier one and keeps its
		// place in the order.
		moduleItems.put(moduleItem.getName(), moduleItem);
	}

	public ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public Map<String, ModuleItem> getModuleItems()
	{
		// Returns the map itself, so changes to it change this list.
		return moduleItems;
	}
}
