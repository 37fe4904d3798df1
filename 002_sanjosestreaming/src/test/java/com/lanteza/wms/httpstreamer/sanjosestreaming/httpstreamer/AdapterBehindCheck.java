package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import java.lang.reflect.Constructor;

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
