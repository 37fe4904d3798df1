/*
 * Turns stored DVR chunks back into FLV-style AMF packets. Each chunk fragment is parsed into an
 * atom tree, and its moof, traf, uuid, sdtp, trun and mdat atoms are read to rebuild one packet
 * per sample. Each packet gets a video or audio header and the payload copied from mdat. A
 * codec-config packet is put ahead of each fragment's samples. createAMFPacketFromMetadataChunk
 * reads the uuid atom written by DvrOnMetadataChunkWriter and returns its bytes as a single
 * packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDMetadataData;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser {
    
    private static final String CLASSNAME = "DvrChunkToAMFPacketParser";
    
    /**
     * Header lengths put in front of each payload: five bytes for video (header byte, packet type,
     * three-byte composition time), two for AAC audio and one for other audio. Each one both sizes
     * the packet buffer and gives the offset where the payload copy starts.
     */
    private static final int VIDEO_PACKET_DELTA = 5;
    private static final int AUDIO_AAC_PACKET_DELTA = 2;
    private static final int AUDIO_NON_AAC_PACKET_DELTA = 1; 
    
    /**
     * Values for the second header byte: 0 marks codec configuration data and 1 marks sample data.
     */
    private static final byte IS_CODEC_CONFIG = 0;
    private static final byte IS_FRAME_DATA = 1;

    /**
     * For each fragment, in list order, adds its codec-config packet (when one can be built) and
     * then one packet per trun record. The fragment must hold moof with traf and the codec-info
     * uuid, plus a duration uuid, sdtp, trun and mdat atom.
     */
    public List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk) {
        
        List<AMFPacket> packetList = new ArrayList<>();
        
        List<RTPPacketFragment> fragList = chunk.getFragmentList().getFragments();
        for (RTPPacketFragment rtpPacketFragment : fragList) {

            byte[] fragBytes = rtpPacketFragment.getBuffer();

            // parse fragment into atom tree
            AtomBytesToTree atomParser = new AtomBytesToTree();
            
            // A new parser is made for each fragment, so no atom state carries over from one
            // fragment to the next.
            IAtom topAtom = atomParser.bytesToAtoms(fragBytes);
            
            IAtom moofAtom = topAtom.getAtom("moof");
            IAtom trafAtom = moofAtom.getAtom("traf");

            // parse codec config
            IAtom uuidCodecInfoAtom = moofAtom.getAtom("uuid", DvrChunkCreator.CODEC_INFO_GUID_BYTES);
            UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecInfoAtom);
            // The type read from the codec-info atom is used for every record of this fragment, so
            // one fragment yields packets of a single type.
            int packetType = codecInfoData.type;
            
            // Added before the fragment's samples, so the configuration comes ahead of the frames
            // it describes in the returned list.
            AMFPacket codecConfigPacket = createCodecConfigPacket(codecInfoData);
            if (codecConfigPacket != null)
                packetList.add(codecConfigPacket);
            
            // parse duration atom
            IAtom uuidDurationInfoAtom = trafAtom.getAtom("uuid", SmoothStreamingFragmentWriter.DURATION_GUID_BYTES);
            UUIDDurationData durationData = AtomDetailParser.parseUUIDDurationAtom(uuidDurationInfoAtom);

            // parse sync data
            IAtom sdtpAtom = trafAtom.getAtom("sdtp");
            // The sync bytes are indexed by the same record number i as the trun records below, so
            // the array needs at least one entry per record.
            byte[] syncData = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;

            // parse records
            IAtom trunAtom = trafAtom.getAtom("trun");
            List<TrunDataRecord> trunRecordList = AtomDetailParser.parseTrunAtom(trunAtom).records;

            // Both timecodes restart for each fragment: the relative one at 0 and the absolute one
            // at the fragment's own start time.
            long persistTC = 0;
            long currentTC = durationData.startTime;

            int count = trunRecordList.size();
            
            IAtom mdatAtom = topAtom.getAtom("mdat");           
            byte[] mdatBytes = mdatAtom.getData();
            
            // Read position in the mdat payload, advanced by each record's size, so samples are
            // taken back to back in trun order. For sizes 120 and 80, the copies start at 0 and
            // then at 120.
            int offset = 0;
            for (int i = 0; i < count; i++) {

                TrunDataRecord trunDataRecord = trunRecordList.get(i);
                int size = trunDataRecord.size;
                
                byte[] packetData = null;
                int headerLength = 0;
                
                // check for video packet
                if (packetType == AMFPacket.FLV_TAGTYPE_VIDEO) {
                    headerLength = VIDEO_PACKET_DELTA;
                    packetData = new byte[headerLength + size];
                    // An sdtp byte of 36 gives 0x17 and any other value gives 0x27; the low nibble
                    // 7 is the same in both.
                    packetData[0] = (byte) ((syncData[i] == 36) ? 0x17 : 0x27);  // AVC NALU flavor
                    packetData[1] = IS_FRAME_DATA;  // NALU
                    
                    // The trun ctts is divided by 10000 before its low three bytes are written at
                    // offset 2. A ctts of 400000 is written as 40.
                    long ctts = trunDataRecord.ctts / 10000;
                    BufferUtils.longToByteArray(ctts, packetData, 2, 3);  // CTTS
                    
                }
                else if (packetType == AMFPacket.FLV_TAGTYPE_AUDIO) {
                    if (codecInfoData.codec == IVHost.CODEC_AUDIO_AAC) {
                        headerLength = AUDIO_AAC_PACKET_DELTA;
                        packetData = new byte[headerLength + size];
                        packetData[0] = (byte) 0xAF;  // AAC flavor
                        packetData[1] = IS_FRAME_DATA;    // raw, not codec config
                    }
                    else {
                        headerLength = AUDIO_NON_AAC_PACKET_DELTA;
                        packetData = new byte[headerLength + size];
                        // The FLV audio header: codec id in the high nibble, then 44 kHz,
                        // 16-bit, stereo (for example 0x2F for MP3).
                        packetData[0] = (byte) ((codecInfoData.codec << 4) | 0x0F);
                    }
                }
                
                // The payload goes right after the header, so the packet is headerLength + size
                // bytes long.
                System.arraycopy(mdatBytes, offset, packetData, headerLength, size);
                offset += size;
                
                AMFPacket amfPacket = new AMFPacket();
                amfPacket.setDataBuffer(packetData);
                // The absolute timecode is the running sum; the plain timecode holds the step
                // since the previous packet.
                amfPacket.setAbsTimecode(currentTC);
                amfPacket.setTimecode(persistTC);
                amfPacket.setType(packetType);

                packetList.add(amfPacket);

                // need wms timecode
                persistTC = trunDataRecord.duration / 10000;

                // increment timecode
                currentTC += persistTC;
            }
        }

        return packetList;
    }

    /**
     * Parses the metadata fragment and returns its data as a packet.
     */
    public AMFPacket createAMFPacketFromMetadataChunk(DvrChunk chunk) {

        // Returns null when the first fragment has no moof atom or no metadata uuid atom. When the
        // atom is found but its data is missing or empty, returns a packet with no data buffer
        // set.
        AMFPacket amfPacket = null;
        
        List<RTPPacketFragment> fragList = chunk.getFragmentList().getFragments();
        
        // Only the first fragment of the chunk is read; the list must not be empty.
        RTPPacketFragment frag = fragList.get(0);

        byte[] fragBytes = frag.getBuffer();

        AtomBytesToTree atomParser = new AtomBytesToTree();
        IAtom topAtom = atomParser.bytesToAtoms(fragBytes);

        IAtom moofAtom = topAtom.getAtom("moof");

        if (moofAtom != null) {

            // Looked up by the GUID that DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo writes
            // at the start of the atom.
            IAtom metaAtom = moofAtom.getAtom("uuid", DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES);
            System.out.println("metaAtom: "+metaAtom);
            if (metaAtom != null) {
                UUIDMetadataData metaData = AtomDetailParser.parseUUIDMetadataAtom(metaAtom);
                
                amfPacket = new AMFPacket();

                byte[] dataBuf = metaData.data;
                if (dataBuf != null) {
                    
                    int size = dataBuf.length;
                    if (size > 0) {
                        byte[] packetBuf = new byte[size];
                        // Copies the bytes so that the packet does not hold the parsed atom's
                        // array.
                        System.arraycopy(dataBuf, 0, packetBuf, 0, size);
                        
                        amfPacket.setDataBuffer(packetBuf);
                    }
                }
            }
        }
            
        return amfPacket;
    }

    /**
     * Builds the codec-config packet from the codec info. Returns null when the info, its codec
     * info object or its config bytes are missing.
     */
    private AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecConfigData) {
        
        AMFPacket packet = null;
        
        if (codecConfigData == null)
            return null;
        
        IMediaCodecInfo mci = codecConfigData.codecInfo;
        if (mci == null)
            return null;        
        
        byte[] codecConfig = mci.getCodecConfig();
        if (codecConfig == null)
            return null;
        
        int codecConfigSize = codecConfig.length;
        
        packet = new AMFPacket();
        // An unsupported type or codec leaves packetBuf null; a non-empty config then throws in
        // the copy below.
        packet.setType(codecConfigData.type);
        
        if (packet != null) {

            // write codec config
            byte[] packetBuf = null;
            int offset = 0;
            
            // video
            if (codecConfigData.type == AMFPacket.FLV_TAGTYPE_VIDEO) {
                packetBuf = new byte[5 + codecConfigSize];
                // The high nibble 1 goes with the codec id in the low nibble; a codec value of 7
                // gives 0x17. The three composition-time bytes stay at zero for a config packet.
                packetBuf[0] = (byte) (0x10 | codecConfigData.codec);      // frame type (1 byte)
                packetBuf[1] = IS_CODEC_CONFIG;   // codec config
                packetBuf[2] = 0;  // CTTS
                packetBuf[3] = 0;
                packetBuf[4] = 0;
                
                offset = 5;
            }
            // audio
            else if (codecConfigData.type == AMFPacket.FLV_TAGTYPE_AUDIO) {
                if (codecConfigData.codec == IVHost.CODEC_AUDIO_AAC) {
                    packetBuf = new byte[2 + codecConfigSize];
                    // AAC configuration uses the same first byte as AAC frames; only the second
                    // byte differs, 0 here against 1 for frames.
                    packetBuf[0] = (byte) 0xAF;
                    packetBuf[1] = IS_CODEC_CONFIG;   // codec config

                    offset = 2;
                }
                else if (codecConfigData.codec == IVHost.CODEC_AUDIO_MP3) {
                    packetBuf = new byte[1 + codecConfigSize];
                    // For MP3 the configuration gets a single zero byte in front of it and no
                    // codec byte.
                    packetBuf[0] = IS_CODEC_CONFIG;
                    
                    offset = 1;
                }
            }

            // An empty configuration yields a packet holding only the header bytes.
            if (codecConfigSize > 0)
                System.arraycopy(codecConfig, 0, packetBuf, offset, codecConfigSize);

            packet.setDataBuffer(packetBuf);
        }

        return packet;
    }
}
