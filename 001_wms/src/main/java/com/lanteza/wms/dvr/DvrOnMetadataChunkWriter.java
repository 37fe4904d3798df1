/*
 * Writes an onMetadata packet into a uuid atom tagged with METADATA_INFO_GUID_BYTES, which
 * DvrChunkToAMFPacketParser later looks up to read the packet back. getFragmentSize gives the
 * buffer size needed, and writeAtomUUIDMetadataInfo writes the atom into it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;

public class DvrOnMetadataChunkWriter extends SmoothStreamingFragmentWriter {
	
	public static final String METADATA_INFO_GUID = "9C4A88222D5F11E0AA55C9A5DFD72085";
	
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(METADATA_INFO_GUID);
	
	/**
	 * Fixed 40 bytes plus the packet data length; 100 bytes of data give 140. The fixed part must
	 * stay in step with the bytes writeAtomUUIDMetadataInfo writes.
	 */
	public static int getFragmentSize(AMFPacket packet) {
    
		int fragSize = 8; // fragment size
    	fragSize += 32; // metadata info size
        byte[] dataBuf;
		if(packet != null && packet.getData() != null){
			dataBuf = packet.getData();
			int dSize = dataBuf.length;
			fragSize += dSize;
		}
    	
        return fragSize;
    }

	
    /**
     * Writes the GUID, a version byte of 1, three flag bytes of zero, a four-byte data length and
     * then the data. It returns the position just past the data. A null packet or null data writes
     * a length of 0 and no payload. stopAtom gets the offset taken right after startAtom to close
     * the uuid atom.
     */
    public static int writeAtomUUIDMetadataInfo(byte[] fragBuf, int fragOffset, SmoothStreamingFragmentWriterContext ctx, AMFPacket packet) {
    	
        int pos = fragOffset;
    	pos = startAtom(fragBuf, pos, ctx);
    	int thisStartOffset = pos;

    	System.arraycopy(METADATA_INFO_GUID_BYTES, 0, fragBuf, pos, METADATA_INFO_GUID_BYTES.length);
    	pos += METADATA_INFO_GUID_BYTES.length;

    	fragBuf[pos] = (byte) 0x01;
        pos += 1;

        int flags = 0x00;
        
        BufferUtils.intToByteArray(flags, fragBuf, pos, 3);
        pos += 3;
        
        int dSize = 0;
        byte[] dataBuf;
		if(packet != null){
	        dataBuf = packet.getData();
			if(dataBuf  != null)
				dSize = dataBuf.length;
		}else
			dataBuf = null;

        BufferUtils.intToByteArray(dSize, fragBuf, pos, 4);
        pos += 4;
    	
        if(dSize > 0 && dataBuf  != null){
        	System.arraycopy(dataBuf, 0, fragBuf, pos, dSize);        
        	pos += dSize;
        }
    	
    	stopAtom(fragBuf, pos, ctx, "uuid", thisStartOffset);
    	
        return pos;
    }
}
