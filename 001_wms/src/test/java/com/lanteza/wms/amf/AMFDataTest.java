/*
 * Checks the AMF0 codec of the AMFData classes. A list holding every value kind is serialized,
 * parsed back and re-serialized to the same bytes, and each value is read back. A second test pins
 * the exact output bytes, parsing from an offset inside a buffer, getter fallbacks for missing or
 * mistyped values, and the failure on truncated input.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;
import static com.lanteza.wms.server.TestMedia.bytes;

import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AMFDataTest
{
	@Test
	public void everyValueKindSurvivesARoundTrip()
	{
		AMFDataObj inner = new AMFDataObj();
		inner.put("code", new AMFDataItem("NetStream.Play.Start"));
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("width", new AMFDataItem(640.0));
		mixed.put("stereo", new AMFDataItem(true));
		AMFDataList strict = new AMFDataList();
		strict.add(new AMFDataItem(1.5));
		strict.add(new AMFDataItem("x"));
		AMFDataObj obj = new AMFDataObj();
		obj.put("inner", inner);
		obj.put("meta", mixed);
		obj.put("times", strict);
		obj.put("none", new AMFDataItem());
		// 70000 characters is more than a 16-bit length can count, so this checks that a long
		// string keeps its full length through the round trip.
		char[] longChars = new char[70000];
		Arrays.fill(longChars, 'a');

		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("onStatus"));
		list.add(new AMFDataItem(3.0));
		list.add(new AMFDataItem(false));
		// A no-argument item is null, and the test keeps it apart from the explicit undefined item
		// that follows.
		list.add(new AMFDataItem());
		list.add(new AMFDataItem(AMFData.DATA_TYPE_UNDEFINED, null));
		list.add(new AMFDataItem(new Date(1234567890000L)));
		list.add(obj);
		list.add(new AMFDataItem(new String(longChars)));

		byte[] wire = list.serialize();
		AMFDataList parsed = new AMFDataList(wire);

		// Re-serializing the parsed list must give the very same bytes, so nothing is lost or
		// reordered in either direction.
		assertArrayEquals(wire, parsed.serialize());
		assertEquals(8, parsed.size());
		assertEquals("onStatus", parsed.get(0).getValue());
		// getInt gives 3 from the stored 3.0.
		assertEquals(3, parsed.getInt(1));
		assertEquals(Boolean.FALSE, parsed.get(2).getValue());
		assertEquals(AMFData.DATA_TYPE_NULL, parsed.getType(3));
		assertEquals(AMFData.DATA_TYPE_UNDEFINED, parsed.getType(4));
		assertEquals(new Date(1234567890000L), parsed.get(5).getValue());
		assertEquals(70000, ((String)parsed.get(7).getValue()).length());

		AMFDataObj parsedObj = parsed.getObject(6);
		assertEquals("NetStream.Play.Start", ((AMFDataObj)parsedObj.get("inner")).getString("code"));
		AMFDataMixedArray parsedMixed = (AMFDataMixedArray)parsedObj.get("meta");
		assertEquals(AMFData.DATA_TYPE_MIXEDARRAY, parsedMixed.getType());
		assertEquals(640, parsedMixed.getInt("width"));
		assertEquals(Boolean.TRUE, parsedMixed.get("stereo").getValue());
		AMFDataList parsedStrict = (AMFDataList)parsedObj.get("times");
		assertEquals(1.5, (Double)parsedStrict.get(0).getValue(), 0.0);
		assertEquals("x", parsedStrict.get(1).getValue());
		assertTrue(parsedObj.containsKey("none"));
		// A null member still counts as present, and getString of it gives null.
		assertNull(parsedObj.getString("none"));
	}

	@Test
	public void encodingFollowsAMF0AndGettersTolerateMissingValues()
	{
		AMFDataMixedArray meta = new AMFDataMixedArray();
		meta.put("w", new AMFDataItem(1.0));
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("ab"));
		list.add(meta);
		// The expected bytes are the fixed encoding of the string and the one-entry mixed array;
		// any change in the encoder's output fails here.
		byte[] expected = bytes(0x02, 0, 2, 'a', 'b',
			0x08, 0, 0, 0, 1, 0, 1, 'w', 0x00, 0x3f, 0xf0, 0, 0, 0, 0, 0, 0, 0, 0, 0x09);
		assertArrayEquals(expected, list.serialize());

		// an object parsed from an offset inside a larger block, as a data message body
		byte[] block = bytes(0xee, 0x03, 0, 4, 'c', 'o', 'd', 'e', 0x02, 0, 1, 'X', 0, 0, 0x09, 0xee);
		// Offset 1 and length block.length - 2 leave out the 0xee byte at each end, so parsing
		// must stay within the given range.
		AMFDataList parsed = new AMFDataList(block, 1, block.length - 2);
		assertEquals(AMFData.DATA_TYPE_OBJECT, parsed.getType(0));
		assertEquals("X", parsed.getObject(0).getString("code"));
		// A missing key gives null from getString and 0 from getInt.
		assertNull(parsed.getObject(0).getString("secureToken"));
		assertEquals(0, parsed.getObject(0).getInt("clientid"));

		AMFDataList notObjects = new AMFDataList();
		notObjects.add(new AMFDataItem(2.9));
		// getObject on an item that is not an object gives null, and getInt truncates 2.9 to 2.
		assertNull(notObjects.getObject(0));
		assertEquals(2, notObjects.getInt(0));

		try
		{
			// Three bytes are too few for the value, so parsing throws BufferUnderflowException
			// instead of returning a partial list.
			new AMFDataList(bytes(0x00, 0x3f, 0xf0));
			fail("truncated number must not parse");
		}
		catch (BufferUnderflowException e)
		{
		}
	}
}
