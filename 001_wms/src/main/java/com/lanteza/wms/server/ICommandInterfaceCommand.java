package com.lanteza.wms.server;

// One command of the command interface, registered by name with CommandInterfaceCommandHandler.addCommand.
public interface ICommandInterfaceCommand
{
	/**
	 * false makes the handler answer 404 without calling invoke.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage req);
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp);
}
