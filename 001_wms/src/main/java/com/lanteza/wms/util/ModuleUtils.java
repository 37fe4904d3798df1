package com.lanteza.wms.util;

// Stream name helpers for modules and the server.
public class ModuleUtils
{
	// Splits a stream name into {name, type}. "mp4:folder/x.mp4" gives {"folder/x.mp4", "mp4"};
	// "x.smil" and "x.smil?a=1" give the name unchanged and "smil"; a URL or a name without an
	// extension gives the name unchanged and defaultExt. Types are lower case.
	public static String[] decodeStreamExtension(String name, String defaultExt)
	{
		String ext = defaultExt;
		int colonIdx = name.indexOf(":");
		boolean isURL = name.indexOf("://") >= 0;
		// A prefix needs its colon before any '/', and not at index 0. "folder/a:b.mp4" is
		// therefore treated as a path.
		if (!isURL && colonIdx > 0 && name.lastIndexOf("/", colonIdx) < 0)
		{
			ext = name.substring(0, colonIdx).toLowerCase();
			name = name.substring(colonIdx + 1);
		}
		else if (!isURL)
		{
			String path = name;
			int queryIdx = path.indexOf("?");
			if (queryIdx >= 0)
				path = path.substring(0, queryIdx);
			int dotIdx = path.lastIndexOf(".");
			// The dot must be inside the last path segment and must not be the final character.
			// "a.b/c" and "x." keep defaultExt.
			if (dotIdx >= 0 && dotIdx > path.lastIndexOf("/") && dotIdx < path.length() - 1)
				ext = path.substring(dotIdx + 1).toLowerCase();
		}
		return new String[] {name, ext};
	}
}
