package com.lanteza.wms.http;

/**
 * An HTTP provider with request filters and an authentication method; init() is called after it
 * has been added to its host port.
 */
public interface IHTTPProvider2 extends IHTTPProvider
{
	public String getRequestFilters();

	public void setRequestFilters(String requestFilters);

	public String getAuthenticationMethod();

	public void setAuthenticationMethod(String authenticationMethod);

	/**
	 * Runs only once the provider is on its host port, so setup here can rely on that.
	 */
	public void init();
}
