/*
 * Declares one streaming session: its id and owning application instance, and the details of the
 * request that opened it. It also covers the stream names the session may play, its validation
 * state, type and protocol, a last-touch time, shutdown, and its I/O counters.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.List;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * One HTTP streaming session (a player), known by its session id across the vhost.
 */
public interface IHTTPStreamerSession
{
	public String getSessionId();

	public void setSessionId(String sessionId);

	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	public void setReferrer(String referrer);

	public void setServerIp(String serverIp);

	public void setServerPort(int serverPort);

	public void setUri(String uri);

	public void setQueryStr(String queryStr);

	public void setUserAgent(String userAgent);

	public void setCookieStr(String cookieStr);

	public String getUserQueryStr();

	public void addStreamDomainStr(String streamDomainStr);

	public void addStreamDomainStrs(List<String> streamNames);

	public boolean isValidStreamDomainStr(String streamDomainStr);

	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamTypeStr);

	public void setStreamExt(String streamExt);

	public void setStreamName(String streamName);

	public String getStreamName();

	public IMediaStream getStream();

	/**
	 * HTTPStreamerContext removes a session from its application instance and calls countSession
	 * only when this returns true.
	 */
	public boolean isValidated();

	public void setValidated(boolean validated);

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	public int getSessionType();

	public void setSessionType(int sessionType);

	public int getSessionProtocol();

	public void setSessionProtocol(int sessionProtocol);

	/**
	 * HTTPStreamerContext expires a session once the current time minus getLastTouch exceeds 30000
	 * ms, so only touches keep a session alive.
	 */
	public void touch(long now);

	public long getLastTouch();

	public boolean isAcceptSession();

	public boolean isActive();

	/**
	 * HTTPStreamerContext calls this first on teardown, before taking the session out of its
	 * application instance.
	 */
	public void shutdown();

	public boolean checkAndSetPlayLogged();

	public IOPerformanceCounter getIOPerformanceCounter();

	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounterTotal);

	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounterTotal);
}
