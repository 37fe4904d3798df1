package com.lanteza.wms.request;

// Adapts incoming RTMP requests. The text helpers decode nothing.
public class RTMPRequestAdapter
{
	// Returns s unchanged: nothing is decoded.
	public static String fS(byte[] k, String s)
	{
		return s;
	}

	// Returns n unchanged: nothing is decoded.
	public static String fN(String n)
	{
		return n;
	}
}
