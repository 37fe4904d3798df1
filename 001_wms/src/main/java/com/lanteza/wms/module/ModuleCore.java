package com.lanteza.wms.module;

// The server's own module; used as the logging category of stream and session events.
public class ModuleCore
{
}
