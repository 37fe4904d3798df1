/*
 * Checks that a request no streamer adapter takes goes to the first HTTP provider on the host port
 * whose request filters match it, falling through to the next provider otherwise. Both provider
 * classes answer with their configured name and the request path, and one test sends five GETs
 * over one socket and compares the bodies.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static com.lanteza.wms.server.TestServerHome.get;

import java.net.Socket;

import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

// HTTP providers of conf/VHost.xml (the test home's host port has the two below, in this order): a request
// no streamer adapter takes goes to the first provider whose request filters match it.
public class HTTPProviderTest
{
	// Answers with its name and the request path below /provided and /status; leaves other paths unanswered.
	public static class PlainProvider implements IHTTPProvider
	{
		private WMSProperties properties = null;

		public void setProperties(WMSProperties properties)
		{
			this.properties = properties;
		}

		public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
		{
			// The "context" header holds the request path with its query string, e.g.
			// "/provided/a/b.txt?c=d".
			String path = req.getHeader("context");
			// With nothing written for other paths, "/elsewhere" comes back as 404.
			if (!path.startsWith("/provided") && !path.startsWith("/status"))
				return;
			try
			{
				// The "name" property is set through setProperties; "filtered" and "plain" in the
				// expected bodies are these names.
				resp.getOutputStream().write((properties.getPropertyStr("name", null)+" "+path).getBytes("UTF-8"));
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		public void onUnbind(IVHost vhost, HostPort hostPort)
		{
		}
	}

	public static class FilteredProvider extends PlainProvider implements IHTTPProvider2
	{
		/**
		 * Both values are held as set, for the server to read.
		 */
		private String requestFilters = null;
		private String authenticationMethod = null;

		public String getRequestFilters()
		{
			return requestFilters;
		}

		public void setRequestFilters(String requestFilters)
		{
			this.requestFilters = requestFilters;
		}

		public String getAuthenticationMethod()
		{
			return authenticationMethod;
		}

		public void setAuthenticationMethod(String authenticationMethod)
		{
			this.authenticationMethod = authenticationMethod;
		}

		public void init()
		{
		}
	}

	@Test
	public void requestGoesToTheFirstProviderWhoseFiltersMatch() throws Exception
	{
		TestServerHome.start();
		Socket socket = new Socket("127.0.0.1", TestServerHome.hostPort);
		// "/status" and "/provided/a/b.txt?c=d" match the filtered provider's filters;
		// "/provided/a.bin" and "/status/more" do not, so they fall through to the plain one.
		assertEquals("filtered /status", new String(get(socket, "/status", 200), "UTF-8"));
		assertEquals("filtered /provided/a/b.txt?c=d", new String(get(socket, "/provided/a/b.txt?c=d", 200), "UTF-8"));
		assertEquals("plain /provided/a.bin", new String(get(socket, "/provided/a.bin", 200), "UTF-8"));
		assertEquals("plain /status/more", new String(get(socket, "/status/more", 200), "UTF-8"));
		get(socket, "/elsewhere", 404);
		socket.close();
	}
}
