package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// A sequence of AMF0 values, as in the body of a command or data message. As a value
// inside another one it is the AMF0 strict array.
public class AMFDataList extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public AMFDataList(byte[] data)
	{
		this(data, 0, data.length);
	}

	// Parses every value in data[offset .. offset+len).
	public AMFDataList(byte[] data, int offset, int len)
	{
		this();
		ByteBuffer in = ByteBuffer.wrap(data, offset, len);
		// Reads until the slice is used up; a truncated last value makes the constructor throw.
		while (in.hasRemaining())
			items.add(deserialize(in));
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public int size()
	{
		return items.size();
	}

	public int getType(int index)
	{
		return items.get(index).getType();
	}

	public int getInt(int index)
	{
		// Non-numeric values also give 0, so 0 does not prove a number was there.
		return AMFDataItem.intOf(items.get(index));
	}

	// The object (or ECMA array) at index, or null when the value there is something else.
	public AMFDataObj getObject(int index)
	{
		AMFData value = items.get(index);
		return value instanceof AMFDataObj ? (AMFDataObj)value : null;
	}

	public Object getValue()
	{
		return this;
	}

	// The values one after another, without a count: a message body.
	public byte[] serialize()
	{
		// Unlike serialize(out), no marker or count is written, so the bytes parse back through
		// the byte constructor.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bytes);
			for (AMFData value : items)
				value.serialize(out);
			out.flush();
		}
		catch (IOException e)
		{
			// writes to a ByteArrayOutputStream do not fail
		}
		return bytes.toByteArray();
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(DATA_TYPE_ARRAY);
		out.writeInt(items.size());
		for (AMFData value : items)
			value.serialize(out);
	}

	public String toString()
	{
		return items.toString();
	}
}
