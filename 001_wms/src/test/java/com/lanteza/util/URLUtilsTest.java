/*
 * Checks that appendParamsToUrl joins with "?" when there is no query and with "&" after an
 * existing query, and adds no second "?" when the URL already ends in one.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URLUtilsTest
{
	@Test
	public void appendParamsToUrl()
	{
		assertEquals("http://h/conf?a=1&b=2", URLUtils.appendParamsToUrl("http://h/conf", "a=1&b=2"));
		assertEquals("http://h/conf?x=0&a=1", URLUtils.appendParamsToUrl("http://h/conf?x=0", "a=1"));
		assertEquals("http://h/conf?a=1", URLUtils.appendParamsToUrl("http://h/conf?", "a=1"));
	}
}
