/*
 * Registers each command-interface command with a CommandInterfaceCommandHandler, using each
 * class's COMMAND string as its key. Every call creates one new instance of each command class and
 * hands it to the handler. The seven registrations run in sequence inside one try block.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		try
		{
			commandHandler.addCommand(CommandInterfaceCommandServerStop.COMMAND, new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(CommandInterfaceCommandVHostStart.COMMAND, new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(CommandInterfaceCommandVHostStatus.COMMAND, new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(CommandInterfaceCommandVHostStop.COMMAND, new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(CommandInterfaceCommandApplicationStart.COMMAND, new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(CommandInterfaceCommandApplicationStatus.COMMAND, new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(CommandInterfaceCommandApplicationStop.COMMAND, new CommandInterfaceCommandApplicationStop());
			
		}
		catch (Exception e)
	    {
			// If a registration throws, the commands added before it stay registered, the
			// remaining ones are skipped, and the failure is logged as an error.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error("CommandInterfaceCommandFactory.loadCommands: "+e.toString());
	    }
	}
}
