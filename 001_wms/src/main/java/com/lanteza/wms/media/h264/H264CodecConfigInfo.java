package com.lanteza.wms.media.h264;

// What H264Utils.decodeAVCC reads from an AVCDecoderConfigurationRecord and its first SPS.
public class H264CodecConfigInfo
{
	/**
	 * Taken from the record, then replaced by the SPS values when an SPS is present.
	 */
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int width = 0;			// decoded picture size after cropping
	public int height = 0;
	/**
	 * Only the width is scaled; displayHeight always equals height.
	 */
	public int displayWidth = 0;	// width scaled by the sample aspect ratio
	public int displayHeight = 0;
}
