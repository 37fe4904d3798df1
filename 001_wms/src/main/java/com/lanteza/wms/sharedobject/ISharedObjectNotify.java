package com.lanteza.wms.sharedobject;

// Listener of an application instance's shared objects; its events come with the RTMP shared
// object side.
public interface ISharedObjectNotify
{
}
