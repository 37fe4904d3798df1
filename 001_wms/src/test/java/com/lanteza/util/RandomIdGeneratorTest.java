/*
 * Checks the generator over the range 1 to n. Every id is handed out once while live, an exhausted
 * generator throws IllegalStateException, and a released id becomes available again.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RandomIdGeneratorTest
{
	@Test
	public void neverHandsOutALiveIdTwice()
	{
		RandomIdGenerator gen = new RandomIdGenerator(50);
		Set<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < 50; i++)
			assertTrue(ids.add(gen.getNextId()));
		for (int id : ids)
			assertTrue(id >= 1 && id <= 50);
	}

	@Test
	public void reusesAnIdOnlyAfterRelease()
	{
		RandomIdGenerator gen = new RandomIdGenerator(3);
		gen.getNextId();
		// With all three ids taken, the released one is the only free id, so the final check holds
		// whatever random order the ids came in.
		int released = gen.getNextId();
		gen.getNextId();
		try
		{
			gen.getNextId();
			fail("all ids are live");
		}
		catch(IllegalStateException e)
		{
		}
		gen.releaseId(released);
		assertEquals(released, gen.getNextId());
	}
}
