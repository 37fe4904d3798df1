package com.lanteza.util;

import java.util.HashSet;
import java.util.Set;

// Set helpers.
public class SetUtils
{
	/** A new set holding the elements found in both a and b. */
	public static <T> Set<T> intersection(Set<T> a, Set<T> b)
	{
		// Works on a copy of a, so neither argument is changed.
		Set<T> ret = new HashSet<T>(a);
		ret.retainAll(b);
		return ret;
	}
}
