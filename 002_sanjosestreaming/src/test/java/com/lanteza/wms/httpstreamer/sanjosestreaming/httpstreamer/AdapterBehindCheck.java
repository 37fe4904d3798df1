package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.Socket;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.server.TestServerHome;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

// Test and try support: the adapter's constructor checks the licence and throws, as it must, since no
// licence exists. Tests and tries work behind that check: the adapter is allocated without its
// constructor (the base class constructor runs), given what its constructor and field initializers
// set, then set up as VHostUtils.loadHTTPStreamerAdapter does and put on the vhost.
public class AdapterBehindCheck
{
	public static final String ID = "sanjosestreaming";

	public static HTTPStreamerAdapterSanJoseStreamer install(IVHost vhost) throws Exception
	{
		Class<?> factoryClass = Class.forName("sun.reflect.ReflectionFactory");
		Object factory = factoryClass.getMethod("getReflectionFactory").invoke(null);
		Constructor<?> baseConstructor = HTTPStreamerAdapterBase.class.getDeclaredConstructor();
		Constructor<?> constructor = (Constructor<?>)factoryClass.getMethod("newConstructorForSerialization", Class.class, Constructor.class).invoke(factory, HTTPStreamerAdapterSanJoseStreamer.class, baseConstructor);
		HTTPStreamerAdapterSanJoseStreamer adapter = (HTTPStreamerAdapterSanJoseStreamer)constructor.newInstance();

		setField(adapter, "dvrPlayerAdapter", new DvrPlayerAdapterSanJose());
		adapter.requestTimeout = 8000;
		adapter.tcpTimeToLive = 500;
		adapter.tcpKeepAliveTimeout = 5000;
		adapter.playlistMimeType = "application/vnd.apple.mpegurl";
		adapter.videoMimeType = "video/MP2T";
		adapter.audioAACMimeType = "audio/x-aac";
		adapter.audioMP3MimeType = "audio/mpeg";
		adapter.keyMimeType = "binary/octet-stream";
		adapter.crossdomainPath = "${com.lanteza.wms.context.VHostConfigHome}/conf/crossdomain.xml";
		adapter.lastCrossdomainRead = -1;

		HTTPStreamerItem item = vhost.getHTTPStreamerList().getHTTPStreamerDef(ID);
		adapter.setID(ID);
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		adapter.setProperties(item.getProperties());
		adapter.init();
		vhost.putHTTPStreamerAdapter(ID, adapter);
		return adapter;
	}

	// The test server home started, with the adapter on its default vhost.
	public static HTTPStreamerAdapterSanJoseStreamer start() throws Exception
	{
		TestServerHome.start();
		return install(VHostSingleton.getInstance("_defaultVHost_"));
	}

	// A GET over the socket (kept open between requests): checks the status code and returns the body.
	public static byte[] get(Socket socket, String path, int code) throws Exception
	{
		OutputStream out = socket.getOutputStream();
		out.write(("GET "+path+" HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
		out.flush();
		return read(socket, code);
	}

	// One response: checks the status code and returns the Content-Length body.
	public static byte[] read(Socket socket, int code) throws Exception
	{
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		while (!header.toString("ISO-8859-1").endsWith("\r\n\r\n"))
			header.write(in.read());
		String headerStr = header.toString("ISO-8859-1");
		assertTrue(headerStr, headerStr.startsWith("HTTP/1.1 "+code+" "));
		int len = Integer.parseInt(headerStr.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
		byte[] body = new byte[len];
		for (int off = 0; off < len; )
			off += in.read(body, off, len-off);
		return body;
	}

	private static void setField(Object obj, String name, Object value) throws Exception
	{
		java.lang.reflect.Field field = HTTPStreamerAdapterSanJoseStreamer.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(obj, value);
	}

	// A try: starts the server from a home folder (as the README's start does) and puts the adapter on the
	// default vhost. Run with the test classes on the class path: AdapterBehindCheck <home>.
	public static void main(String[] args) throws Exception
	{
		Bootstrap.main(args);
		install(VHostSingleton.getInstance("_defaultVHost_"));
	}
}
