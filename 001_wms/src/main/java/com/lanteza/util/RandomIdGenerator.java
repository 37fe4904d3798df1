package com.lanteza.util;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

// Hands out random ids in 1..maxId that are unique among the ids not yet released.
public class RandomIdGenerator
{
	private final Random random = new Random();
	private final Set<Integer> liveIds = new HashSet<Integer>();
	private final int maxId;

	public RandomIdGenerator()
	{
		this(Integer.MAX_VALUE);
	}

	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}

	/** A random id that is not live; it stays live until releaseId. Throws IllegalStateException when all ids are live. */
	public synchronized int getNextId()
	{
		if (liveIds.size() >= maxId)
			throw new IllegalStateException("RandomIdGenerator: all "+maxId+" ids are in use");
		// nextInt(maxId) gives 0..maxId-1, so adding 1 gives 1..maxId.
		int id = random.nextInt(maxId) + 1;
		// Probes upward, wrapping from maxId to 1; the size check above ensures a free id exists.
		while (liveIds.contains(id))
			id = (id == maxId) ? 1 : id + 1;
		liveIds.add(id);
		return id;
	}

	public synchronized void releaseId(int id)
	{
		liveIds.remove(id);
	}
}
