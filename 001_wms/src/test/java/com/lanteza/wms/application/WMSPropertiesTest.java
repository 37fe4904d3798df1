package com.lanteza.wms.application;

import static org.junit.Assert.*;

import org.junit.Test;

public class WMSPropertiesTest
{
	@Test
	public void typedGettersWithDefaults()
	{
		WMSProperties props = new WMSProperties();
		props.put("int", Integer.valueOf(5));
		props.put("intText", "7");
		props.put("bool", Boolean.TRUE);
		props.put("boolText", "FALSE");
		props.put("bad", "x");

		assertEquals(5, props.getPropertyInt("int", 1));
		assertEquals(7, props.getPropertyInt("intText", 1));
		assertEquals(1, props.getPropertyInt("bad", 1));
		assertEquals(1, props.getPropertyInt("missing", 1));
		assertTrue(props.getPropertyBoolean("bool", false));
		assertFalse(props.getPropertyBoolean("boolText", true));
		assertTrue(props.getPropertyBoolean("bad", true));
		assertEquals("5", props.getPropertyStr("int"));
		assertNull(props.getPropertyStr("missing"));
		assertEquals("d", props.getPropertyStr("missing", "d"));
	}
}
