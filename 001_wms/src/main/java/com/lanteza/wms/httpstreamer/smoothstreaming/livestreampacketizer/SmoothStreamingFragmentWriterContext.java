package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * State shared by the atom writers while one fragment is written. The writers keep all their
 * state in the buffer and offsets, so this carries nothing.
 */
public class SmoothStreamingFragmentWriterContext
{
}
