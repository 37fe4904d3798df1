package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

// Base of all AMF0 values: the type markers, and the decoding of one value from a big-endian buffer.
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0x00;
	public static final int DATA_TYPE_BOOLEAN = 0x01;
	public static final int DATA_TYPE_STRING = 0x02;
	public static final int DATA_TYPE_OBJECT = 0x03;
	public static final int DATA_TYPE_NULL = 0x05;
	public static final int DATA_TYPE_UNDEFINED = 0x06;
	public static final int DATA_TYPE_MIXEDARRAY = 0x08;
	public static final int DATA_TYPE_OBJECT_END = 0x09;
	public static final int DATA_TYPE_ARRAY = 0x0A;
	public static final int DATA_TYPE_DATE = 0x0B;
	public static final int DATA_TYPE_LONG_STRING = 0x0C;

	protected int type;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	// Writes the value with its type marker.
	public abstract void serialize(DataOutputStream out) throws IOException;

	// Reads one value (marker and body) at the buffer's position. Truncated data throws
	// BufferUnderflowException, an unknown marker IllegalArgumentException.
	public static AMFData deserialize(ByteBuffer in)
	{
		// The marker is read unsigned, so bytes above 0x7f show as positive numbers in the error.
		int marker = in.get() & 0xff;
		switch (marker)
		{
		case DATA_TYPE_NUMBER:
			return new AMFDataItem(in.getDouble());
		case DATA_TYPE_BOOLEAN:
			return new AMFDataItem(in.get() != 0);
		case DATA_TYPE_STRING:
			// A short string length is unsigned, up to 65535 bytes; a long string length is a
			// signed int, and a negative one makes the array allocation throw
			// NegativeArraySizeException.
			return new AMFDataItem(readString(in, in.getShort() & 0xffff));
		case DATA_TYPE_LONG_STRING:
			return new AMFDataItem(readString(in, in.getInt()));
		case DATA_TYPE_NULL:
			return new AMFDataItem();
		case DATA_TYPE_UNDEFINED:
			return new AMFDataItem(DATA_TYPE_UNDEFINED, null);
		case DATA_TYPE_DATE:
			// Milliseconds since the epoch, sent as a double and truncated to long.
			Date date = new Date((long)in.getDouble());
			in.getShort();	// time zone, unused by AMF0 writers
			return new AMFDataItem(DATA_TYPE_DATE, date);
		case DATA_TYPE_OBJECT:
			AMFDataObj obj = new AMFDataObj();
			obj.deserializeProperties(in);
			return obj;
		case DATA_TYPE_MIXEDARRAY:
			AMFDataMixedArray mixedArray = new AMFDataMixedArray();
			in.getInt();	// count hint, the end marker closes the array
			mixedArray.deserializeProperties(in);
			return mixedArray;
		case DATA_TYPE_ARRAY:
			AMFDataList list = new AMFDataList();
			// Each element is read recursively and may itself be any value, nested arrays
			// included.
			int count = in.getInt();
			for (int i = 0; i < count; i++)
				list.add(deserialize(in));
			return list;
		default:
			throw new IllegalArgumentException("AMFData.deserialize: unsupported AMF0 type marker: " + marker);
		}
	}

	/**
	 * Reads exactly len bytes and advances the position; malformed UTF-8 becomes replacement
	 * characters, not an error.
	 */
	static String readString(ByteBuffer in, int len)
	{
		byte[] bytes = new byte[len];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	// Writes a property name or short string body: a 16-bit length and the UTF-8 bytes.
	static void writeShortString(DataOutputStream out, String str) throws IOException
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not characters: "é" writes 2.
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
