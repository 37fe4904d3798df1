package com.lanteza.wms.amf;

// The response state of one stream channel (audio, video or data); callers only pass it on.
public class AMFObj
{
}
