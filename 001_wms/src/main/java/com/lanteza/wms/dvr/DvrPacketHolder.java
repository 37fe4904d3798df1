package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * The packets of one channel (8 audio, 9 video, 18 data) that go into one chunk, in timecode
 * order. A codec config packet among them is stored as the chunk's codec info, not as a sample.
 */
public class DvrPacketHolder
{
	private int type;
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();

	public DvrPacketHolder(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void addPacket(AMFPacket packet)
	{
		packets.add(packet);
	}

	public List<AMFPacket> getPackets()
	{
		// The live list, not a copy; DvrChunkCreator reads the packets in this order.
		return packets;
	}

	public int getPacketCount()
	{
		return packets.size();
	}
}
