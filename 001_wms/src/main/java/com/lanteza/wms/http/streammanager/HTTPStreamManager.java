/*
 * An empty class with no fields or methods.
 */
package com.lanteza.wms.http.streammanager;

public class HTTPStreamManager
{
}
