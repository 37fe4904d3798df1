package com.lanteza.wms.mediacaster;

// Counter handing out MediaCaster ids; the caller synchronises on it.
public class MediaCasterID
{
	private int nextId = 0;

	public MediaCasterID(int firstId)
	{
		this.nextId = firstId;
	}

	public int incMediaCasterID()
	{
		// Post-increment, so the first call returns firstId. The method itself takes no lock.
		return nextId++;
	}
}
