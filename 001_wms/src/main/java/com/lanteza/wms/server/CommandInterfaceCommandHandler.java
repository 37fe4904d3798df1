/*
 * Serves a small HTTP command interface on a MINA socket acceptor. The bytes of each session
 * collect in a session attribute until a blank line ends the request head; then the first line is
 * parsed, the named command is looked up in a map shared by all sessions, and its answer is
 * written and the session closed. A command must be added with addCommand before requests for it
 * arrive. An unknown name or a command that declines gives 404, and a thrown exception gives 500.
 */
package com.lanteza.wms.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ServerUtils;

// The command interface listener: one HTTP/1.1 request per connection, e.g. "GET /vhoststatus?vhost=_defaultVHost_".
// The path names the command, the query string gives its parameters; the answer carries the code and body the
// command set (500 when it set none) and the connection is closed.
public class CommandInterfaceCommandHandler extends IoHandlerAdapter
{
	private static final String REQUEST_ATTR = "commandInterfaceRequest";
	private static final int MAX_REQUEST_SIZE = 8192;

	private Map<String, ICommandInterfaceCommand> commands = new HashMap<String, ICommandInterfaceCommand>();
	private SocketAcceptor acceptor = null;

	/**
	 * Shares the handler's lock with getCommand, so commands can be added while sessions are
	 * served; a second command under the same name replaces the first.
	 */
	public synchronized void addCommand(String name, ICommandInterfaceCommand command)
	{
		commands.put(name, command);
	}

	private synchronized ICommandInterfaceCommand getCommand(String name)
	{
		return commands.get(name);
	}

	public void start(String ipAddress, int port) throws IOException
	{
		acceptor = new SocketAcceptor();
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setReuseAddress(true);
		acceptor.bind(new InetSocketAddress(ipAddress, port), this, config);
		WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).info("CommandInterfaceCommandHandler.start: "+ipAddress+":"+port);
	}

	public void stop()
	{
		if (acceptor != null)
			acceptor.unbindAll();
		acceptor = null;
	}

	public void messageReceived(IoSession session, Object message) throws Exception
	{
		ByteBuffer in = (ByteBuffer)message;
		StringBuffer request = (StringBuffer)session.getAttribute(REQUEST_ATTR);
		if (request == null)
		{
			request = new StringBuffer();
			session.setAttribute(REQUEST_ATTR, request);
		}
		byte[] bytes = new byte[in.remaining()];
		in.get(bytes);
		// ISO-8859-1 maps each byte to one char, so a multi-byte sequence split across reads
		// cannot be garbled, and the length counts bytes.
		request.append(new String(bytes, "ISO-8859-1"));

		// Both CRLF and bare LF line endings end the head; any bytes after it are ignored.
		int end = request.indexOf("\r\n\r\n");
		if (end < 0)
			end = request.indexOf("\n\n");
		if (end < 0)
		{
			// A head still without a blank line after 8192 chars gets 400; a shorter partial head
			// waits for the next read.
			if (request.length() > MAX_REQUEST_SIZE)
			{
				session.removeAttribute(REQUEST_ATTR);
				CommandInterfaceResponseMessage resp = new CommandInterfaceResponseMessage();
				resp.setResponseCode(400);
				writeResponse(session, resp);
			}
			return;
		}
		session.removeAttribute(REQUEST_ATTR);

		String requestLine = request.toString().split("\r?\n")[0];
		writeResponse(session, handleRequest(session, requestLine));
	}

	// requestLine: "METHOD /command?name=value&... HTTP/1.x"
	private CommandInterfaceResponseMessage handleRequest(IoSession session, String requestLine)
	{
		CommandInterfaceResponseMessage resp = new CommandInterfaceResponseMessage();
		// Splitting on whitespace, a line with no path, such as "GET", gives 400.
		String[] parts = requestLine.trim().split("\\s+");
		if (parts.length < 2)
		{
			resp.setResponseCode(400);
			return resp;
		}

		String uri = parts[1];
		String queryStr = null;
		int qsPos = uri.indexOf("?");
		if (qsPos >= 0)
		{
			queryStr = uri.substring(qsPos+1);
			uri = uri.substring(0, qsPos);
		}
		String commandName = uri;
		// Strips slashes from both ends, so "/vhoststatus/" names "vhoststatus" and "/" names the
		// empty command.
		while (commandName.startsWith("/"))
			commandName = commandName.substring(1);
		while (commandName.endsWith("/"))
			commandName = commandName.substring(0, commandName.length()-1);

		try
		{
			CommandInterfaceRequestMessage req = new CommandInterfaceRequestMessage(session, commandName, parseQuery(queryStr));
			ICommandInterfaceCommand command = getCommand(commandName);
			if (command == null || !command.canHandle(req))
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn("CommandInterfaceCommandHandler.handleRequest: unknown command: "+commandName);
				resp.setResponseCode(404);
				return resp;
			}
			command.invoke(req, resp);
		}
		catch(Exception e)
		{
			// A bad percent escape in the query or any exception from the command ends up here,
			// and 500 replaces whatever code the command had set.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error("CommandInterfaceCommandHandler.handleRequest: "+e.toString());
			resp.setResponseCode(500);
		}
		return resp;
	}

	// "a=1&b=x%20y" gives {a=1, b=x y}; a name without '=' gets ""; the first occurrence of a name wins.
	public static Map<String, String> parseQuery(String queryStr) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		if (queryStr == null)
			return params;
		String[] pairs = queryStr.split("&");
		for(int i=0;i<pairs.length;i++)
		{
			if (pairs[i].length() == 0)
				continue;
			int eqPos = pairs[i].indexOf("=");
			String name = URLDecoder.decode((eqPos >= 0) ? pairs[i].substring(0, eqPos) : pairs[i], "UTF-8");
			String value = (eqPos >= 0) ? URLDecoder.decode(pairs[i].substring(eqPos+1), "UTF-8") : "";
			// With "a=1&a=2" the map keeps a=1; URLDecoder also turns '+' into a space.
			if (!params.containsKey(name))
				params.put(name, value);
		}
		return params;
	}

	private void writeResponse(IoSession session, CommandInterfaceResponseMessage resp) throws IOException
	{
		int code = (resp.getResponseCode() > 0) ? resp.getResponseCode() : 500;
		byte[] body = (resp.getBody() == null) ? new byte[0] : resp.getBody();
		Map<String, String> headers = new LinkedHashMap<String, String>();
		if (body.length > 0)
			headers.put("Content-Type", "text/xml; charset=UTF-8");
		headers.put("Connection", "close");
		byte[] header = ServerUtils.httpResponseHeader(code, headers, body.length).getBytes("ISO-8859-1");

		ByteBuffer out = ByteBuffer.allocate(header.length+body.length);
		out.put(header);
		out.put(body);
		out.flip();
		// The CLOSE listener closes the session once the write completes, so each connection
		// serves exactly one request.
		session.write(out).addListener(IoFutureListener.CLOSE);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error("CommandInterfaceCommandHandler.exceptionCaught: "+cause.toString());
		// Closes without writing a response, so the peer gets no status line.
		session.close();
	}
}
