package com.lanteza.wms.server;

// The server as a vhost holds it (VHost.setServer); callers cast to Server for its members.
public interface IServer
{
}
