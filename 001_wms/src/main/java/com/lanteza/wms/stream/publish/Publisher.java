package com.lanteza.wms.stream.publish;

/** Server-side stream injection registered with ApplicationInstance.addPublisher. */
public class Publisher
{
}
