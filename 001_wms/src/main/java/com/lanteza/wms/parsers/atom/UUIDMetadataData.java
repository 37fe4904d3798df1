package com.lanteza.wms.parsers.atom;

/**
 * Contents of the metadata uuid atom: the onMetadata AMF data.
 */
public class UUIDMetadataData
{
	/**
	 * Zero-padded when the stored length exceeds the payload.
	 */
	public byte[] data = null;
}
