package com.lanteza.util;

import java.io.IOException;
import java.io.OutputStream;

// The in-memory output stream a vhost hands out (VHost.getOutputStream).
public interface IFasterByteArrayOutputStream extends IFasterByteArrayWriteReference
{
	/**
	 * The bytes written so far, copied or by reference.
	 */
	public int size();

	public byte[] toByteArray();

	public void writeTo(OutputStream out) throws IOException;
}
