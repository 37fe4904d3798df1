/*
 * Declares an empty class with no fields or methods.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

public class HTTPStreamerAdapterSmoothStreamer
{
}
