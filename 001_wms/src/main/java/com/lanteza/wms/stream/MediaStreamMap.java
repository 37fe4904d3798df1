/*
 * Holds one application instance's media streams in a map keyed by a 64-bit index, with a second
 * map from published name to stream. The same object also owns the live-stream packetizers, DVR
 * packetizers, DVR stores and stream-name groups. The getStream variants find or create streams:
 * the index is the owning client or connection id shifted into the upper 32 bits plus the
 * per-owner stream id, or the bare id for clientless streams. The getNextStreamIndex methods claim
 * a free index by storing a null placeholder under it. Creation runs the module onStreamCreate
 * hook, and on the client and clientless paths the listeners too; removeStreamInternal reverses
 * this and detaches the stream from its owner. Play notifications find playing streams by name and
 * queue ResponseFunction messages on each connected client, while two read-write locks and several
 * object monitors guard the shared collections.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.dvrpacketizer.DvrPacketizerItem;
import com.lanteza.wms.stream.dvrpacketizer.IDvrPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaStreamMap 
{
	public static final int MAXSTREAMINDEX = 65536*1;

	/**
	 * Keys are (ownerId << 32) + streamId for streams owned by a client or connection, and the
	 * bare stream id for clientless ones. A key can map to null while getNextStreamIndex has it
	 * reserved, so every reader must skip null values.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Holds one stream per published name; setStreamName overwrites, so the last stream registered
	 * under a name wins.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	
	/**
	 * Maps a stream name to every group that lists it. It stays null until the first group call
	 * runs initNameGroups, and streamNamesLock guards it along with nameGroups.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * Registered groups. Duplicates are detected by equal toHashString values, not by equals().
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	protected int nameGroupId = 1;
	
	/**
	 * Guards streams: lookups and snapshot copies take the read lock, put and remove take the
	 * write lock. Callers get the same lock back through getStreamListLock.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups and streamNameToGroup.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	/**
	 * Changed only inside its own monitor. The notify methods iterate over a copy, so a listener
	 * may add or remove listeners during its callback.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	
	/**
	 * Drives clientless index allocation. Only its low 16 bits are used, so candidates cycle
	 * through 1..65535 and 0 is skipped.
	 */
	protected java.util.concurrent.atomic.AtomicLong nextStreamId = new java.util.concurrent.atomic.AtomicLong();

	/**
	 * Keyed by "packetizerName|streamName". The map object itself is the monitor for every access,
	 * and getLiveStreamPacketizerLock hands it out.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Uses the same "packetizerName|streamName" key form, and each packetizer also stores its own
	 * key through setDvrPacketizerId.
	 */
	protected Map<String, IDvrPacketizer> dvrPacketizers = new HashMap<String, IDvrPacketizer>();

	/**
	 * Keyed by store name; access synchronizes on the map itself.
	 */
	protected Map<String, IDvrStore> dvrStores = new HashMap<String, IDvrStore>();
	
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		// appInstance may be null; the name getters then fall back to "client2server", getVHost
		// returns null, and stream create and destroy hooks are skipped.
		this.appInstance = appInstance;
	}
	
	/**
	 * This is the lock that guards streams, so outside code holding it is serialized with this
	 * class's access to that map.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}
	
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}
	
	/**
	 * Returns a snapshot taken under the read lock; it is null only if building the copy throws.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> publishStreamNames = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			publishStreamNames = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getPublishStreamNames[read]: "+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return publishStreamNames;
	}
	
	/**
	 * Copies values under the read lock, then drops the null placeholders left by index
	 * reservation after the lock is released.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> cloneStreams = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			cloneStreams.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStreams: "+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		int size = cloneStreams.size();
		// The loop walks backwards so that remove(i) only shifts elements that have already been
		// checked.
		for(int i=size-1;i>=0;i--)
		{
			if (cloneStreams.get(i) == null)
				cloneStreams.remove(i);
		}
		
		return cloneStreams;
	}

	/**
	 * Passes create=false, so this overload only looks a stream up and never builds one.
	 */
	public IMediaStream getStream(IClient client, int streamId)
	{
		return getStream(client, streamId,  false);
	}
	
	/**
	 * Uses the bare streamId as the key, with no owner bits, and makes a stream of streamType when
	 * none is stored.
	 */
	public IMediaStream getStreamClientless(int streamId, String streamType)
	{
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStreamClientless[read]: "+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// A reserved placeholder also reads as null, so an index claimed by getNextStreamIndex()
		// is filled here.
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamType, this, streamId);

			streamLock.writeLock().lock();
			try
			{
				// put replaces whatever the key held, including a reservation placeholder.
				streams.put(new Long(streamId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStreamClientless[write]: "+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Only a stream created here is announced; a lookup of an existing one is not.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
		
		return stream;
	}
	
	/**
	 * Example key: client id 5 and stream id 3 give (5L << 32) + 3 = 21474836483. When create is
	 * true the shared map is checked and a stream is built if missing; when create is false the
	 * client's own stream cache decides the result.
	 */
	public IMediaStream getStream(IClient client, int streamId, boolean create)
	{
		IMediaStream stream = null;

		long streamFullIndex = streamId;
		// The cast to long must come before the shift. Java masks an int shift distance to 5 bits,
		// so an int shifted by 32 is not shifted at all and would collide with low ids.
		if (client != null)
			streamFullIndex = ((long)client.getClientId() << 32) + streamId;
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamFullIndex));			

			// With create=false the value read from the shared map is replaced by the client cache
			// lookup. The cache is a plain map, so it is locked on its own monitor.
			if (!create)
			{			
				Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
				synchronized(cache)
				{
					stream = cache.get(new Long(streamFullIndex));			
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStream[read]: "+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Create stream if not exist and create param set
		if (stream == null && create)
		{
			// The factory receives "default" unless the client names its own stream type.
			String streamType = "default";
			String tStreamType = client.getStreamType();
			if (tStreamType != null)
				streamType = tStreamType;
					
			// The factory gets the bare streamId; the owner bits exist only in the map key.
			stream = MediaStreamFactory.createStream(streamType, this, streamId);
			
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamFullIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStream[write]: "+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (client != null)
			{
				// Copies the buffer time and the packetizer and transcoder lists from the client
				// before the stream is registered and exposed.
				stream.setBufferTime(client.getBufferTime());
			
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				
				((Client)client).registerStream(stream);

				// setClient lets streamToIndex rebuild this key and lets removeStreamInternal find
				// the owner to detach from.
				stream.setClient(client);
				// The cache uses the same full index, so a later getStream(client, id) finds the
				// stream and removeStream(client, id) drops it.
				Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
				synchronized (cache)
				{
					cache.put(new Long(streamFullIndex), stream);
				}
			}

			// Hooks run only after the stream is already in both the map and the cache, so
			// handlers can look it up.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
		
		return stream;
	}

	public IMediaStream getStream(INetConnection nc, int streamId)
	{
		return getStream(nc, streamId,  false);
	}

	/**
	 * Same keying as the client variant, using getNetConnectionId. Creation here runs only the
	 * module onStreamCreate hook; notifyMediaStreamCreate is not called on this path.
	 */
	public IMediaStream getStream(INetConnection nc, int streamId, boolean create)
	{
		IMediaStream stream = null;

		long streamFullIndex = streamId;
		if (nc != null)
			streamFullIndex = ((long)nc.getNetConnectionId() << 32) + streamId;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamFullIndex));			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStream[read]: "+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Create stream if not exist and create param set
		if (stream == null && create)
		{
			if (nc != null)
			{
				String streamType = "default";
				String tStreamType = nc.getStreamType();
				if (tStreamType != null)
					streamType = tStreamType;
				
				stream = MediaStreamFactory.createStream(streamType, this, streamId);
			}
			else
			{
				try
				{
					// Loaded by name through reflection. Any failure, such as the class being
					// absent or not instantiable, is swallowed and leaves stream null.
					Class<?> cls = Class.forName("com.lanteza.wms.debugger.MediaStreamDebug");
					if (cls != null)
						stream = (IMediaStream)cls.newInstance();
				}
				catch (Exception e)
				{
				}
				
				// Without the debug stream class no stream is made.
				if (stream == null)
					return null;
				// The factory is bypassed on this path, so the stream id is set here directly.
				stream.setSrc(streamId);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamFullIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStream[write]: "+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			// Lets the connection track its streams; removeStreamInternal undoes this with
			// unregisterStream.
			if (nc != null)
				nc.registerStream(stream);

			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
			}
		}
		
		return stream;
	}

	/**
	 * Returns null when no stream is published under the name.
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;

		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getStream[read]: "+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return stream;
	}
	
	/**
	 * Overwrites any earlier stream under the name without checking who held it.
	 */
	public void setStreamName(IMediaStream stream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, stream);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.setStreamName[write]: "+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
		
	/**
	 * Removes the name whichever stream holds it; the two-argument form below checks ownership
	 * first.
	 */
	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.clearStreamName[write]: "+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	

	/**
	 * Rebuilds a stream's map key from getSrc plus the client id in the upper bits. Example: src 3
	 * with client 5 gives 21474836483. Only the client is consulted, so a stream without a client
	 * yields its bare src.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamIndex = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			streamIndex = ((long)client.getClientId() << 32) + streamIndex;
		return streamIndex;
	}
	
	/**
	 * Removes the name only if the registered stream has the same index as the given one. A newer
	 * publisher that took over the name therefore keeps its entry when the old stream clears it.
	 */
	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream currentStream = streamNames.get(streamName);
			if (currentStream != null)
			{
				long streamIndex1 = streamToIndex(stream);
				long streamIndex2 = streamToIndex(currentStream);
				if (streamIndex1 == streamIndex2)
					streamNames.remove(streamName);			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.clearStreamName[write]: "+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
		
	/**
	 * Finds the lowest free per-connection stream id starting at 1 and reserves it by storing a
	 * null placeholder. Returns the short id, not the full index. Example: with ids 1 and 2 taken
	 * it returns 3, and the key (ncId << 32) + 3 then holds null.
	 */
	public int getNextStreamIndex(INetConnection nc)
	{
		int index = -1;

		int id = 1;
		while(true)
		{
			// id++ is a post-increment, so after the key is built id is one past the candidate;
			// that is why the result is id - 1.
			Long streamFullId = new Long(((long)nc.getNetConnectionId() << 32) + (id++));
			
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamFullId))
					streamFullId = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[read]: "+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			// The id is already in use, so the loop tries the next one.
			if (streamFullId == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				// Checked again under the write lock, because another thread may have reserved the
				// same key after the read lock was released.
				if (streams.containsKey(streamFullId))
					streamFullId = null;
				else
					streams.put(streamFullId, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[write]: "+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (streamFullId != null)
			{
				// This undoes the post-increment from the key construction.
				index = id - 1;
				break;
			}
		}
		 
		return index;
	}

	/**
	 * Same reservation scheme as the connection overload, keyed by the client id instead of the
	 * connection id.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int index = -1;
		int id = 1;
		while(true)
		{
			Long streamFullId = new Long(((long)client.getClientId() << 32) + (id++));

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamFullId))
					streamFullId = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[read]: "+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamFullId == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(streamFullId))
					streamFullId = null;
				else
					streams.put(streamFullId, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[write]: "+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (streamFullId != null)
			{
				index = id - 1;
				break;
			}
		}
		 
		return index;
	}

	
	/**
	 * Reserves a clientless index from the shared counter and returns a value in 1..65535, with
	 * the same read check, write re-check and null placeholder as the per-owner overloads.
	 */
	public int getNextStreamIndex()
	{
		int index = -1;
		
		int streamId = 0;
		while(true)
		{
			// The mask keeps the low 16 bits. Example: counter 65536 masks to 0 and is skipped;
			// 65537 gives 1.
			streamId = (int)(nextStreamId.incrementAndGet() & 0xffff);
			if (streamId == 0)
				continue;
			
			Long streamFullId = new Long(streamId);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamFullId))
					streamFullId = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[read]: "+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamFullId == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(streamFullId))
					streamFullId = null;
				else
					streams.put(streamFullId, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNextStreamIndex[write]: "+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (streamFullId != null)
			{
				index = streamId;
				break;
			}
		}
		 
		return index;
	}

	/**
	 * The count includes keys that hold only a reservation placeholder.
	 */
	public int getCount()
	{
		int count = 0;

		streamLock.readLock().lock();
		try
		{
			count = streams.size();			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getCount: "+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Uses the connection-id key; no client cache is touched on this path.
	 */
	public void removeStream(INetConnection connection, int streamId)
	{
		long streamFullIndex = ((long)connection.getNetConnectionId() << 32) + streamId;
		removeStreamInternal(streamFullIndex, "netConnection");
	}

	/**
	 * The client cache entry is dropped first, then removeStreamInternal clears the shared map
	 * under the same full index.
	 */
	public void removeStream(IClient client, int streamId)
	{
		long streamFullIndex = ((long)client.getClientId() << 32) + streamId;
		
		Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
		synchronized (cache)
		{
			cache.remove(new Long(streamFullIndex));
		}

		removeStreamInternal(streamFullIndex, "client");
	}

	public void removeStream(int streamId)
	{
		removeStreamInternal(streamId, "clientless");
	}

	/**
	 * Order matters. Destroy hooks and listeners run while the stream is still in the map,
	 * shutdown follows, then the key is removed, and finally the stream is detached from its
	 * client and connection. connectionType is used only in the warning text.
	 */
	private void removeStreamInternal(long streamFullId, String connectionType)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamFullId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.: "+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// A null here means either the key is absent or it holds only a reservation placeholder;
		// both cases are logged as not found.
		if (stream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			
			stream.shutdown();
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn("MediaStreamMap.removeStreamInternal[read]: Stream index not found["+connectionType+"]: "+streamFullId);
		}

		// The key is removed even when no stream was found, which also frees a reserved
		// placeholder.
		streamLock.writeLock().lock();
		try
		{
			streams.remove(new Long(streamFullId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.removeStreamInternal[write]: "+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		if (stream != null)
		{
			Client client = (Client)stream.getClient();
			if (client != null)
			{
				// Removes the stream from the client's registered, play and publish stream lists.
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}
			
			INetConnection nc = stream.getNetConnection();
			if (nc != null)
				nc.unregisterStream(stream);
					
			// Writes a "stream destroy" log event with code 200 for the stream's src.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream,"stream","destroy", 200, stream.getSrc() + "");
		}
	}

	/**
	 * Returns "client2server" when there is no application instance.
	 */
	public String getAppName()
	{
		if (appInstance != null)
		{
			return appInstance.getApplication().getName();		
		}
		
		return "client2server";
	}
	
	public String getAppInstanceName()
	{
		if (appInstance != null)
		{
			return appInstance.getName();		
		}
		
		return "client2server";
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
		{
			return appInstance.getVHost();		
		}
		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Sends unpublish notices only when the given stream is the one currently registered under its
	 * name, compared by streamToIndex. Otherwise nothing is sent, because a different stream holds
	 * the name.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean publishedBefore = false;
		
		String streamName = stream.getName();
		
		IMediaStream currentStream = null;
		streamNamesLock.readLock().lock();
		try
		{
			currentStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.notifyPlayUnpublish[read]: "+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		if (currentStream != null)
		{
			long streamIndex1 = streamToIndex(currentStream);
			long streamIndex2 = streamToIndex(stream);

			publishedBefore = (streamIndex1 == streamIndex2);			
		}
		
		if (publishedBefore)
		{
			notifyPlayUnpublish(streamName);
		}
	}

	/**
	 * The read lock is held only while copying values; filtering runs afterwards and keeps
	 * non-null streams where isPlay() is true and the name matches exactly.
	 */
	private List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> playStreams = new ArrayList<IMediaStream>();

		List<IMediaStream> cloneStreams = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			cloneStreams.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getPlayStreamsByName: "+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for(IMediaStream stream:cloneStreams)
		{
			if (stream != null && stream.isPlay())
			{
				String tStreamName = stream.getName();
				if (tStreamName.equals(streamName))
					playStreams.add(stream);
			}
		}
		
		cloneStreams.clear();
		cloneStreams = null;
		
		return playStreams;
	}
	
	/**
	 * For each stream playing this name, the player is reset with resetNoLookup. If its client is
	 * connected, an onStatus NetStream.Play.UnpublishNotify message is queued on the client's
	 * response list.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> matchingStreams = getPlayStreamsByName(streamName);
		for(IMediaStream stream:matchingStreams)
		{
			IMediaStreamPlay play = stream.getPlayer();
			// The player is reset even for streams with no client, because the client check comes
			// after it.
			if (play != null)
				play.resetNoLookup();
			
			IClient client = stream.getClient();
			if (client == null)
				continue;
			
			double clientId = client.getClientId();
			if (client.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(client, stream.getRespAMFDataObj());
				resp.createDefaultMessage("onStatus", 0.0);
				
				// setSrc addresses the message to the player's own stream id.
				resp.setSrc(stream.getSrc());

				AMFDataObj statObj = new AMFDataObj();
				statObj.put("level", new AMFDataItem("status"));
				statObj.put("code", new AMFDataItem("NetStream.Play.UnpublishNotify"));
				statObj.put("description", new AMFDataItem(streamName+" is now unpublished."));
				statObj.put("clientid", new AMFDataItem(clientId));

				resp.addBody(statObj);

				((Client)client).getRespFunctions().add(resp);				
			}			
		}		
	}

	/**
	 * Returns the lowest object encoding among the clients playing this name, with -1 meaning none
	 * seen yet. Example: clients with 3 and 0 give 0; no playing clients also gives 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		int objectEncoding = -1;
		
		List<IMediaStream> matchingStreams = getPlayStreamsByName(stream.getName());
		for(IMediaStream theStream:matchingStreams)
		{
			IClient client = theStream.getClient();
			if (client == null)
				continue;
			
			int tObjectEncoding = client.getObjectEncoding();
			if (objectEncoding == -1)
				objectEncoding = tObjectEncoding;
			else if (tObjectEncoding < objectEncoding)
				objectEncoding = tObjectEncoding;
		}
		
		if (objectEncoding == -1)
			objectEncoding = 0;

		return objectEncoding;
	}

	/**
	 * Queues a data message with the given timecode for every connected player of the stream's
	 * name. encoding 0 selects CONTENTTYPE_DATA0, and any other value selects CONTENTTYPE_DATA3.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer dataBB, int encoding)
	{
		List<IMediaStream> matchingStreams = getPlayStreamsByName(stream.getName());
		for(IMediaStream theStream:matchingStreams)
		{
			IClient client = theStream.getClient();
			if (client == null)
				continue;
			
			if (client.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(client, theStream.getRespAMFDataObj());
				resp.createBroadcastMessage(dataBB);
				
				resp.setSrc(theStream.getSrc());
				resp.setTimecode(timecode);
				resp.setType((encoding == 0) ? IVHost.CONTENTTYPE_DATA0 : IVHost.CONTENTTYPE_DATA3);

				((Client)client).getRespFunctions().add(resp);				
			}			
		}		
	}
	
	/**
	 * Resets each player of the name with reset(true), then queues an onStatus
	 * NetStream.Play.PublishNotify message for each connected client. The description uses the
	 * publishing stream's name.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		List<IMediaStream> matchingStreams = getPlayStreamsByName(stream.getName());
		for(IMediaStream theStream:matchingStreams)
		{
			IMediaStreamPlay play = theStream.getPlayer();
			if (play != null)
				play.reset(true);
			
			IClient client = theStream.getClient();
			if (client == null)
				continue;
			
			double clientId = client.getClientId();
			if (client.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(client, theStream.getRespAMFDataObj());
				resp.createDefaultMessage("onStatus", 0.0);
				
				resp.setSrc(theStream.getSrc());

				AMFDataObj statObj = new AMFDataObj();
				statObj.put("level", new AMFDataItem("status"));
				statObj.put("code", new AMFDataItem("NetStream.Play.PublishNotify"));
				statObj.put("description", new AMFDataItem(stream.getName()+" is now published."));
				statObj.put("clientid", new AMFDataItem(clientId));

				resp.addBody(statObj);

				((Client)client).getRespFunctions().add(resp);				
			}			
		}
	}
	
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			// ArrayList allows duplicates, so a listener added twice is called twice.
			mediaStreamListeners.add(listener);			
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			// Removes only the first matching occurrence.
			mediaStreamListeners.remove(listener);			
		}
	}
	
	/**
	 * Listeners are called outside the monitor. An exception from one listener propagates to the
	 * caller, and the remaining listeners are not called.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> cloneListeners = null;
		synchronized(mediaStreamListeners)
		{
			cloneListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for(IMediaStreamNotify listener:cloneListeners)
		{
			listener.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> cloneListeners = null;
		synchronized(mediaStreamListeners)
		{
			cloneListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for(IMediaStreamNotify listener:cloneListeners)
		{
			listener.onMediaStreamDestroy(stream);
		}
	}
	
	/**
	 * Builds the key form used in liveStreamPacketizers, for example "p1|myStream".
	 */
	private String getLiveStreamPacketizerID(String streamName, String packetizerName)
	{
		return packetizerName+"|"+streamName;
	}


	/**
	 * Matches keys ending in "|" plus the stream name. Example: stream "a" matches "p1|a" but not
	 * "p1|ba", whose suffix is "ba".
	 */
	private List<String> getLiveStreamPacketizerIDs(String streamName) 
	{
		List<String> packetizers = new ArrayList<String>();
		List<String> allPacketizers = new ArrayList<String>();
		synchronized(liveStreamPacketizers)
		{
			allPacketizers.addAll(liveStreamPacketizers.keySet());
		}
		String keySuffix = "|"+streamName;
		for(String packetizerID: allPacketizers)
		{
			if (packetizerID.endsWith(keySuffix))
			{
				packetizers.add(packetizerID);
			}
		}
		
		return packetizers;
	}

	/**
	 * Removes every live packetizer of a stream. The packetizer name is the text before the first
	 * "|", and removeLiveStreamPacketizer rebuilds the same key from it.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> packetizerIDs = getLiveStreamPacketizerIDs(streamName);
		for(String packetizerID: packetizerIDs)
		{
			int pos = packetizerID.indexOf("|");
			if (pos < 0)
				continue;
			String packetizerName = packetizerID.substring(0, pos);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	@SuppressWarnings("unused")
	private void printLiveStreamPacketizers()
	{
		// Prints every key and packetizer to standard output while holding the map monitor.
		synchronized(liveStreamPacketizers)
		{
			Iterator<String> i = liveStreamPacketizers.keySet().iterator();
			StringBuffer out = new StringBuffer();
			out.append("******** LiveStreamPacketizers ********\n");
			while(i.hasNext())
			{
				String key = i.next();
				Object packetizer = liveStreamPacketizers.get(key);
				out.append("  packetizerName:"+key+":"+packetizer+"\n");
			}
			System.out.println(out.toString());
		}
	}

	/**
	 * The entry is removed under the monitor, so only one caller gets a non-null result. Destroy
	 * notification, shutdown and release of the id taken from the server's client-id generator
	 * then happen outside the monitor; ids of 0 or less are not released.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		String packetizerID = getLiveStreamPacketizerID(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(packetizerID);
		}
		if (liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();
			
			int liveStreamPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			if (liveStreamPacketizerId > 0)
			{
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
			}
			
			WMSLoggerFactory.getLogger(null).info("MediaStreamMap.removeLiveStreamPacketizer["+appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+streamName+"]: Destroy live stream packetizer: "+packetizerName);
		}
		
		return liveStreamPacketizer;
	}
	
	/**
	 * Returns the map itself, the same monitor used for every packetizer map access here, so
	 * synchronizing on it excludes those accesses.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}
	
	/**
	 * Looks up the packetizer and, if it is missing and create is set, builds it from the vhost
	 * definition. After instantiation the key is checked again under the monitor: a thread that
	 * finds an existing packetizer releases its new id and returns the stored one. Only the thread
	 * that stored the instance runs init and the notifications.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean createdPacketizer = false;

		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		IApplicationInstance appInstance = getAppInstance();
		
		String packetizerID = getLiveStreamPacketizerID(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(packetizerID);
		}
		
		if (liveStreamPacketizer == null && create)
		{
			try
			{
				liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (liveStreamPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getLiveStreamPacketizer: Can't find LiveStreamPacketizerItem: "+packetizerName+":"+streamName);
				}
				else
				{
					String baseClass = liveStreamPacketizerItem.getBaseClass();
					// A class that cannot be found throws ClassNotFoundException; the catch below
					// logs it and leaves the result null.
					Class<?> c = Class.forName(baseClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getLiveStreamPacketizer: Error instantiating LiveStreamPacketizerItem["+packetizerName+":"+streamName+"]: "+baseClass);
					}
					else
					{
						liveStreamPacketizer = (ILiveStreamPacketizer)c.newInstance();

						// The id is drawn before the monitor is taken and is released again if
						// another thread stored a packetizer first.
						int liveStreamPacketizerId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (liveStreamPacketizers)
						{
							ILiveStreamPacketizer oldPacketizer = liveStreamPacketizers.get(packetizerID);
							if (oldPacketizer == null)
							{
								liveStreamPacketizers.put(packetizerID, liveStreamPacketizer);
								
								liveStreamPacketizer.setLiveStreamPacketizerId(liveStreamPacketizerId);
								
								createdPacketizer = true;
							}
							else
							{
								liveStreamPacketizer = oldPacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getLiveStreamPacketizer: Error instantiating LiveStreamPacketizerItem["+packetizerName+":"+streamName+"]: "+e.toString());
			}
		}

		// createdPacketizer is true only for the storing thread. Its order is create notification,
		// then init, then init notification, all outside the monitor.
		if (createdPacketizer && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			
			liveStreamPacketizer.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);

			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
			
			WMSLoggerFactory.getLogger(null).info("MediaStreamMap.getLiveStreamPacketizer: Create live stream packetizer: "+packetizerName+":"+streamName);
		}
		
		return liveStreamPacketizer;
	}

	
	
	/**
	 * Builds the group structures on first use. Every caller holds the streamNamesLock write lock.
	 */
	private void initNameGroups() 
	{
		if (nameGroups == null)
		{
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		}
		
		if (streamNameToGroup == null)
		{
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
		}
	}
	
	/**
	 * Scans the list linearly for a group with an equal toHashString and returns the stored
	 * instance, which may not be the argument object.
	 */
	private MediaStreamMapGroup nameGroupFind(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup foundGroup = null;
		
		if (nameGroups != null)
		{
			String hashString = nameGroup.toHashString();
			
			for(MediaStreamMapGroup groupInArray:nameGroups)
			{
				String groupHashString = groupInArray.toHashString();
				if (hashString.equals(groupHashString))
				{
					foundGroup = groupInArray;
					break;
				}
			}
		}

		return foundGroup;
	}

	/**
	 * Scans the list linearly for a group with the given getId value.
	 */
	private MediaStreamMapGroup nameGroupFind(int groupId)
	{
		MediaStreamMapGroup foundGroup = null;
		
		if (nameGroups != null)
		{
			for(MediaStreamMapGroup groupInArray:nameGroups)
			{
				if (groupId == groupInArray.getId())
				{
					foundGroup = groupInArray;
					break;
				}
			}
		}

		return foundGroup;
	}

	/**
	 * If an equivalent group exists it is returned and nothing changes. Otherwise the given group
	 * is stored and indexed under each of its names; for example, group {a, b} adds it to the sets
	 * for "a" and "b". Callers should keep using the returned instance.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup returnNameGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			returnNameGroup = nameGroupFind(nameGroup);
			if (returnNameGroup == null)
			{
				returnNameGroup = nameGroup;
				nameGroups.add(returnNameGroup);
			
				Set<String> names = returnNameGroup.getNames();
				for(String name: names)
				{
					Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
					if (groups == null)
					{
						groups = new HashSet<MediaStreamMapGroup>();
						streamNameToGroup.put(name, groups);
					}
					groups.add(returnNameGroup);	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.addNameGroup[write]: "+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return returnNameGroup;
	}
	
	/**
	 * Empty name sets are dropped, so getNameGroups(name) returns null rather than an empty set.
	 * The caller must hold the write lock.
	 */
	private void removeNameGroupInternal(MediaStreamMapGroup nameGroup)
	{
		nameGroups.remove(nameGroup);			

		Set<String> names = nameGroup.getNames();
		for(String name: names)
		{
			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
			if (groups == null)
				continue;
			groups.remove(nameGroup);		
			
			if (groups.size() <= 0)
			{
				streamNameToGroup.remove(name);
			}
		}
	}

	/**
	 * Returns the removed group, or null when no group has that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId) 
	{
		MediaStreamMapGroup removedGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			removedGroup = nameGroupFind(groupId);
			if (removedGroup != null)
				removeNameGroupInternal(removedGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.removeNameGroup[write]: "+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return removedGroup;
	}
		
	/**
	 * Matches by toHashString, so the removed and returned instance is the stored one, which may
	 * differ from the argument.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup removedGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			removedGroup = nameGroupFind(nameGroup);
			if (removedGroup != null)
				removeNameGroupInternal(removedGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.removeNameGroup[write]: "+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return removedGroup;
	}
	

	/**
	 * Returns a copy, or null when no group method has run yet.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> groupsCopy = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				groupsCopy = new HashSet<MediaStreamMapGroup>();
				groupsCopy.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNameGroups[read]: "+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groupsCopy;
	}
	
	/**
	 * Returns a copy of the groups listing the name, or null when there are none.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String name)
	{
		Set<MediaStreamMapGroup> groupsCopy = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
				if (groups != null)
				{
					groupsCopy = new HashSet<MediaStreamMapGroup>();
					groupsCopy.addAll(groups);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNameGroups[read]: "+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groupsCopy;
	}

	/**
	 * Returns the union of names that addNamesToSet collects from every group listing the given
	 * name, or null when the name is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String name)
	{
		Set<String> groupStreamNames = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
				if (groups != null)
				{
					if (groupStreamNames == null)
						groupStreamNames = new HashSet<String>();
					for(MediaStreamMapGroup group:groups)
					{
						group.addNamesToSet(groupStreamNames);							
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getNameGroupStreamNames[read]: "+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groupStreamNames;
	}

	/**
	 * The parameter order differs from getLiveStreamPacketizerID, but both build the same
	 * "packetizerName|streamName" form.
	 */
	private String getDvrPacketizerID(String packetizerName, String streamName)
	{
		return packetizerName+"|"+streamName;
	}
	
	@SuppressWarnings("unused")
	private void printDvrPacketizers()
	{
		synchronized(dvrPacketizers)
		{
			Iterator<String> i = dvrPacketizers.keySet().iterator();
			StringBuffer out = new StringBuffer();
			out.append("******** DvrPacketizers ********\n");
			while(i.hasNext())
			{
				String key = i.next();
				Object packetizer = dvrPacketizers.get(key);
				out.append("  packetizerName:"+key+":"+packetizer+"\n");
			}
			System.out.println(out.toString());
		}
	}

	/**
	 * Takes the full "packetizerName|streamName" key. Destroy notification and shutdown run
	 * outside the monitor, and no numeric id is released, unlike live packetizers.
	 */
	public IDvrPacketizer removeDvrPacketizer(String packetizerId)
	{
		IDvrPacketizer dvrPacketizer = null;
		
		synchronized(dvrPacketizers)
		{
			dvrPacketizer = dvrPacketizers.remove(packetizerId);
		}
		
		if (dvrPacketizer != null)
		{
			appInstance.notifyDvrPacketizerDestroy(dvrPacketizer);
			dvrPacketizer.shutdown();
			WMSLoggerFactory.getLogger(null).info("MediaStreamMap.removeDvrPacketizer["+appInstance.getApplication().getName()+"/"+appInstance.getName()+"]: Destroy dvr packetizer: "+packetizerId);
		}
		
		return dvrPacketizer;
	}

	public IDvrPacketizer removeDvrPacketizer(String packetizerName, String streamName)
	{
		String packetizerId = getDvrPacketizerID(packetizerName, streamName);
		return removeDvrPacketizer(packetizerId);
	}
	
	/**
	 * Uses the same find-or-create scheme as getLiveStreamPacketizer, without a numeric id. The
	 * map key is stored in the packetizer before the put, so its id always matches the key
	 * removeDvrPacketizer(String) expects.
	 */
	public IDvrPacketizer getDvrPacketizer(String packetizerName, String streamName, boolean create)
	{
		IDvrPacketizer dvrPacketizer = null;
		boolean createdPacketizer = false;

		DvrPacketizerItem dvrPacketizerItem = null;

		IApplicationInstance appInstance = getAppInstance();
		
		String packetizerID = getDvrPacketizerID(packetizerName, streamName);
		synchronized(dvrPacketizers)
		{
			dvrPacketizer = dvrPacketizers.get(packetizerID);
		}
		
		if (dvrPacketizer == null && create)
		{
			try
			{
				dvrPacketizerItem = appInstance.getVHost().getDvrPacketizerList().getDvrPacketizerDef(packetizerName);
				if (dvrPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getDvrPacketizer: Can't find DvrPacketizerItem: "+packetizerName+":"+streamName);
				}
				else
				{
					String baseClass = dvrPacketizerItem.getBaseClass();
					Class<?> c = Class.forName(baseClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getDvrPacketizer: Error instantiating DvrPacketizerItem["+packetizerName+":"+streamName+"]: "+baseClass);
					}
					else
					{
						dvrPacketizer = (IDvrPacketizer)c.newInstance();
						
						synchronized (dvrPacketizers)
						{
							IDvrPacketizer oldPacketizer = dvrPacketizers.get(packetizerID);
							if (oldPacketizer == null)
							{
								dvrPacketizer.setDvrPacketizerId(packetizerID);
								dvrPacketizers.put(packetizerID, dvrPacketizer);
								createdPacketizer = true;
							}
							else
							{
								dvrPacketizer = oldPacketizer;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getDvrPacketizer: Error instantiating DvrPacketizerItem["+packetizerName+":"+streamName+"]: "+e.toString());
			}
		}


		// Only the thread that stored the instance runs the create notification, init and init
		// notification, in that order.
		if (createdPacketizer && dvrPacketizer != null)
		{
			appInstance.notifyDvrPacketizerCreate(dvrPacketizer, streamName);
			
			dvrPacketizer.init(streamName, packetizerName, appInstance, dvrPacketizerItem);

			appInstance.notifyDvrPacketizerInit(dvrPacketizer, streamName);
			
			WMSLoggerFactory.getLogger(null).info("MediaStreamMap.getDvrPacketizer: Create dvr packetizer: "+packetizerName+":"+streamName);
		}
		
		return dvrPacketizer;
	}

	/**
	 * Returns a snapshot list, so callers can iterate it without holding the monitor.
	 */
	public List<IDvrPacketizer> getDvrPacketizers()
	{
		List<IDvrPacketizer> dvrPacketizersList = new ArrayList<IDvrPacketizer>();
		
		try
		{
			synchronized (dvrPacketizers)
			{
				dvrPacketizersList.addAll(dvrPacketizers.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getDvrPacketizers: "+e.toString());
		}
		
		return dvrPacketizersList;
	}

	@SuppressWarnings("unused")
	private void printDvrStores()
	{
		synchronized(dvrStores)
		{
			Iterator<String> i = dvrStores.keySet().iterator();
			StringBuffer out = new StringBuffer();
			out.append("******** DvrStores ********\n");
			while(i.hasNext())
			{
				String key = i.next();
				Object store = dvrStores.get(key);
				out.append("  storeName:"+key+":"+store+"\n");
			}
			System.out.println(out.toString());
		}
	}

	/**
	 * The first block returns an existing store, or null when create is false. The second block
	 * repeats the lookup before building a store, so concurrent callers end up with a single
	 * stored instance.
	 */
	public IDvrStore getDvrStore(String name, boolean create)
	{
		IDvrStore dvrStore = null;
		
		IApplicationInstance appInstance = getAppInstance();
		
		synchronized(dvrStores)
		{
			dvrStore = dvrStores.get(name);
			if (dvrStore != null || !create)
				return dvrStore;
		}
		
		// Definition lookup, instantiation and init all run while the dvrStores monitor is held,
		// so other store lookups wait until they finish. A store made by another thread between
		// the two blocks is returned as it is.
		synchronized(dvrStores)
		{
			dvrStore = dvrStores.get(name);
			if (dvrStore != null)
				return dvrStore;
			try
			{
				DvrStoreItem dvrStoreItem = appInstance.getVHost().getDvrStoreList().getDvrStoreDef(name);
				if (dvrStoreItem == null)
					WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getDvrStore: Can't find DvrStoreItem: "+name);
				String baseClass = dvrStoreItem.getBaseClass();
				Class<?> c = Class.forName(baseClass);
				if (c == null)
					WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getDvrStore: Error instantiating DvrStoreItem["+name+"]: "+baseClass);
				dvrStore = (IDvrStore)c.newInstance();
				dvrStore.init(name, appInstance, dvrStoreItem);
				
				WMSLoggerFactory.getLogger(null).info("MediaStreamMap.getDvrStore: Create dvr store: "+name);
				
				// The store is put only after init returns, so other lookups never see an
				// uninitialized store.
				dvrStores.put(name, dvrStore);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn("MediaStreamMap.getDvrStore: Error instantiating DvrStoreItem["+name+"]: "+e.toString());
			}
		}
		
		// Runs for every call that reached the second block without finding a stored instance;
		// calls that found an existing store returned earlier and skip it.
		appInstance.notifyDvrStoreInit(dvrStore);
		
		return dvrStore;
	}

	/**
	 * Returns a snapshot list copied under the map's monitor.
	 */
	public List<IDvrStore> getDvrStores()
	{
		List<IDvrStore> dvrStoresList = new ArrayList<IDvrStore>();
		
		try
		{
			synchronized (dvrStores)
			{
				dvrStoresList.addAll(dvrStores.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.getDvrStores: "+e.toString());
		}

		return dvrStoresList;
	}
}
