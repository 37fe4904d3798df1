/*
 * Handles the serverstop command by answering 200 at once and shutting the server down on a
 * separate thread. ServerStopper closes the requester's IoSession, waits 500 ms and then calls
 * Server.stopServer, so invoke returns without waiting for the shutdown.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "serverstop";
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info("CommandInterfaceCommandShutdownServer.invoke: Shutting down server.");			
		// The response code is set before the stopper thread starts, so it is already in place
		// when the session is closed.
		resp.setResponseCode(200);

		ServerStopper ss = new ServerStopper();
		ss.ioSession = req.getIoSession();
		ss.start();
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;	// can handle everything
	}
	
	/**
	 * Its ioSession field is filled in by invoke before start is called. A null session skips the
	 * close and goes straight to the pause.
	 */
	class ServerStopper extends Thread
	{
		IoSession ioSession = null;
		
		public void run()
		{
			try
			{
				if (ioSession != null)
					ioSession.close();
				// Waits 500 ms after closing the session before stopping the server.
				Thread.currentThread().sleep(500);
				Server.getInstance().stopServer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn("CommandInterfaceCommandShutdownServer.invoke: "+e.toString());			
			}
		}
	}	
}
