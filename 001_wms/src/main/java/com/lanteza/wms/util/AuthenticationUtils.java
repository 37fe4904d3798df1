/*
 * Registers each authentication Method with the vhost; StreamUtils does the parsing, so a config
 * that fails to parse registers nothing.
 */
package com.lanteza.wms.util;

import org.w3c.dom.Element;

import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.vhost.IVHost;

// Reads Authentication.xml (/Root/Authentication/Methods/Method: Name, Description, Class)
// into the vhost's authentication list.
public class AuthenticationUtils
{
	public static void loadConfigFile(IVHost vhost, String authConfig)
	{
		AuthenticationList authenticationList = vhost.getAuthenticationList();
		for (Element elem : StreamUtils.loadConfigElements(authConfig, "/Root/Authentication/Methods/Method"))
		{
			String name = StreamUtils.getChildValue(elem, "Name");
			// A blank Name comes back null and drops the Method silently, while Description and
			// Class may be null.
			if (name != null)
				authenticationList.addAuthenticationDef(name, StreamUtils.getChildValue(elem, "Description"), StreamUtils.getChildValue(elem, "Class"));
		}
	}
}
