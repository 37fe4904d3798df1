package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

/**
 * The ids carried in a bootstrap or fragment URL. The name before ".abst" is split on '_': a
 * "b<digits>" part is the bitrate, a "w<id>" part the session id (the first part is the media
 * name and is skipped). For a fragment, the last path segment holds "Frag<n>".
 * Example: "live/myStream/DVRdvr_b125000_w42.abst//Seg1-Frag3" gives bitrate 125000, session
 * "42" and fragment 3.
 */
public class SanJoseFragmentId
{
	private int bitrate = 0;
	private String sessionId = null;
	private long fragmentId = -1;

	/**
	 * Null when the URI has no ".abst" part, or (isFragment) no "Frag<n>" after it.
	 */
	public static SanJoseFragmentId parseURL(String uri, boolean isFragment)
	{
		String path = uri;
		int qsPos = path.indexOf("?");
		if (qsPos >= 0)
			path = path.substring(0, qsPos);

		// The last ".abst" wins, so ".abst" earlier in the path is ignored.
		int abstPos = path.lastIndexOf(".abst");
		if (abstPos < 0)
			return null;

		SanJoseFragmentId ret = new SanJoseFragmentId();
		String name = path.substring(0, abstPos);
		// Only the last path segment before ".abst" is split, so '_' in directory names has no
		// effect.
		name = name.substring(name.lastIndexOf("/")+1);
		String[] nameParts = name.split("_");
		for(int i=1;i<nameParts.length;i++)
		{
			String part = nameParts[i];
			if (part.length() < 2)
				continue;
			if (part.charAt(0) == 'b' && isDigits(part.substring(1)))
				ret.bitrate = (int)Long.parseLong(part.substring(1));
			else if (part.charAt(0) == 'w')
				ret.sessionId = part.substring(1);
		}

		if (isFragment)
		{
			String fragStr = path.substring(abstPos+".abst".length());
			// For "x.abst//Seg1-Frag3" this keeps "Seg1-Frag3", giving 3. A URI ending in ".abst/"
			// keeps an empty string and gives null.
			fragStr = fragStr.substring(fragStr.lastIndexOf("/")+1);
			int fragPos = fragStr.indexOf("Frag");
			if (fragPos < 0)
				return null;
			String numStr = fragStr.substring(fragPos+"Frag".length());
			if (!isDigits(numStr))
				return null;
			ret.fragmentId = Long.parseLong(numStr);
		}
		return ret;
	}

	private static boolean isDigits(String str)
	{
		// At most 18 digits, so Long.parseLong never overflows: Long.MAX_VALUE has 19 digits.
		if (str.length() == 0 || str.length() > 18)
			return false;
		for(int i=0;i<str.length();i++)
		{
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}
}
