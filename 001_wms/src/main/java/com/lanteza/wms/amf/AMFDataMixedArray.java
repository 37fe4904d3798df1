package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

// An AMF0 ECMA array: an object body preceded by a 32-bit count.
public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		this.type = DATA_TYPE_MIXEDARRAY;
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(DATA_TYPE_MIXEDARRAY);
		// deserialize ignores this count and stops at the end marker.
		out.writeInt(members.size());
		serializeProperties(out);
	}
}
