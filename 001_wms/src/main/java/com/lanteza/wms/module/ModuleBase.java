package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

// Base class of modules and result handlers: helpers for reading call parameters.
public class ModuleBase
{
	// The object at index of a call's parameters, or null when there is none there.
	public static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		if (index >= params.size())
			return null;
		return params.getObject(index);
	}
}
