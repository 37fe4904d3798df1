/*
 * Holds one chunk as written by DvrChunkCreator or read back from storage. Fragments are appended
 * in order, and DvrChunkCreator.createChunk sets the stop timecode and codec info from the
 * fragments' atoms. Nothing here is synchronized.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One stored chunk of a single channel: its MP4 fragments, its stop timecode (ms) and the codec
 * info of its audio or video.
 */
public class DvrChunk
{
	public static class FragmentList
	{
		/**
		 * getFragments hands out this live list, so any change a caller makes shows up in the
		 * chunk.
		 */
		private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

		public List<RTPPacketFragment> getFragments()
		{
			return fragments;
		}
	}

	private FragmentList fragmentList = new FragmentList();
	/**
	 * Stays 0, and both codec infos stay null, until a setter is called; createChunk calls them
	 * only when the matching atoms are found.
	 */
	private long stopTimecode = 0;
	private IMediaCodecInfo mediaInfoAudio = null;
	private IMediaCodecInfo mediaInfoVideo = null;

	public FragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void addFragment(RTPPacketFragment fragment)
	{
		fragmentList.fragments.add(fragment);
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public IMediaCodecInfo getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(IMediaCodecInfo mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public IMediaCodecInfo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(IMediaCodecInfo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public String toString()
	{
		return "[DvrChunk fragments="+fragmentList.fragments.size()+" stop="+stopTimecode+"]";
	}
}
