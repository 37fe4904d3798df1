package com.lanteza.wms.stream;

/** A reader of on-demand media files; the listeners of ApplicationInstance get it. */
public interface IMediaReader
{
}
