/*
 * Keeps authentication definitions by name in insertion order; adding a name again replaces its
 * entry but keeps its first position, as LinkedHashMap does.
 */
package com.lanteza.wms.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

// The authentication methods of a vhost (Authentication.xml) by name.
public class AuthenticationList
{
	private Map<String, AuthenticationItem> authenticationItems = new LinkedHashMap<String, AuthenticationItem>();

	/**
	 * Holds only the definition's text; nothing here loads baseClass.
	 */
	static class AuthenticationItem
	{
		String name = null;
		String description = null;
		String baseClass = null;

		AuthenticationItem(String name, String description, String baseClass)
		{
			this.name = name;
			this.description = description;
			this.baseClass = baseClass;
		}
	}

	public synchronized void addAuthenticationDef(String name, String description, String baseClass)
	{
		authenticationItems.put(name, new AuthenticationItem(name, description, baseClass));
	}
}
