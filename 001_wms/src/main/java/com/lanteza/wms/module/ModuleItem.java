package com.lanteza.wms.module;

// One <Module> of Application.xml and the instance created from its class.
public class ModuleItem
{
	private String name = null;
	private String description = null;
	private String baseClass = null;
	private Object instance = null;

	/**
	 * All four are set once here; there are no setters.
	 */
	public ModuleItem(String name, String description, String baseClass, Object instance)
	{
		this.name = name;
		this.description = description;
		this.baseClass = baseClass;
		this.instance = instance;
	}

	public String getName()
	{
		return name;
	}

	public Object getInstance()
	{
		return instance;
	}
}
