/*
 * Mutable holder for one audio track's codec settings, filled through setters. Only the codec
 * config bytes can be read back, through IMediaCodecInfo.
 */
package com.lanteza.wms.media.model;

public class MediaCodecInfoAudio implements IMediaCodecInfo
{
	private int codecId = 0;
	private int audioObjectType = 0;
	private int audioSamplesPerFrame = 0;
	private int audioChannels = 0;
	private int audioSampleFrequency = 0;
	/**
	 * Null until setCodecConfig is called; getCodecConfig returns this same array rather than a
	 * copy.
	 */
	private byte[] codecConfig = null;

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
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
