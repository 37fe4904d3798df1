/*
 * Mutable holder for one video track's codec settings, filled through setters. Profile, width,
 * height and the codec config can be read back; codec id, level and display size are only stored.
 */
package com.lanteza.wms.media.model;

public class MediaCodecInfoVideo implements IMediaCodecInfo
{
	private int codecId = 0;
	private int videoProfile = 0;
	private int videoLevel = 0;
	/**
	 * Zero until set, like every int field here; the display size is kept separately from this
	 * size.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Null until setCodecConfig is called; getCodecConfig returns this same array, so a caller
	 * that changes it changes the stored config.
	 */
	private byte[] codecConfig = null;

	// Always true: this holder only describes video tracks.
	public boolean isVideo()
	{
		return true;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
}
