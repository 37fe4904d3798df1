package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * Contents of the codec info uuid atom: packet type (8 audio, 9 video, 18 data), FLV codec id and
 * the codec info rebuilt from the stored codec config (null when there is no config).
 */
public class UUIDCodecInfoData
{
	public int type = 0;
	public int codec = 0;
	/**
	 * Also null when the type is neither audio nor video.
	 */
	public IMediaCodecInfo codecInfo = null;
}
