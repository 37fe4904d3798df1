package com.lanteza.wms.media.aac;

// The fields of one AAC frame header (ADTS) or AudioSpecificConfig; filled in by AACUtils.
public class AACFrame
{
	int profileObjectType = 0;	// MPEG-4 audio object type (2 = AAC LC)
	/**
	 * Index into the AAC sample rate table. Index 15 carries an explicit rate instead.
	 */
	int rateIndex = 0;
	int sampleRate = 0;
	/**
	 * Configuration 7 means 8 channels; the others give their own count.
	 */
	int channelIndex = 0;
	int channels = 0;
	/**
	 * Stays 1024 unless the frame length flag or the ADTS block count says otherwise.
	 */
	int sampleCount = 1024;		// samples per frame, all raw data blocks together
	int size = 0;				// whole ADTS frame, header included

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public int getSize()
	{
		return size;
	}
}
