package com.lanteza.wms.media.model;

// Codec information of one track; the codec config is the AVCC or AudioSpecificConfig bytes.
public interface IMediaCodecInfo
{
	/**
	 * Implementations return null until setCodecConfig has stored the config bytes.
	 */
	public byte[] getCodecConfig();
}
