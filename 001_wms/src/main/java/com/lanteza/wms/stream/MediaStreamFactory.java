/*
 * Builds a media stream for a named stream type. The type's definition is looked up on the
 * application instance's virtual host, and its base class is instantiated by reflection,
 * configured and initialised. When the definition names a play class, a playback helper is
 * instantiated the same way, initialised with the stream and attached to it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	/**
	 * Returns null when the stream type is unknown or the base class cannot be instantiated. The
	 * stream is assigned before setup continues, so a later exception, such as a play class that
	 * cannot be loaded, still returns that stream without a player.
	 */
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int streamId)
	{
		IMediaStream stream = null;
		
		IApplicationInstance appInstance = streams.getAppInstance();
		
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		
		if (streamItem == null)
		{
	        WMSLoggerFactory.getLogger(MediaStream.class).error("stream type not found: " + streamType);
			return null;
		}
			        	
	    // create the stream instance
		Class streamClass;
		try {
			streamClass = Class.forName(streamItem.getBaseClass());
			if (streamClass == null)
				WMSLoggerFactory.getLogger(MediaStream.class).error("createStream: missing WMSStream class: " + streamItem.getBaseClass());
			else
			{
				stream = (IMediaStream)streamClass.newInstance();
		        if (stream == null)
		        	WMSLoggerFactory.getLogger(MediaStream.class).error("createStream: error creating WMSStream instance: " + streamItem.getBaseClass());
		        else
		        {
		        	// The type and the three lists are set before init, so the stream already has
		        	// them while it initialises; the lists are copied from the application
		        	// instance.
		        	stream.setStreamType(streamType);
		        	stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
		        	stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
		        	stream.setDvrPacketizerList(appInstance.getDvrPacketizerList());
		        	stream.init(streams, streamId, streamItem.getProperties());

		        	// create the playback helper
			        String playClass = streamItem.getPlayClass();
			        // A null or empty play class leaves the stream without a player.
			        if (playClass != null && playClass.length()>0)
			        {
						Class playerClass = Class.forName(playClass);
				        if (playerClass == null)
				        	WMSLoggerFactory.getLogger(MediaStream.class).error("createStream: missing WMSStreamPlay class: " + playClass);
				        else
				        {
				        	IMediaStreamPlay sp = (IMediaStreamPlay)playerClass.newInstance();
				        	if (sp == null)
				        		WMSLoggerFactory.getLogger(MediaStream.class).error("createStream: error creating WMSStreamPlay instance: " + playClass);
				        	else 
				        	{
			                    // The helper is initialised with the stream and its map before
			                    // setPlayer stores it on the stream.
			                    sp.init(stream, streams);
			                    stream.setPlayer(sp);
				        	}
				        }
					}

		        }
			}
		} catch (Exception e) {
	        // Exceptions from class loading, instantiation, casting or init all end here. Each is
	        // logged with the stream type and its stack trace printed, and the method still
	        // returns whatever stream had been created.
	        WMSLoggerFactory.getLogger(MediaStream.class).error("createStream: ("+streamType+"): " + e.toString());
	        e.printStackTrace();
		}

		return stream;
	}
}
