package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

// An AMF0 object: string keys, in insertion order, mapped to AMF values.
public class AMFDataObj extends AMFData
{
	/**
	 * LinkedHashMap keeps insertion order, so serialize writes members in the order they were
	 * first put. Putting an existing key replaces its value but keeps its place.
	 */
	protected Map<String, AMFData> members = new LinkedHashMap<String, AMFData>();

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public void put(String key, AMFData value)
	{
		members.put(key, value);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	// The value as text, or null when the key is missing or its value is null.
	public String getString(String key)
	{
		return AMFDataItem.stringOf(members.get(key));
	}

	// A number value truncated to int, or 0 when the key is missing or not a number.
	public int getInt(String key)
	{
		return AMFDataItem.intOf(members.get(key));
	}

	public Object getValue()
	{
		return this;
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(DATA_TYPE_OBJECT);
		serializeProperties(out);
	}

	protected void serializeProperties(DataOutputStream out) throws IOException
	{
		for (Map.Entry<String, AMFData> entry : members.entrySet())
		{
			writeShortString(out, entry.getKey());
			AMFData value = entry.getValue();
			// A null member is still written, as a default AMFDataItem, so every key written is
			// followed by a value.
			if (value == null)
				value = new AMFDataItem();
			value.serialize(out);
		}
		// An empty name followed by the end marker closes the object. deserializeProperties stops
		// only on this pair.
		out.writeShort(0);
		out.writeByte(DATA_TYPE_OBJECT_END);
	}

	// Reads name/value pairs up to the empty name followed by the object end marker.
	void deserializeProperties(ByteBuffer in)
	{
		while (true)
		{
			// The name length is an unsigned 16-bit count, hence the mask: 0x8000 reads as 32768,
			// not as a negative length.
			String key = readString(in, in.getShort() & 0xffff);
			// This peeks without moving the position. An empty name not followed by the end marker
			// is read as an ordinary member.
			if (key.length() == 0 && in.get(in.position()) == DATA_TYPE_OBJECT_END)
			{
				in.get();
				break;
			}
			members.put(key, deserialize(in));
		}
	}

	public String toString()
	{
		return members.toString();
	}
}
