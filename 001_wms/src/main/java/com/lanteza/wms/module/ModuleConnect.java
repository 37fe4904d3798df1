package com.lanteza.wms.module;

// Server-wide connection control data.
public class ModuleConnect
{
	// Control bytes: fixed length, filled by the server for each run.
	public static final byte[] lc = new byte[16];

	// Returns the stored text n. No text is stored here, so there is nothing to return.
	public static String getN(int n)
	{
		// Always null, whatever n is.
		return null;
	}
}
