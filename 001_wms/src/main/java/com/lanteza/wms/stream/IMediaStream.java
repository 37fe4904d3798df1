/*
 * Declares the contract for one media stream: its name and type, audio, video and data timecodes
 * and sizes, play and publish state, status messages sent to the client, callbacks and listeners,
 * recording files, and the live packetizer, transcoder and DVR hooks attached to it.
 * MediaStreamFactory builds an implementation by reflection and sets its stream type. It then
 * copies the application instance's packetizer, transcoder and DVR lists into it and calls init.
 * Only after init does it create a playback helper and attach it through setPlayer. Many status
 * senders come in pairs, one writing to a given OutputStream and one without it.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.dvrpacketizer.IDvrPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Implementations are created through Class.newInstance in MediaStreamFactory, so each one needs a
 * public no-argument constructor. Setup that depends on the stream map, id or properties can only
 * happen in init, because the constructor receives none of them.
 */
public interface IMediaStream
{
	/**
	 * Four access kinds numbered 0 through 3, for reading, writing, and audio and video sampling;
	 * each has its own value so they can be told apart in one int.
	 */
	public final static int READACCESS = 0;
	public final static int WRITEACCESS = 1;
	public final static int AUDIOSAMPLEACCESS = 2;
	public final static int VIDEOSAMPLEACCESS = 3;
	
	/**
	 * MediaStreamFactory calls this once per created stream. It runs after setStreamType and the
	 * three list setters, and receives the map that holds the stream, the id given to createStream
	 * and the properties of the matching stream type definition. The player is attached only after
	 * it returns.
	 */
	public void init(MediaStreamMap streams, int uniqueId, WMSProperties props);

	public int getBufferTime();

	public void setBufferTime(int bufferTime);
	
	public boolean isPlaying();
	
	public void setIsPlaying(boolean isPlaying);

	public int getAudioSize();

	public int getVideoSize();
	
	public int getDataSize();
	
	public void setAudioSize(int audioSize);
	
	public void setVideoSize(int videoSize);
	
	public void setDataSize(int dataSize);
	
	public int getSrc();

	public void setSrc(int source);

	public String getName();
	
	public void setName(String streamName);

	/**
	 * Takes a play name together with an options string, unlike the single-name setter above.
	 */
	public void setName(String playName, String options);
	
	/**
	 * Splits a play request into name, extension, stream type and query string, plus start offset,
	 * play length and a reset flag; switchName and stopName take exactly the same parameter list.
	 */
	public void setName(String streamName, String extension, String streamType, String queryString, double start, double playLen, int playReset);

	public void switchName(String streamName, String extension, String streamType, String queryString, double start, double playLen, int playReset);

	public void stopName(String streamName, String extension, String streamType, String queryString, double start, double playLen, int playReset);
	
	public void shutdown();
	
	/** Last audio timecode */
	public long getAudioTC();

	/** Update the audio timecode for the last audio packet */
	public void setAudioTC(long timecode, boolean checkContinuity);
	
	/**
	 * Overload without the continuity flag; the two-argument form above lets the caller say
	 * whether continuity is checked.
	 */
	public void setAudioTC(long timecode);

	/** Last video timecode */
	public long getVideoTC();

	/** Update the video timecode for the last video packet */
	public void setVideoTC(long timecode, boolean checkContinuity);

	public void setVideoTC(long timecode);
	
	public long getDataTC();

	/** Update the data timecode for the last data packet */
	public void setDataTC(long timecode, boolean checkContinuity);
	
	public int getDataType();

	/** set current type of data stream */
	public void setDataType(int dataType);
	
	
	public void setDataTC(long timecode);

	/** Is the stream recorded (saved to filesystem) */
	public boolean isRecord();

	/** media stream is a recording stream */
	public void setRecord(boolean isRecording);
	
	/** Is the stream played (read from filesystem) */
	public boolean isPlay();

	
	/** media stream as a playback stream */
	public void setPlay(boolean isPlay);

	public boolean idle();
	
	public int getClientId();
	
	public IClient getClient();

	public INetConnection getNetConnection();
	
	public void setNetConnection(INetConnection netConn);
	
	public void setClient(IClient client);

	/** Get the MediaStreamMap */
	public MediaStreamMap getStreams();

	void packetComplete();
	
	/** Send stream not found message */
	int sendStreamNotFound(String reason);
	
	/**
	 * Each status sender returns an int. Overloads that take an OutputStream send the message to
	 * that stream; those without one leave the destination to the implementation.
	 */
	int sendStreamNotFound(OutputStream os, String reason);
	
	/**
	 * Live play start exists only with an explicit OutputStream, and carries both a timecode and
	 * an extra long parameter.
	 */
	int sendLivePlayStart(OutputStream os, String reason, long timecode, long parameter);

	int sendVODPlaySwitch(OutputStream os, String reason, long timecode);

	int sendLivePlaySwitch(OutputStream os, String reason, long timecode);

	int sendLivePlaySeek(OutputStream os, String reason, long timecode);

	int sendPlayReset(String reason);
	
	int sendPlayReset(OutputStream os, String reason);
	
	int sendPlayStop(long timecode, String reason);
	
	int sendPlayStop(OutputStream os, long timecode, String reason);
	
	/**
	 * The fullest seek form adds a list of Integer ids named skipArgIds; the shorter seek
	 * overloads omit it, and one of them also omits the OutputStream.
	 */
	int sendPlaySeek(OutputStream os, long callbackId, long timecode, String reason, List<Integer> skipArgIds);
	
	int sendPlaySeek(long callbackId, long timecode, String reason);
	
	int sendPlaySeek(OutputStream os, long callbackId, long timecode, String reason);
	
	int sendPlayStart(String reason, long timecode);
	
	int sendPlaySwitch(String reason, long timecode);

	int sendPlaySwitch(OutputStream os, String reason, boolean switchImmediately, long timecode);
	
	/**
	 * Longest play-start form: on top of the switch flag and skip list it adds an isReSeek flag
	 * and the timecode to seek to. The shorter OutputStream forms drop these in turn.
	 */
	int sendPlayStart(OutputStream os, String reason, boolean isReSeek, boolean switchImmediately, long seekToTC, List<Integer> skipArgIds);

	int sendPlayStart(OutputStream os, String reason, boolean switchImmediately, long timecode, List<Integer> skipArgIds);

	int sendPlayStart(OutputStream os, String reason, boolean switchImmediately, long timecode);

	/**
	 * Duration is passed as a long and the state code as an int; the timecode and byte count are
	 * doubles.
	 */
	int sendPlayStatus(long duration, int state, double timecode, double bytes);
	
	int sendPlayStatus(OutputStream os, long duration, int state, double timecode, double bytes);

	int sendPauseNotify(long duration, String reason);
	
	int sendPauseNotify(OutputStream os, long duration, String reason);
	
	int sendUnpauseNotify(OutputStream os, long duration, String reason, List<Integer> skipArgIds);
		
	int sendUnpauseNotify(long duration, String reason);
	
	int sendUnpauseNotify(OutputStream os, long duration, String reason);
	
	/** Stream is appended to a single filename. */
	public boolean isAppend();

	/** Set true to append all data to a single filename. */
	public void setAppend(boolean appendData);
	
	/**
	 * MediaStreamFactory calls this only when the stream type names a non-empty play class, and
	 * only after that helper's init(stream, streams) has run. For other types the factory leaves
	 * the player unset.
	 */
	public void setPlayer(IMediaStreamPlay sp);

	public IMediaStreamPlay getPlayer();

	/** Amount of live audio time sent from the encoder that is missing. */
	public int getAudioMissing();

	/** Amount of live video time sent from the encoder that is missing. */
	public int getVideoMissing();

	/** Amount of live data time sent from the encoder that is missing. */
	public int getDataMissing();
	
	/** Called when video data is received. */
	void addVideoData(byte[] videoPacketBuf, int videoOffset, int videoBufSize);

	/** Called when audio data is received. */
	void addAudioData(byte[] audioPacketBuf, int audioOffset, int audioBufSize);

	/** Called when data is received. */
	void addDataData(byte[] dataPacketBuf, int dataOffset, int dataBufSize);

	public WMSProperties getProperties();

	public List<AMFPacket> getPlayPackets();
	
	long getMaxTimecode();
	
	public AMFPacket getLastKeyFrame();
	
	public AMFPacket getLastPacket();
	
	public String getStreamType();
	
	/**
	 * MediaStreamFactory sets this before init, to the same name it used to look up the stream
	 * type definition.
	 */
	public void setStreamType(String streamType);
	
	/**
	 * The send family has four names: sendDirect, sendDirectAMF3, send and sendAMF3. Each exists
	 * in a varargs form and in a form taking only the method name.
	 */
	public void sendDirectAMF3(final String callMethod, final Object... args);
	
	public void sendDirect(final String callMethod, final Object... args);
	
	public void sendDirectAMF3(final String callMethod);
	
	public void sendDirect(final String callMethod);

	
	
	public void sendAMF3(final String callMethod, final Object... args);
	
	public void send(final String callMethod, final Object... args);

	public void sendAMF3(final String callMethod);
	
	public void send(final String callMethod);
	
	
	
	public void close();

	public boolean isOpen();

	void setOpen(boolean canRead);

	public FastPlaySettings getFastPlaySettings();

	public void setFastPlaySettings(FastPlaySettings settings);

	public void clearFastPlaySettings();
	
	public boolean isReceiveAudio();
	
	public void setReceiveAudio(boolean receiveAudio);
	
	public boolean isReceiveVideo();
	
	public void setReceiveVideo(boolean receiveVideo);
	
	public int getReceiveVideoFPS();
	
	public void setReceiveVideoFPS(int fps);

	public IOPerformanceCounter getMediaIOPerformance();
	
	/**
	 * Each counter takes the current value and returns a long. The out-bytes and loss-bytes forms
	 * also take an increment, while the in-bytes form takes only the current value.
	 */
	public long incrementMediaOutBytes(long currentValue, long inc);
	public long incrementMediaLossBytes(long currentValue, long inc);
	public long incrementMediaInBytes(long currentValue);
	

	
	
	public void publish();
	
	public void trim();

	public void handleCallback(RequestFunction request);

	public void unregisterCallback(String callbackId);

	/**
	 * Callbacks registered here are keyed by the callbackId string, and unregisterCallback takes
	 * that same string. The onStatus and onPlayStatus listeners below are instead removed by
	 * passing the callback object itself.
	 */
	public void registerCallback(String callbackId, IMediaStreamCallback callback);

	/** Remove a previously registered callback. */
	public void unregisterOnStatus(IMediaStreamCallback callback);

	/** Add a listener for onStatus callbacks */
	public void registerOnStatus(IMediaStreamCallback callback);

	/** Remove a previously registered callback. */
	public void unregisterOnPlayStatus(IMediaStreamCallback callback);

	/** Add a listener for onPlayStatus callbacks */
	public void registerOnPlayStatus(IMediaStreamCallback callback);

	/**
	 * Client listeners come in two interface kinds, IMediaStreamActionNotify and
	 * IMediaStreamActionNotify2, and each kind has its own add and remove overload.
	 */
	public void addClientListener(IMediaStreamActionNotify clientListener);

	public void addClientListener(IMediaStreamActionNotify2 clientListener);

	public void removeClientListener(IMediaStreamActionNotify clientListener);

	public void removeClientListener(IMediaStreamActionNotify2 clientListener);
	
	public void notifyActionPlay(String streamName, double offset, double length, int rPlayReset);
		
	public void notifyActionPauseRaw(boolean isPause, long pauseTC);

	public void notifyActionPause(boolean triggerPauseCallback, long pauseTC);

	public void notifyActionSeek(double timecode);

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend);

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend);

	public void notifyActionOnMetaData(AMFPacket packet);
	
	public void notifyActionStop();
	
	public boolean isClustered();

	public void setClustered(boolean isClustered);
	
	public String getCacheName();
	
	public void startPublishing();

	public void stopPublishing();

	
	
	public File getStreamFileForWrite();

	/**
	 * File lookups come in a no-argument form and a form that names the entry, extension and DVR
	 * packetizer explicitly; reading and writing have separate pairs.
	 */
	public File getStreamFileForWrite(String entryName, String extension, String dvrPacketizerName);

	public File getStreamFileForRead();

	public File getStreamFileForRead(String entryName, String extension, String dvrPacketizerName);


	/** send control bytes to the client connection */
	public int sendControlBytes(int byteCount, OutputStream os);

	public byte[] getBurstStartStop(boolean isStart);
	
	public AMFObj getRespAMFAudioObj();

	public AMFObj getRespAMFVideoObj();

	public AMFObj getRespAMFDataObj();

	public String getQueryStr();

	public void setQueryStr(String queryStr);

	public void updateLoggingDuration();

	public void updateLoggingValues();

	public void clearLoggingValues();

	/** length in seconds */
	public double length();

	/** length in bytes */
	public long size();

	public String getExt();

	public void setExt(String extension);

	public void clear();

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	public boolean isSendRecordStopLogEvent();

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent);

	public boolean isSendPublishStopLogEvent();

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent);

	/**
	 * Returns an array of flags computed for the given client and stream name.
	 */
	public boolean[] getAccess(IClient clientSrc, String streamName);

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider);
	
	public int getHeaderSize();
	
	public void setHeaderSize(int headerSize);

	/**
	 * Codec configuration packets are stored and fetched by a long time value, with separate
	 * methods for audio and video.
	 */
	public AMFPacket getAudioCodecConfigPacket(long time);
    
	public void addAudioCodecConfigPacket(long time, AMFPacket packet);
    
	public AMFPacket getVideoCodecConfigPacket(long time);
    
	public void addVideoCodecConfigPacket(long time, AMFPacket packet);

	public RTPStream getRTPStream();
	
	public void setRTPStream(RTPStream rtpStream);
	
	public void flush();

	public void startAudioPacket();
	
	public void startVideoPacket();
	
	public void startDataPacket();
	
	public String getLiveStreamPacketizerList();
	
	/**
	 * MediaStreamFactory copies the application instance's list at creation; MediaStreamMap.getStream(IClient, ...)
	 * then replaces it with the client's list.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);
	
	public String getLiveStreamTranscoderList();
	
	/**
	 * MediaStreamFactory fills this from the application instance's transcoder list before init,
	 * as it does for the DVR list below.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	/**
	 * Looks up a packetizer object by name, whereas the list accessors and the single-name
	 * accessors further down deal only in strings.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	
	public String getDvrPacketizerList();
	
	public void setDvrPacketizerList(String dvrPacketizerList);
	
	public IDvrPacketizer getDvrPacketizer(String name);
	
	public String getUniqueStreamIdStr();
	
	public IHTTPStreamerSession getHTTPStreamerSession();

	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession);
	
	public ElapsedTimer getElapsedTime();
	
	public String getLiveStreamPacketizer();
	public void setLiveStreamPacketizer(String liveStreamPacketizer);
	
	public String getDvrPacketizer();
	public void setDvrPacketizer(String dvrPacketizer);
	
	public String getLiveStreamRepeater();
	public void setLiveStreamRepeater(String liveStreamRepeater);
	/**
	 * Takes the stream name and extension separately, like the seven-argument setName.
	 */
	public void initLiveStreamRepeating(String streamName, String extension);
	
	public int getPublishVideoCodecId();
	public void setPublishVideoCodecId(int videoCodecId);
	
	public int getPublishAudioCodecId();
	public void setPublishAudioCodecId(int audioCodecId);
	
	/**
	 * Decides readiness from two flags saying whether the first audio packet and the first video
	 * packet have arrived.
	 */
	public boolean isPublishStreamReady(boolean firstAudioPacketReceived, boolean firstVideoPacketReceived);	
	
	public String getContextStr();
	
	public boolean isMediaCasterPlay();
	
	public void setMediaCasterPlay(boolean isMediaCasterPlay);

	public boolean isMergeOnMetadata();

	public void setMergeOnMetadata(boolean isMergeOnMetadata);

	/** returns the currently active transcoders */
	public Map<String,ILiveStreamTranscoder> getLiveStreamTranscoders();

	/** get a currently active transcoder by alias */
	public ILiveStreamTranscoder getLiveStreamTranscoder(String alias);

	/** remove a transcoder by alias */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String alias);

	/** sets a transcoder by alias */
	public void putLiveStreamTranscoder(String alias, ILiveStreamTranscoder liveStreamTranscoder);
	
	/** returns true if the stream is a transcode result stream */
	public boolean isTranscodeResult();
	
	/** marks whether the stream is a transcode result stream */
	public void setTranscodeResult(boolean isTranscodeResult);
	
	
}
