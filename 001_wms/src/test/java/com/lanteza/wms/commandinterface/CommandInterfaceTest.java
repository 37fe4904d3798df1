/*
 * Starts a test server once for the class and drives its command port with HTTP GETs. The checks
 * cover status codes, fragments of the returned XML, the vhost registry, and whether the vhost's
 * host port takes connections. All tests share that server and its default vhost. vhostCommands
 * stops the vhost and starts it again at its end, and the other tests rely on finding it running.
 */
package com.lanteza.wms.commandinterface;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.server.TestServerHome;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

// The command interface as the server joins it: the commands of CommandInterfaceCommandFactory.loadCommands
// behind the server's command handler, over HTTP.
public class CommandInterfaceTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServerHome.start();
	}

	/**
	 * Returns the status code as text together with the whole body. For a non-200 code the body
	 * comes from the error stream, and when that stream is null an empty body is used.
	 */
	private static String[] get(String command) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:"+TestServerHome.commandPort+"/"+command).openConnection();
		int code = conn.getResponseCode();
		InputStream in = (code == 200) ? conn.getInputStream() : conn.getErrorStream();
		// The "\A" delimiter makes the whole stream one token; an empty stream has no token and
		// gives "".
		Scanner scanner = new Scanner((in == null) ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
		String body = scanner.hasNext() ? scanner.next() : "";
		return new String[] {""+code, body};
	}

	/**
	 * True only if a TCP connect to the port succeeds; any failure counts as closed.
	 */
	private static boolean accepts(int port)
	{
		try
		{
			new Socket("127.0.0.1", port).close();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	@Test
	public void vhostCommands() throws Exception
	{
		// Without a vhost parameter the status lists the vhosts, here the default one, running.
		String[] status = get("vhoststatus");
		assertEquals("200", status[0]);
		assertTrue(status[1].contains("<Name><![CDATA[_defaultVHost_]]></Name><Status>running</Status>"));
		// An unknown vhost gives 404, while start and stop without a vhost parameter give 400.
		assertEquals("404", get("vhoststatus?vhost=nosuchvhost")[0]);
		assertEquals("400", get("vhoststart")[0]);
		assertEquals("404", get("vhoststart?vhost=nosuchvhost")[0]);
		assertEquals("400", get("vhoststop")[0]);

		assertEquals("200", get("vhoststop?vhost=_defaultVHost_")[0]);
		assertTrue(get("vhoststatus?vhost=_defaultVHost_")[1].contains("<Status>stopped</Status>"));
		// Stopping also removes the vhost from the registry and closes its host port.
		assertNull(VHostSingleton.getInstance("_defaultVHost_"));
		assertFalse(accepts(TestServerHome.hostPort));

		// Starting reopens the host port.
		assertEquals("200", get("vhoststart?vhost=_defaultVHost_")[0]);
		assertTrue(get("vhoststatus?vhost=_defaultVHost_")[1].contains("<Status>running</Status>"));
		assertTrue(accepts(TestServerHome.hostPort));
	}

	@Test
	public void applicationCommands() throws Exception
	{
		assertEquals("404", get("applicationstart?vhost=nosuchvhost&application=live")[0]);
		// Without a vhost parameter the default vhost is used, and starting the application gives
		// it a _definst_ instance.
		assertEquals("200", get("applicationstart?application=live")[0]);
		String status = get("applicationstatus?vhost=_defaultVHost_")[1];
		assertTrue(status, status.contains("<Name><![CDATA[live]]></Name><Status>running</Status><AppInstances><![CDATA[_definst_]]></AppInstances>"));

		// Stopping one instance leaves the application listed with no instances; stopping without
		// an instance then stops the application itself.
		assertEquals("200", get("applicationstop?application=live&appinstance=_definst_")[0]);
		assertTrue(get("applicationstatus")[1].contains("<AppInstances></AppInstances>"));
		assertEquals("200", get("applicationstop?application=live")[0]);
		assertTrue(get("applicationstatus")[1].contains("<Name><![CDATA[live]]></Name><Status>stopped</Status>"));
	}

	@Test
	public void createAndRemoveApplication() throws Exception
	{
		VHost vhost = (VHost)VHostSingleton.getInstance("_defaultVHost_");
		// A second create with the same name fails, and a name that climbs out of the folder is
		// refused.
		assertTrue(vhost.createApplication("created", "default", "global"));
		assertFalse(vhost.createApplication("created", "default", "global"));
		assertFalse(vhost.createApplication("../outside", "default", "global"));
		assertTrue(vhost.getApplicationFolderNames().contains("created"));
		// The new application's config is written with the given stream type, and the storage dir
		// is kept as an unexpanded placeholder.
		String config = new String(java.nio.file.Files.readAllBytes(new File(TestServerHome.home, "conf/created/Application.xml").toPath()), "UTF-8");
		assertTrue(config.contains("<StreamType>default</StreamType>"));
		assertTrue(config.contains("<StorageDir>${com.lanteza.wms.context.VHostConfigHome}/content</StorageDir>"));
		assertNotNull(vhost.getApplication("created"));

		// Removing deletes both the applications and conf folders; a second remove finds nothing
		// and gives false.
		assertTrue(vhost.removeApplication("created"));
		assertFalse(new File(TestServerHome.home, "applications/created").exists());
		assertFalse(new File(TestServerHome.home, "conf/created").exists());
		assertFalse(vhost.removeApplication("created"));
	}
}
