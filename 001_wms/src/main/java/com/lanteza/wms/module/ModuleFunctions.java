package com.lanteza.wms.module;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

// The dispatch table of an application instance's modules: method name -> (module, method).
// An event runs every module method of that name whose one parameter accepts the argument.
public class ModuleFunctions
{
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

	private void invoke(String name, Object arg)
	{
		List<ModuleFunction> list = null;
		synchronized(this)
		{
			List<ModuleFunction> found = functions.get(name);
			if (found == null)
				return;
			list = new ArrayList<ModuleFunction>(found);
		}

		for (ModuleFunction function : list)
		{
			Class<?>[] types = function.method.getParameterTypes();
			if (types.length != 1 || !types[0].isInstance(arg))
				continue;
			try
			{
				function.method.invoke(function.module, arg);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleFunctions.class).error("ModuleFunctions."+name+": "+e.toString());
			}
		}
	}
}
