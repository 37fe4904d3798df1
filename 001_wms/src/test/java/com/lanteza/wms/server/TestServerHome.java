/*
 * Builds one server home for the whole test JVM and boots it. The shipped conf and applications
 * folders are copied from the parent directory into a temp folder. The conf is then rewritten for
 * free ports, the loopback address, a 1000 ms application timeout and two HTTP providers before
 * Bootstrap.main runs. The static fields hold the home and ports for the tests. get and read make
 * minimal HTTP/1.1 exchanges on a socket the caller keeps open.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import com.lanteza.wms.bootstrap.Bootstrap;

// Test support: a server home in a temporary folder, with free ports, started once per test JVM the way
// the README's start does (Bootstrap.main), with the shipped conf and applications.
public class TestServerHome
{
	public static File home = null;
	public static int hostPort = 0;
	public static int commandPort = 0;

	public static synchronized File start() throws Exception
	{
		// Synchronized and idempotent: a second call returns the home already built.
		if (home != null)
			return home;
		File dir = Files.createTempDirectory("wmshome").toFile();
		hostPort = freePort();
		commandPort = freePort();
		// The relative path resolves against the working directory, so the tests must run from the
		// module folder.
		copy(new File("../conf"), new File(dir, "conf"));
		// This is a plain text replace; if the exact text is absent, the file is written back
		// unchanged.
		replace(dir, "conf/Server.xml", "<Port>8083</Port>", "<Port>"+commandPort+"</Port>");
		replace(dir, "conf/VHost.xml", "<Port>1935</Port>", "<Port>"+hostPort+"</Port>");
		replace(dir, "conf/VHost.xml", "<IpAddress>*</IpAddress>", "<IpAddress>127.0.0.1</IpAddress>");
		replace(dir, "conf/VHost.xml", "<ApplicationTimeout>60000</ApplicationTimeout>", "<ApplicationTimeout>1000</ApplicationTimeout>");
		String provider = "<HTTPProvider><BaseClass>"+HTTPProviderTest.class.getName()+"$%s</BaseClass>%s<Properties><Property><Name>name</Name><Value>%s</Value></Property></Properties></HTTPProvider>";
		replace(dir, "conf/VHost.xml", "</HostPort>", "<HTTPProviders>"+String.format(provider, "FilteredProvider", "<RequestFilters>status|provided/*.txt</RequestFilters>", "filtered")
			+String.format(provider, "PlainProvider", "", "plain")+"</HTTPProviders></HostPort>");
		copy(new File("../applications"), new File(dir, "applications"));
		new File(dir, "content").mkdirs();
		// home is set only after Bootstrap.main returns, so a failed start is tried again in a new
		// temp folder.
		Bootstrap.main(new String[] {dir.getPath()});
		home = dir;
		return home;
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
		// Without a Content-Length header, replaceAll returns the whole header and parseInt
		// throws.
		int len = Integer.parseInt(headerStr.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
		byte[] body = new byte[len];
		for (int off = 0; off < len; )
			off += in.read(body, off, len-off);
		return body;
	}

	public static int freePort() throws Exception
	{
		// Port 0 lets the OS pick a free ephemeral port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private static void copy(File from, File to) throws Exception
	{
		to.mkdirs();
		for(File file : from.listFiles())
		{
			if (file.isDirectory())
				copy(file, new File(to, file.getName()));
			else
				Files.copy(file.toPath(), new File(to, file.getName()).toPath());
		}
	}

	private static void replace(File dir, String name, String from, String to) throws Exception
	{
		File file = new File(dir, name);
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		Files.write(file.toPath(), text.replace(from, to).getBytes("UTF-8"));
	}
}
