package com.lanteza.wms.admin;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

// Notices for the admin server; for now they are only logged.
public class AdminServerNotifier
{
	public static void sendConnectionLicenseLimit(IClient client, String msgKey)
	{
		// A null client logs an empty id in the brackets.
		WMSLoggerFactory.getLogger(AdminServerNotifier.class).warn("AdminServerNotifier.sendConnectionLicenseLimit[" + (client == null ? "" : client.getClientId() + "") + "]: " + msgKey);
	}
}
