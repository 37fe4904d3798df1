package com.lanteza.wms.module;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;

// The dispatch table of an application instance's modules: method name -> (module, method).
// An event or a client's call runs every module method of that name whose parameters accept the
// arguments (events: the one argument; calls: client, RequestFunction, body).
public class ModuleFunctions
{
	/**
	 * Guarded by this. invoke copies a list under the lock and runs the methods outside it, so a
	 * module method may call addModule.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();

	static class ModuleFunction
	{
		Object module = null;
		Method method = null;

		ModuleFunction(Object module, Method method)
		{
			this.module = module;
			this.method = method;
		}
	}

	// Adds the public methods of module (those of Object excepted), in load order.
	public synchronized void addModule(Object module)
	{
		// getMethods also returns inherited public and static methods, ModuleBase helpers
		// included. Every overload is listed under its name.
		for (Method method : module.getClass().getMethods())
		{
			if (method.getDeclaringClass() == Object.class)
				continue;
			List<ModuleFunction> list = functions.get(method.getName());
			if (list == null)
			{
				list = new ArrayList<ModuleFunction>();
				functions.put(method.getName(), list);
			}
			list.add(new ModuleFunction(module, method));
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		invoke("onAppStart", appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invoke("onAppStop", appInstance);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invoke("onConnect", client, function, params);
	}

	// A client's call: true when some module has a method of that name for it.
	public boolean invokeCommand(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		// True even when the method that accepted the arguments threw.
		return invoke(name, client, function, params) > 0;
	}

	public void onDisconnect(IClient client)
	{
		invoke("onDisconnect", client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invoke("onStreamCreate", stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invoke("onStreamDestroy", stream);
	}

	// Returns how many methods ran.
	private int invoke(String name, Object... args)
	{
		List<ModuleFunction> list = null;
		synchronized(this)
		{
			List<ModuleFunction> found = functions.get(name);
			if (found == null)
				return 0;
			// A copy, so invocation runs outside the lock.
			list = new ArrayList<ModuleFunction>(found);
		}

		int count = 0;
		for (ModuleFunction function : list)
		{
			if (!accepts(function.method.getParameterTypes(), args))
				continue;
			try
			{
				// Counted before the call, so a method that throws still counts as run.
				count++;
				function.method.invoke(function.module, args);
			}
			catch(Exception e)
			{
				// The module's own exception is logged. One failing method does not stop the
				// others.
				Throwable cause = (e instanceof java.lang.reflect.InvocationTargetException) ? e.getCause() : e;
				WMSLoggerFactory.getLogger(ModuleFunctions.class).error("ModuleFunctions."+name+": "+cause.toString());
			}
		}
		return count;
	}

	private static boolean accepts(Class<?>[] types, Object[] args)
	{
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++)
		{
			// A null argument matches any parameter type.
			if (args[i] != null && !types[i].isInstance(args[i]))
				return false;
		}
		return true;
	}
}
