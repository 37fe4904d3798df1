/*
 * Holds one scalar AMF0 value with its type marker. The public constructors turn a null string or
 * date into AMF null, and serialize writes the marker and body in the layout that deserialize in
 * AMFData reads.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

// A scalar AMF0 value: number (Double), boolean, string, date, null or undefined.
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		this.type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		this(value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING, value);
	}

	public AMFDataItem(double value)
	{
		this(DATA_TYPE_NUMBER, Double.valueOf(value));
	}

	public AMFDataItem(boolean value)
	{
		this(DATA_TYPE_BOOLEAN, Boolean.valueOf(value));
	}

	public AMFDataItem(Date value)
	{
		this(value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE, value);
	}

	AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public String toString()
	{
		if (type == DATA_TYPE_UNDEFINED)
			return "undefined";
		return String.valueOf(value);
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			out.writeByte(DATA_TYPE_NUMBER);
			out.writeDouble(((Number)value).doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			out.writeByte(DATA_TYPE_BOOLEAN);
			out.writeByte(((Boolean)value).booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
			byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
			// Strings over 65535 UTF-8 bytes are written with the long string marker and a 32-bit
			// length. The limit counts bytes, so 30000 three-byte characters (90000 bytes) already
			// need it.
			if (bytes.length > 0xffff)
			{
				out.writeByte(DATA_TYPE_LONG_STRING);
				out.writeInt(bytes.length);
			}
			else
			{
				out.writeByte(DATA_TYPE_STRING);
				out.writeShort(bytes.length);
			}
			out.write(bytes);
			break;
		case DATA_TYPE_DATE:
			out.writeByte(DATA_TYPE_DATE);
			// Milliseconds since the epoch as a double, then a zero time zone.
			out.writeDouble(((Date)value).getTime());
			out.writeShort(0);
			break;
		default:
			out.writeByte(type);	// null or undefined: the marker alone
			break;
		}
	}

	// Numbers as int (truncated), anything else 0.
	static int intOf(AMFData data)
	{
		// Example: the number 3.9 gives 3, while a string "3" or a boolean gives 0.
		if (data != null && data.getValue() instanceof Number)
			return ((Number)data.getValue()).intValue();
		return 0;
	}

	// Scalars as text, null for a missing, null or undefined value and for containers.
	static String stringOf(AMFData data)
	{
		// Containers fail the instanceof test, so a list or object gives null instead of its text.
		if (!(data instanceof AMFDataItem) || data.getValue() == null)
			return null;
		return data.toString();
	}
}
