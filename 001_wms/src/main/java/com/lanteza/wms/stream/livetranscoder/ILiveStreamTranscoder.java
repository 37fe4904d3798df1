package com.lanteza.wms.stream.livetranscoder;

/** A live transcoder attached to a published stream. */
public interface ILiveStreamTranscoder
{
}
