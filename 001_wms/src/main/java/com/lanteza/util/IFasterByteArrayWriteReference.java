package com.lanteza.util;

// A stream that can take a buffer by reference instead of copying it.
public interface IFasterByteArrayWriteReference
{
	/** Writes len bytes of buf from offset; with byReference the buffer is kept, not copied, so it must not change afterwards. */
	public void write(byte[] buf, int offset, int len, boolean byReference);
}
