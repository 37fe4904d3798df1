package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import java.util.List;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

/**
 * The index of a stream served as fragments: a file (VOD) or the renditions of a SMIL (live or
 * VOD). Bitrates are the "_b<bitrate>" values of the URLs.
 */
public interface IHTTPStreamerSanJoseIndex
{
	/**
	 * A file index has exactly one name.
	 */
	public List<String> getStreamNames();

	/**
	 * May return null when no rendition has the bitrate.
	 */
	public String bitrateStrToStreamName(String bitrateStr);

	public String getPlaylistStr();

	public byte[] getABSTData(String bitrateStr);

	/**
	 * fragmentId counts from 1. The result is null when the fragment is out of range or the index
	 * serves none itself.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId);
}
