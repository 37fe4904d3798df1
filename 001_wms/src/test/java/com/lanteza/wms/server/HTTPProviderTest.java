package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Scanner;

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
			String path = req.getHeader("context");
			if (!path.startsWith("/provided") && !path.startsWith("/status"))
				return;
			try
			{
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

	private static String get(String path) throws Exception
	{
		Socket socket = new Socket("127.0.0.1", TestServerHome.hostPort);
		OutputStream out = socket.getOutputStream();
		out.write(("GET "+path+" HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes());
		out.flush();
		InputStream in = socket.getInputStream();
		String response = new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
		socket.close();
		return response.substring(9, 12)+response.substring(response.indexOf("\r\n\r\n")+4);
	}

	@Test
	public void requestGoesToTheFirstProviderWhoseFiltersMatch() throws Exception
	{
		TestServerHome.start();
		assertEquals("200filtered /status", get("/status"));
		assertEquals("200filtered /provided/a/b.txt?c=d", get("/provided/a/b.txt?c=d"));
		assertEquals("200plain /provided/a.bin", get("/provided/a.bin"));
		assertEquals("200plain /status/more", get("/status/more"));
		assertEquals("404", get("/elsewhere"));
	}
}
