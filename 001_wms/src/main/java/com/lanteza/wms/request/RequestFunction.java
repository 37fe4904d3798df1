package com.lanteza.wms.request;

// One incoming RTMP call (command or callback), handed to result and callback handlers.
// Its RTMP wire side is issue #5.
public class RequestFunction
{
}
