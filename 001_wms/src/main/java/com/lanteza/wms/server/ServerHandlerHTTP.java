package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

// HTTP on a vhost's host port: the server's connection handler (ServerHandler) hands every session
// whose first byte is not the RTMP version byte to this class, one instance per connection.
// Requests are parsed into RtmpRequestMessages (method, path, headers by lower-case name, the
// request URI also under "context"), offered to the host port's streamer adapters (canHandle, then
// service), else to its HTTP providers, and answered in order as HTTP/1.1 with keep-alive. A
// request an adapter parks on the connection (RtmpSessionInfo pending request) holds back the ones
// behind it; a periodic tick (a TYPE_IDLE request, every NetConnections IdleFrequency ms) lets the
// adapter retry it until it is answered or times out, and look after the idle connection.
public class ServerHandlerHTTP
{
	/**
	 * Once more than this many bytes are buffered with no blank line ending a header, the
	 * connection is closed.
	 */
	public static final int MAX_HEADER_SIZE = 64*1024;
	/**
	 * Tick period in ms, used when the vhost's idle frequency is zero or negative.
	 */
	public static final int DEFAULT_TICK_FREQUENCY = 250;
	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

	/**
	 * One daemon timer thread is shared by all connections, so it never keeps the JVM alive. Its
	 * tasks run on that thread, which is why tick takes the same instance lock as messageReceived.
	 */
	private static Timer timer = new Timer("ServerHandlerHTTP", true);

	private VHost vhost = null;
	private HostPort hostPort = null;
	private byte[] inBuf = new byte[0];
	private List<RtmpRequestMessage> requests = new ArrayList<RtmpRequestMessage>();
	private IHTTPStreamerAdapter lastAdapter = null;
	private TimerTask tickTask = null;
	private boolean closed = false;

	public ServerHandlerHTTP(VHost vhost, HostPort hostPort)
	{
		this.vhost = vhost;
		this.hostPort = hostPort;
	}

	/**
	 * Appends the bytes to inBuf, queues every complete request in them, then serves the queue.
	 * Data arriving after sessionClosed is ignored.
	 */
	public void messageReceived(IoSession session, ByteBuffer in)
	{
		synchronized(this)
		{
			try
			{
				if (closed)
					return;
				// Creates the session info first, so serveRequests and the adapters all see the
				// same object.
				getSessionInfo(session);
				byte[] data = new byte[in.remaining()];
				in.get(data);
				byte[] newBuf = new byte[inBuf.length+data.length];
				System.arraycopy(inBuf, 0, newBuf, 0, inBuf.length);
				System.arraycopy(data, 0, newBuf, inBuf.length, data.length);
				inBuf = newBuf;

				// One read can carry several pipelined requests, so parsing repeats until the
				// buffer holds no complete one.
				while (true)
				{
					RtmpRequestMessage request = parseRequest(session);
					if (request == null)
						break;
					requests.add(request);
				}
				// This runs after parsing, so only the unparsed remainder counts. For example,
				// 70000 bytes with no "\r\n\r\n" close the session. A long body behind a complete
				// header does not, because the terminator is found.
				if (inBuf.length > MAX_HEADER_SIZE && indexOf(inBuf, "\r\n\r\n".getBytes()) < 0)
				{
					WMSLoggerFactory.getLogger(ServerHandlerHTTP.class).warn("ServerHandlerHTTP.messageReceived: header too large");
					session.close();
					return;
				}
				// The tick starts with the first data and is created at most once per connection.
				startTick(session);
				serveRequests(session);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerHTTP.class).error("ServerHandlerHTTP.messageReceived: "+e.toString());
			}
		}
	}

	/**
	 * Marks the handler closed, so later data and ticks return at once. Queued requests are
	 * dropped unanswered.
	 */
	public void sessionClosed(IoSession session)
	{
		synchronized(this)
		{
			closed = true;
			if (tickTask != null)
				tickTask.cancel();
			tickTask = null;
			requests.clear();
		}
	}

	private RtmpSessionInfo getSessionInfo(IoSession session)
	{
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(ServerHandler.ATTR_SESSIONINFO);
		if (info == null)
		{
			info = new RtmpSessionInfo();
			session.setAttribute(ServerHandler.ATTR_SESSIONINFO, info);
		}
		return info;
	}

	/**
	 * Plain byte search that returns the first offset of pattern, or -1. An empty pattern matches
	 * at 0.
	 */
	private static int indexOf(byte[] buf, byte[] pattern)
	{
		for(int i=0;i+pattern.length<=buf.length;i++)
		{
			int j = 0;
			while (j < pattern.length && buf[i+j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	// One complete request (header and Content-Length body) taken from the front of inBuf, or null.
	private RtmpRequestMessage parseRequest(IoSession session)
	{
		// Offset of the blank line; the body starts 4 bytes later.
		int headerEnd = indexOf(inBuf, "\r\n\r\n".getBytes());
		if (headerEnd < 0)
			return null;
		String[] lines = new String(inBuf, 0, headerEnd, ISO_8859_1).split("\r\n");
		RtmpRequestMessage request = new RtmpRequestMessage(session, vhost, 0);
		// Splits on runs of spaces. A request line with fewer than two parts leaves the path null.
		String[] requestLine = lines[0].trim().split(" +");
		if (requestLine.length >= 2)
		{
			request.setMethod(requestLine[0].toUpperCase());
			String uri = requestLine[1];
			int schemePos = uri.indexOf("://");
			if (schemePos >= 0)
			{
				int pathPos = uri.indexOf("/", schemePos+3);
				uri = pathPos >= 0 ? uri.substring(pathPos) : "/";
			}
			request.setPath(uri);
		}
		for(int i=1;i<lines.length;i++)
		{
			// Lines with no colon, or with a colon at the start, are skipped.
			int colonPos = lines[i].indexOf(":");
			if (colonPos > 0)
				request.setHeader(lines[i].substring(0, colonPos).trim(), lines[i].substring(colonPos+1).trim());
		}
		request.setHeader("context", request.getPath());

		int contentLength = 0;
		String contentLengthStr = request.getHeader("content-length");
		if (contentLengthStr != null)
		{
			try
			{
				// A negative or unparsable Content-Length counts as 0.
				contentLength = Math.max(0, Integer.parseInt(contentLengthStr.trim()));
			}
			catch(Exception e)
			{
				contentLength = 0;
			}
		}
		// the body is read past: no adapter takes one
		int bodyStart = headerEnd+4;
		// The body is still incomplete. Nothing is consumed, and the request is parsed again once
		// more data has arrived.
		if (inBuf.length < bodyStart+contentLength)
			return null;

		byte[] rest = new byte[inBuf.length-bodyStart-contentLength];
		System.arraycopy(inBuf, bodyStart+contentLength, rest, 0, rest.length);
		inBuf = rest;
		// A request with no path is consumed and discarded, and the next one in the buffer is
		// tried.
		return request.getPath() == null ? parseRequest(session) : request;
	}

	// Serves the waiting requests in order until one is parked.
	private void serveRequests(IoSession session)
	{
		RtmpSessionInfo info = getSessionInfo(session);
		// Serving stops at a parked request, so responses always leave in request order.
		while (!closed && !info.isPendingRequest() && requests.size() > 0)
		{
			RtmpRequestMessage request = requests.remove(0);
			RtmpResponseMessage response = new RtmpResponseMessage();
			IHTTPStreamerAdapter adapter = findAdapter(request.getPath());
			if (adapter != null)
			{
				// The adapter remembered here is the one tick calls.
				lastAdapter = adapter;
				adapter.service(session, request, response);
				// A parked request gets no response here; tick writes it once the adapter releases
				// it.
				if (info.isPendingRequest())
					break;
			}
			else
				serveProvider(request, response);
			writeResponse(session, request, response);
		}
	}

	// The first of the host port's adapters that can handle the path.
	private IHTTPStreamerAdapter findAdapter(String path)
	{
		// With no host port or no adapter list, every request goes to the providers.
		List<String> ids = hostPort == null ? null : hostPort.getHTTPStreamerAdapterIDs();
		if (ids == null)
			return null;
		for(String id : ids)
		{
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(id);
			if (adapter != null && adapter.canHandle(path))
				return adapter;
		}
		return null;
	}

	// The first of the host port's providers, in the order configured, that takes the path answers:
	// an IHTTPProvider2 when the path (no leading '/', no query) matches its RequestFilters, a plain
	// IHTTPProvider always.
	private void serveProvider(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		if (hostPort == null)
			return;
		// For example, "/live/x?a=1" becomes "live/x".
		String path = request.getPath().replaceFirst("^/", "").replaceFirst("\\?.*", "");
		for(IHTTPProvider provider : hostPort.getHttpProviders())
		{
			if (provider instanceof IHTTPProvider2 && !matchesFilters(((IHTTPProvider2)provider).getRequestFilters(), path))
				continue;
			provider.onHTTPRequest(vhost, new HTTPStreamerRequest(request), new HTTPStreamerResponse(response));
			return;
		}
	}

	// True when there are no filters or one of them ('|'-separated, '*' any run of characters) matches.
	private static boolean matchesFilters(String filters, String path)
	{
		if (filters == null || filters.trim().length() == 0)
			return true;
		for(String filter : filters.split("\\|"))
		{
			// Each filter is quoted so regex characters stay literal, and only '*' opens to ".*".
			// For example, "*.m3u8" matches "a/b.m3u8". A filter must match the whole path.
			if (path.matches(Pattern.quote(filter.trim()).replace("*", "\\E.*\\Q")))
				return true;
		}
		return false;
	}

	private void startTick(final IoSession session)
	{
		// At most one tick task per connection.
		if (tickTask != null)
			return;
		int frequency = vhost.getNetConnectionIdleFrequency();
		if (frequency <= 0)
			frequency = DEFAULT_TICK_FREQUENCY;
		tickTask = new TimerTask()
		{
			public void run()
			{
				tick(session);
			}
		};
		// First run after one period, then every period.
		timer.schedule(tickTask, frequency, frequency);
	}

	// The periodic tick: the adapter that served last retries a parked request (answering it, or
	// dropping it at its timeout) or looks after the idle connection.
	private void tick(IoSession session)
	{
		synchronized(this)
		{
			try
			{
				if (closed)
					return;
				// A disconnected session is handled as closed, which also cancels this task.
				if (!session.isConnected())
				{
					sessionClosed(session);
					return;
				}
				RtmpSessionInfo info = getSessionInfo(session);
				if (lastAdapter != null)
				{
					RtmpRequestMessage pending = null;
					boolean wasPending = info.isPendingRequest();
					if (wasPending)
					{
						// The parked request is taken so its response can be written here, then
						// parked again at once. The adapter still sees it as pending, and it alone
						// decides whether to release it.
						pending = info.getAndClearPendingRequest();
						info.setPendingRequest(pending);
					}
					RtmpResponseMessage response = new RtmpResponseMessage();
					lastAdapter.service(session, new RtmpRequestMessage(session, vhost, RtmpRequestMessage.TYPE_IDLE), response);
					// The adapter released the request during the idle call, so the idle response
					// goes out as its answer.
					if (wasPending && !info.isPendingRequest())
						writeResponse(session, pending, response);
				}
				// Requests held behind the released one are served now.
				serveRequests(session);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerHTTP.class).error("ServerHandlerHTTP.tick: "+e.toString());
			}
		}
	}

	// The response as HTTP/1.1: no code set means 200 with a body, 404 without one. The connection
	// is kept open unless the request asked for "Connection: close".
	private void writeResponse(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		if (response.getResponseCode() < 0)
			response.setResponseCode(response.getBody().length > 0 ? 200 : 404);
		String connectionHeader = request.getHeader("connection");
		boolean close = connectionHeader != null && connectionHeader.equalsIgnoreCase("close");
		Map<String, String> headers = response.getHeaders();
		// A Connection header set by the adapter or provider is kept. The check uses the exact key
		// "Connection".
		if (!headers.containsKey("Connection"))
			response.setHeader("Connection", close ? "close" : "keep-alive");

		byte[] header = response.getHeaderString().getBytes(ISO_8859_1);
		// A HEAD request gets the header only.
		byte[] body = "HEAD".equals(request.getMethod()) ? new byte[0] : response.getBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream(header.length+body.length);
		out.write(header, 0, header.length);
		out.write(body, 0, body.length);
		WriteFuture future = session.write(ByteBuffer.wrap(out.toByteArray()));
		// The session closes only after the write completes, so the response is not cut off.
		if (close)
			future.addListener(IoFutureListener.CLOSE);
	}
}
