/*
 * Receives ShoutCastDecoder output: header and metadata maps, AAC config and frames, MP3 frames
 * with a one-byte FLV header, and onTrim after an addData call that sent frames.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> map);

	public void onMetaData(Map<String, String> map);

	public void onCodecConfigAAC(AACFrame aacFrame, byte[] frameData, long offset);

	public void onFrameAAC(AACFrame aacFrame, byte[] frameData, long offset);

	public void onFrameMP3(int samplerate, int samples, int channels, byte[] frameData, byte[] header, byte[] siabuf);

	public void onTrim();
}
