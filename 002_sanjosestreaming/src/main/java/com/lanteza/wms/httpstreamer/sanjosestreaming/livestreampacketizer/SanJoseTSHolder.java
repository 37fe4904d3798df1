package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * One tag ready to go into a fragment: its bytes (a slice of block), its type and key flag, and
 * the payload length it counts for.
 */
public class SanJoseTSHolder
{
	private int type = 0;
	private int codec = 0;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private int dataLen = 0;
	private boolean isKey = false;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public String toString()
	{
		return "type:"+type+" codec:"+codec+" len:"+len+" timecode:"+timecode+" key:"+isKey;
	}
}
