package com.lanteza.util;

import java.util.Date;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;

public class AMFUtils
{
	// Converts call arguments to AMF values: AMF values stay as they are, strings, numbers,
	// booleans and dates become items, null becomes an AMF null, anything else its string.
	// A null array (a varargs call given a bare null) gives no parameters.
	public static AMFData[] convertParams(Object[] params)
	{
		if (params == null)
			return new AMFData[0];

		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
		{
			Object param = params[i];
			// AMFData is checked first, so existing AMF values pass through as they are, not
			// wrapped again.
			if (param instanceof AMFData)
				ret[i] = (AMFData)param;
			else if (param == null)
				ret[i] = new AMFDataItem();
			else if (param instanceof Number)
				ret[i] = new AMFDataItem(((Number)param).doubleValue());
			else if (param instanceof Boolean)
				ret[i] = new AMFDataItem(((Boolean)param).booleanValue());
			else if (param instanceof Date)
				ret[i] = new AMFDataItem((Date)param);
			else
				ret[i] = new AMFDataItem(param.toString());
		}
		return ret;
	}
}
