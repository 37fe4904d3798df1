package com.lanteza.wms.util;

import java.util.Iterator;
import java.util.Map;

// Server-level helpers (also the logger category VHostUtils uses for HTTP provider errors).
public class ServerUtils
{
	private static String httpReasonPhrase(int code)
	{
		switch (code)
		{
		case 200: return "OK";
		case 206: return "Partial Content";
		case 302: return "Found";
		case 304: return "Not Modified";
		case 400: return "Bad Request";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 500: return "Internal Server Error";
		case 503: return "Service Unavailable";
		// An unlisted code still gets a status line, with the reason "Unknown".
		default: return "Unknown";
		}
	}

	// "HTTP/1.1 <code> <reason>", the headers and Content-Length, ended by the blank line. Header text is ISO-8859-1.
	public static String httpResponseHeader(int code, Map<String, String> headers, int contentLength)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("HTTP/1.1 "+code+" "+httpReasonPhrase(code)+"\r\n");
		// Headers are written in the map's iteration order, with their values as given.
		for (Iterator<Map.Entry<String, String>> i = headers.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<String, String> entry = i.next();
			sb.append(entry.getKey()+": "+entry.getValue()+"\r\n");
		}
		// Content-Length is always added after the map entries. The extra CRLF then ends the
		// header block.
		sb.append("Content-Length: "+contentLength+"\r\n\r\n");
		return sb.toString();
	}
}
