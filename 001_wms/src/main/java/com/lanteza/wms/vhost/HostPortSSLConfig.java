/*
 * Holds the SSL settings of one host port as write-only fields. Each setter overwrites its field,
 * so an unset key store type, protocol or algorithm keeps JKS, TLS or SunX509, and path and
 * password stay null until set.
 */
package com.lanteza.wms.vhost;

// The SSLConfig element of a HostPort: key store and protocol settings.
public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = "JKS";
	private String sslProtocol = "TLS";
	private String algorithm = "SunX509";

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}
}
