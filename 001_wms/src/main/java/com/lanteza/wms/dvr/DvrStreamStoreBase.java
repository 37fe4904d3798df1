/*
 * Records one live stream into a DVR store, and subclasses supply the manifest and the packet
 * converter. init reads the settings, opens the stream's file system, builds the time controller,
 * chunker and manifest, and then handles any store left from an earlier run. storeChunks turns the
 * video, audio and data packet holders into chunks, writes each chunk as a file inside a
 * time-grouped container, and adds a manifest entry for it. It then moves the current DVR time
 * forward, which can set off a purge of old entries and their files. Reads look up a manifest
 * entry and load the chunk from the path of that entry's artifact.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Date;
import java.util.List;

public abstract class DvrStreamStoreBase implements IDvrStreamStore {
	
	private static final Class<DvrStreamStoreBase> CLASS = DvrStreamStoreBase.class;
	private static final String CLASSNAME = "DvrStreamStoreBase";

	// When set, the manifest contents are logged after each time change
	protected boolean debugDvrContents = false;

	protected IDvrPacketConverter packetConverter;
	
	/**
	 * Window length in seconds, read from the dvrWindowDuration property with a default of 0.
	 */
	protected int dvrWindowSizeSeconds = 0;

	/**
	 * Starts empty. initProperties copies the parent store's properties into it and then reads
	 * every setting from it.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected String streamName;
	protected DvrStoreBase dvrStore;

	protected IDvrPersistentStorageHandler persistentStorageHandler = new DefaultDvrPersistentStorageHandler();
	/**
	 * initProperties always overwrites this value, and when the property is absent it becomes
	 * "versionByNumber", so "delete" only holds before init.
	 */
	protected String dvrStorageStrategy = "delete";
	
	/**
	 * Guards initializeStorageSystem so that a second call neither rebuilds the file system nor
	 * sends the storage notifications again.
	 */
	private boolean storageSystemInitialized;
	protected IDvrManifest manifest;
	/**
	 * Handed to the chunker when init builds it, so changing this value after init does not change
	 * the chunker that already exists.
	 */
	protected int chunkGroupingSeconds = 600;
	private int purgeFrequencySeconds = 10;
	protected DvrTimeController timeController;
	protected DvrArtifactChunker chunker;

	protected IDvrFileSystem fileSystem;

	/**
	 * Defaults that initProperties replaces from properties. Of these, this class only passes
	 * dvrFileSystemClass and manifestPersisterClass to factories itself.
	 */
	protected String chunkReaderClass = "com.lanteza.wms.dvr.impl.io.DvrFileChunkReader";
	protected String chunkWriterClass = "com.lanteza.wms.dvr.impl.io.DvrFileChunkWriter";
	protected String dvrFileSystemClass = "com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem";
	protected String manifestPersisterClass = "com.lanteza.wms.dvr.impl.DvrManifestPersister";
	protected String manifestWriterClass = "com.lanteza.wms.dvr.impl.DvrManifestPersister";
	protected String manifestReaderClass = "com.lanteza.wms.dvr.impl.DvrManifestPersister";
	/**
	 * Built in initializeStorageSystem. Purges use it to remove the per-entry manifests of deleted
	 * chunks.
	 */
	protected IDvrManifestPersister manifestWriter;
	/**
	 * Set when the stream's file system already existed at storage setup. init reads it once and
	 * then clears it.
	 */
	private boolean needToHandlePreviousStorage = false;

	public IApplicationInstance getAppInstance() {
		return dvrStore.getAppInstance();
	}
	
	public IDvrManifest getManifest() {
		return manifest;
	}

	public int getChunkGroupingSeconds() {
		return chunkGroupingSeconds;
	}

	public void setChunkGroupingSeconds(int chunkGroupingSeconds) {
		this.chunkGroupingSeconds = chunkGroupingSeconds;
	}

	/**
	 * Only stores the owning store and the stream name. Nothing else is usable until init runs.
	 */
	public DvrStreamStoreBase(DvrStoreBase dvrStore, String streamName) {
		this.dvrStore = dvrStore;
		this.streamName = streamName;
	}

	/**
	 * The order matters. Settings must be read before storage is built from the configured class
	 * names. The chunker needs chunkGroupingSeconds. manifest.initialize runs only after the
	 * previous store has been handled.
	 */
	public void init() {
		initProperties();
		// Storage is initialized first so that a prior store can be backed up or deleted
		initializeStorageSystem();
		packetConverter = initPacketConverter();
		timeController = new DvrTimeController(this);
		chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
		manifest = initManifest();
		// Runs after initManifest, so the manifest exists when the handler receives this store.
		// Clearing the flag keeps the previous store from being handled twice.
		if (needToHandlePreviousStorage) {
			managePreviousStorage();
			needToHandlePreviousStorage = false;
		}
		manifest.initialize();
	}

	/**
	 * Picks the strategy. versionByNumber and versionByDate back up the old store. delete removes
	 * it, and if removal fails it falls back to a versionByNumber backup. append reloads it and
	 * only warns when the reload fails. Any other value is logged, and the old store is left
	 * untouched.
	 */
	protected void managePreviousStorage() {
		if ("versionByNumber".equals(dvrStorageStrategy) ||
				"versionByDate".equals(dvrStorageStrategy)) {
			persistentStorageHandler.backupPreviousStore(dvrStorageStrategy, fileSystem, this);
		} else if ("delete".equals(dvrStorageStrategy)) {
			if (!persistentStorageHandler.deletePreviousStore(this, fileSystem)) {
				// If handler indicates unable to delete, do version by number backup
				persistentStorageHandler.backupPreviousStore("versionByNumber", fileSystem, this);
			}
		} else if ("append".equals(dvrStorageStrategy)) {
			if (!persistentStorageHandler.reloadPreviousStore(this, fileSystem)) {
				WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.managePreviousStorage: Unable to reload previous persistent storage from fileSystem='%s'.", CLASSNAME, fileSystem));
			}
		} else {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.managePreviousStorage: Unknown persistent storage strategy '%s'.", CLASSNAME, dvrStorageStrategy));
		}
	}

	protected abstract IDvrManifest initManifest();

	protected abstract IDvrPacketConverter initPacketConverter();

	/**
	 * Settings read here replace any values given earlier through the setters. For example, with
	 * no dvrChunkGroupingSeconds property, chunkGroupingSeconds becomes 600 even if
	 * setChunkGroupingSeconds was called before init.
	 */
	protected void initProperties() {
		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
		if (dvrStore != null) {
			logger.info("DvrStreamStoreBase.initProperties DVR Store props:" + dvrStore.getProperties());
			properties.putAll(dvrStore.getProperties());
		}

		dvrStorageStrategy = properties.getPropertyStr("dvrStorageStrategy", "versionByNumber");
		dvrWindowSizeSeconds = properties.getPropertyInt("dvrWindowDuration", 0);
		chunkGroupingSeconds = properties.getPropertyInt("dvrChunkGroupingSeconds", 600);
		purgeFrequencySeconds = properties.getPropertyInt("dvrPurgeFrequencySeconds", 10);
		
		chunkReaderClass = properties.getPropertyStr("dvrChunkReaderClass", "com.lanteza.wms.dvr.impl.io.DvrFileChunkReader");
		chunkWriterClass = properties.getPropertyStr("dvrChunkWriterClass", "com.lanteza.wms.dvr.impl.io.DvrFileChunkWriter");
		dvrFileSystemClass = properties.getPropertyStr("dvrFileSystemClass", "com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem");
		manifestPersisterClass = properties.getPropertyStr("dvrManifestPersisterClass", "com.lanteza.wms.dvr.impl.DvrManifestPersister");
		// The manifest writer and reader defaults here name text file classes, which differ from
		// the field initializers above.
		manifestWriterClass = properties.getPropertyStr("dvrTextWriterClass", "com.lanteza.wms.dvr.impl.io.DvrTextFileWriter");
		manifestReaderClass = properties.getPropertyStr("dvrTextReaderClass", "com.lanteza.wms.dvr.impl.io.DvrTextFileReader");
		logger.info(String.format("%s.initProperties chunkReaderClass=%s", CLASSNAME, chunkReaderClass));
		logger.info(String.format("%s.initProperties chunkWriterClass=%s", CLASSNAME, chunkWriterClass));
		logger.info(String.format("%s.initProperties dvrFileSystemClass=%s", CLASSNAME, dvrFileSystemClass));
		logger.info(String.format("%s.initProperties manifestPersisterClass=%s", CLASSNAME, manifestPersisterClass));
	}
	
	public long calculateClosestTime(int packetType, long proposedTime) {
		return manifest.calculateClosestTime(packetType, proposedTime);
	}

	/**
	 * All three holders are stored under one index taken from manifest.getNextIndex, so the video,
	 * audio and data chunks of a single call share that index. A null holder is skipped.
	 */
	public void storeChunks(int videoDurationMs,
			DvrPacketHolder videoHolder,
			int audioDurationMs,
			DvrPacketHolder audioHolder,
			int dataDurationMS,
			DvrPacketHolder dataHolder) {
			// Stays -1 unless at least one chunk gets a manifest entry.
			long latestTime = -1;

			int storeIndex = manifest.getNextIndex();
			DvrManifestEntry manifestEntry;
			
			if (videoHolder != null) {
				manifestEntry = storeVideoChunk(storeIndex, videoDurationMs, videoHolder);

				// Update latest time if appropriate
				if (manifestEntry != null) {
					latestTime = calcLatestDvrTime(latestTime, manifestEntry);
				}
			}

			if (audioHolder != null) {
				manifestEntry = storeAudioChunk(storeIndex, audioDurationMs, audioHolder);

				// Update latest time if appropriate
				if (manifestEntry != null) {
					latestTime = calcLatestDvrTime(latestTime, manifestEntry);
				}
			}
			if (dataHolder != null) {
				manifestEntry = storeDataChunk(storeIndex, dataDurationMS, dataHolder);

				// Update latest time if appropriate
				if (manifestEntry != null) {
					latestTime = calcLatestDvrTime(latestTime, manifestEntry);
				}
			}
			
			// Called even when nothing was stored. In that case latestTime is -1, which is below
			// any non-negative current time, so changeCurrentTime logs a warning and ignores it.
			changeCurrentTime(latestTime);
		}
	

	/**
	 * Only ever raises the value. For example, latestTime 5000 with an entry starting at 4000
	 * stays 5000, while an entry starting at 6000 gives 6000.
	 */
	private long calcLatestDvrTime(long latestTime, DvrManifestEntry manifestEntry) {
		if ( manifestEntry != null ) {
			long tc = manifestEntry.getStartTimecode();
			if ( tc > latestTime ) {
				latestTime = tc;
			}
		}
		return latestTime;
	}

	/**
	 * Returns null, after logging, when the holder is empty, the duration is zero or negative, the
	 * manifest's DVR time for this type is negative, or the converter is missing or returns no
	 * chunk. The chunk's start time comes from the manifest, not from the packets.
	 */
	protected DvrManifestEntry storeAudioChunk(
			int storageIndex,
			int durationMs,
			DvrPacketHolder audioHolder) {
		String methodName = "storeAudioChunk";
		
		DvrManifestEntry manifestEntry = null;
		DvrChunk chunk = null;
		if ((audioHolder != null) && (audioHolder.getPacketCount() > 0)) {
			if (durationMs <= 0) {
				WMSLoggerFactory.getLogger(CLASS).error(String.format("%s.%s: Duration must be positive.  Duration=%d.", CLASSNAME, methodName, durationMs));
				return manifestEntry;
			}

			long dvrTime = manifest.getDvrTime(audioHolder.getType());

			if(dvrTime < 0) {
				WMSLoggerFactory.getLogger(CLASS).error(String.format("%s.%s: Time must be positive.  dvrTime=%d.", CLASSNAME, methodName, dvrTime));
				return manifestEntry;
			}
			
			if(packetConverter != null) {
				chunk = packetConverter.createDvrAudioChunk(dvrTime, durationMs, audioHolder);
			}
			if (chunk == null) {
				WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: chunk conversion failure for %s/pet=%d/dur=%d.",
						CLASSNAME, methodName, streamName, dvrTime, durationMs));
			} else {
				manifestEntry = addChunk(audioHolder.getType(), dvrTime, durationMs, storageIndex, chunk);
			}
		} else {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: empty or null DvrPacketHolder for %s/dur=%d.",
					CLASSNAME, methodName, streamName, durationMs));
		}
		return manifestEntry;
	}

	
	/**
	 * Follows the same checks and order as storeAudioChunk, using the video converter method
	 * instead.
	 */
	protected DvrManifestEntry storeVideoChunk(
			int storageIndex,
			int durationMs,
			DvrPacketHolder videoHolder) {
		String methodName = "storeVideoChunk"; 

		DvrManifestEntry manifestEntry = null;
		DvrChunk chunk = null;
		
		if ((videoHolder != null) && (videoHolder.getPacketCount() > 0)) {
			if (durationMs <= 0) {
				WMSLoggerFactory.getLogger(CLASS).error(String.format("%s.%s: Duration must be positive.  Duration=%d.", CLASSNAME, methodName, durationMs));
				return manifestEntry;
			}

			long dvrTime = manifest.getDvrTime(videoHolder.getType());

			if(dvrTime < 0) {
				WMSLoggerFactory.getLogger(CLASS).error(String.format("%s.%s: Time must be positive.  dvrTime=%d.", CLASSNAME, methodName, dvrTime));
				return manifestEntry;
			}
			
			if(packetConverter != null) {
				chunk = packetConverter.createDvrVideoChunk(dvrTime, durationMs, videoHolder);
			}
			if (chunk == null) {
				WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: chunk conversion failure for %s/pet=%d/dur=%d.",
						CLASSNAME, methodName, streamName, dvrTime, durationMs));
			} else {
				manifestEntry = addChunk(videoHolder.getType(), dvrTime, durationMs, storageIndex, chunk);
			}
				
		} else {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: empty or null DvrPacketHolder for %s/dur=%d.",
					CLASSNAME, methodName, streamName, durationMs));
		}
		return manifestEntry;
	}

	
	/**
	 * Unlike audio and video, a zero duration is accepted here, and only a negative one is
	 * rejected.
	 */
	protected DvrManifestEntry storeDataChunk(
			int storageIndex,
			int durationMs,
			DvrPacketHolder dataHolder) {
		String methodName = "storeDataChunk";
		
		DvrManifestEntry manifestEntry = null;
		DvrChunk chunk = null;
		
		if ((dataHolder != null) && (dataHolder.getPacketCount() > 0)) {
			if (durationMs < 0) {
				WMSLoggerFactory.getLogger(CLASS).error(String.format("%s.%s: Duration must be positive.  Duration=%d.", CLASSNAME, methodName, durationMs));
				return manifestEntry;
			}
		
			long dvrTime = manifest.getDvrTime(dataHolder.getType());

			if(dvrTime < 0) {
				WMSLoggerFactory.getLogger(CLASS).error(String.format("%s.%s: Time must be positive.  dvrTime=%d.", CLASSNAME, methodName, dvrTime));
				return manifestEntry;
			}
			
			if(packetConverter != null) {
				chunk = packetConverter.createDvrDataChunk(dvrTime, durationMs, dataHolder);
			}
			if (chunk == null) {
				WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: chunk conversion failure for %s/pet=%d/dur=%d.",
						CLASSNAME, methodName, streamName, dvrTime, durationMs));
			} else {
				manifestEntry = addChunk(dataHolder.getType(), dvrTime, durationMs, storageIndex, chunk);
			}
				
		} else {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: empty or null DvrPacketHolder for %s/dur=%d.",
					CLASSNAME, methodName, streamName, durationMs));
		}
		return manifestEntry;
	}


	/**
	 * Metadata takes its DVR time from the video channel and its index from getNextMetadataIndex,
	 * and it is stored under content type 0. creationTime goes only to the converter and the log
	 * messages.
	 */
	@Override
	public void storeOnMetadata(
			long creationTime,
			AMFPacket metaPacket) {
		String methodName = "storeOnMetadata"; 
		DvrChunk chunk = null;
		if (metaPacket == null) {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: null metaPacket for %s/pet=%d.",
					CLASSNAME, methodName, streamName, creationTime));
		} else {
			long dvrTime = manifest.getDvrTime(AMFPacket.FLV_TAGTYPE_VIDEO);

			if(dvrTime < 0) {
				WMSLoggerFactory.getLogger(CLASS).error(String.format("%s.%s: Time must be positive.  dvrTime=%d.", CLASSNAME, methodName, dvrTime));
				return;
			}
			
			if(packetConverter != null) {
				chunk = packetConverter.createDvrOnMetadataChunk(dvrTime, creationTime, metaPacket);
			}
			if (chunk == null) {
				WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: chunk conversion failure for %s/pet=%d.",
						CLASSNAME, methodName, streamName, creationTime));
			} else {
				addOnMetadataChunk(dvrTime, manifest.getNextMetadataIndex(), chunk);
			}
			
		}
		
	}


	/**
	 * Returns null when the group container cannot be created or the write throws. A failed delete
	 * of an existing file only logs a warning before the write is attempted anyway. The artifact
	 * size is read back from the file system after the write.
	 */
	protected DvrChunkArtifact createChunkArtifact(
		int contentType,
		long startTimecode,
		DvrChunk chunk) {
		
		// Make sure we are writing it to a group chunk that already exists or create one
		String chunkGroupId = chunker.determineChunkGroupIdentifier(startTimecode);
		// The chunker maps the start timecode to a group, so chunks in the same grouping period
		// share one container.
		if ( !fileSystem.exists(chunkGroupId) ){
			if ( !fileSystem.createContainer(chunkGroupId) ) {
				String errMsg = String.format("%s.createChunkArtifact: Unable to create directory %s", CLASSNAME, chunkGroupId);
				WMSLoggerFactory.getLogger(CLASS).error(errMsg);
				return null;
			}
		}
		
		String artifactName = determineArtifactName(contentType, startTimecode, chunk);
		String path = chunkGroupId + IDvrFileSystem.separator + artifactName;

		// Delete destination if it exists
		if(fileSystem.exists(path)) {
			if ( !fileSystem.delete(path) ) {
				WMSLoggerFactory.getLogger(CLASS).warn("Failed to delete " + path);
			}
		}
		
		try {
			DvrChunkWriterUtils.persistChunk(this, dvrStore.getAppInstance(), path, chunk);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error("Error creating DVR file " + path, e);
			// On a write failure no artifact is returned, so the chunk gets no manifest entry.
			return null;
		}
		
		long size = fileSystem.getSize(path);
		return new DvrChunkArtifact(chunkGroupId, artifactName, (int)size);
	}


	/**
	 * Splits the timecode in milliseconds into hours, minutes, seconds and millis. For example,
	 * 3723456 gives 1 h, 2 min, 3 s and 456 ms, so a video chunk is named V-0001_02_03_456.ismv.
	 * Hours above 9999 widen the first field.
	 */
	private String determineArtifactName(int contentType, long startTimecode,
			DvrChunk chunk) {
		long hours = startTimecode / 3600000L;
		long minutes = (startTimecode % 3600000L) / 60000L;
		long seconds = ((startTimecode % 3600000L) % 60000L) / 1000L;
		long millis = ((startTimecode % 3600000L) % 60000L) % 1000L;
		
		String artifactFmt;
		switch (contentType) {
			case AMFPacket.FLV_TAGTYPE_AUDIO:		// Audio
				artifactFmt = "A-%04d_%02d_%02d_%03d.isma";
				break;
			case AMFPacket.FLV_TAGTYPE_VIDEO: 		// Video
				artifactFmt = "V-%04d_%02d_%02d_%03d.ismv";
				break;
			case AMFPacket.FLV_TAGTYPE_SCRIPTDATA:		// Data
				artifactFmt = "D-%04d_%02d_%02d_%03d.ismd";
				break;
			// Type 0 is the value addOnMetadataChunk passes for metadata chunks.
			case 0:		// Metadata
				artifactFmt = "M-%04d_%02d_%02d_%03d.ismm";
				break;
			// Unknown content types get the same name pattern as data chunks.
			default:
				artifactFmt = "D-%04d_%02d_%02d_%03d.ismd";
		}
		
		return String.format(artifactFmt, hours, minutes, seconds, millis);
	}


	/**
	 * Returns null when the manifest has no entry for this type and time.
	 */
	@Override
	public DvrChunk getDvrChunkAtTime(
			int contentType,
			long time) {
		DvrChunk chunk = null;
		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
		
		DvrManifestEntry rec = manifest.getDvrEntryAtTime(contentType, time);
		logger.info("DvrStreamStoreBase.getDvrChunkAtTime: rec is:" + rec);
		chunk = retrieveDvrChunkByEntry(rec);
		logger.info("DvrStreamStoreBase.getDvrChunkAtTime: chunk=" + chunk);
		return chunk;
	}

	@Override
	public DvrChunk getDvrChunkByIndex(int contentType, int index) {
		DvrChunk chunk = null;
		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
		
		DvrManifestEntry rec = manifest.getDvrEntryByIndex(contentType, index);
		logger.info("DvrStreamStoreBase.getDvrChunkByIndex: rec is:" + rec);
		chunk = retrieveDvrChunkByEntry(rec);

		logger.info("DvrStreamStoreBase.getDvrChunkByIndex: chunk=" + chunk);
		return chunk;
	}


	/**
	 * Loads the chunk from the artifact path recorded in the entry, and returns null for a null
	 * entry.
	 */
	protected DvrChunk retrieveDvrChunkByEntry(DvrManifestEntry rec) {
		DvrChunk chunk = null;
		if(rec != null) {
			DvrChunkArtifact dvrArtifact = rec.getDvrArtifact();
			chunk = DvrChunkReaderUtils.retrieveChunk(this, dvrStore.getAppInstance(), dvrArtifact.getPath());
		}
		return chunk;
	}

	public DvrManifestEntry getDvrEntryByIndex(int contentType, int index) {
		return manifest.getDvrEntryByIndex(contentType, index);
	}
	

	public List<DvrManifestEntry> getDvrEntriesAtTime(int contentType, long time, int count) {
		return manifest.getDvrEntriesAtTime(contentType, time, count);
	}


	/**
	 * The pre and post notifications bracket the work even when writing fails. The entry ends at
	 * start plus duration, so a start of 10000 with 2000 ms gives an end of 12000.
	 */
	protected DvrManifestEntry addChunk(
				int contentType,
				long startTimecode,
				int durationMs,
				int index,
				DvrChunk chunk) {
		dvrStore.preNotifyChunkAdded(this);
		DvrChunkArtifact chunkArtifact = createChunkArtifact(contentType, startTimecode, chunk);
		DvrManifestEntry manifestEntry = chunkArtifact == null ? null : new DvrManifestEntry(chunkArtifact,
				startTimecode, startTimecode + durationMs, index, contentType);
		
		if (manifestEntry != null) {
			manifest.addToManifest(manifestEntry);
		}
		dvrStore.postNotifyChunkAdded(this);

		return manifestEntry;
	}

	
	/**
	 * Metadata entries have zero length, since both their start and end are dvrTime.
	 */
	protected void addOnMetadataChunk(long dvrTime, int metaIndex,
			DvrChunk chunk) {
		dvrStore.preNotifyChunkAdded(this);
		DvrChunkArtifact chunkArtifact = createChunkArtifact(0, dvrTime, chunk);
		DvrManifestEntry manifestEntry = chunkArtifact == null ? null : new DvrManifestEntry(chunkArtifact,
				dvrTime, dvrTime, metaIndex, 0);
		
		if (manifestEntry != null) {
			manifest.addToManifest(manifestEntry);
		}
		dvrStore.postNotifyChunkAdded(this);
	}
	

	
	/**
	 * Time never moves backwards, and an earlier value is logged and dropped. After a forward
	 * move, the time controller decides whether to purge. The cutoff comes from getNextPurgeTime,
	 * and dvrTime is then recorded as the last purge time.
	 */
	protected void changeCurrentTime(long dvrTime) {
		if(dvrTime < timeController.getCurrentTime()) {
			String errMsg = String.format("Current DVR time tried to move backwards.  Ignored new time.  Old time=%d.  New time=%d.", timeController.getCurrentTime(), dvrTime);
			WMSLoggerFactory.getLogger(CLASS).warn(errMsg);
		} else {
			
			timeController.setCurrentDvrTime(dvrTime);

			Date now = new Date();		// DEBUG
			
			
			if ( timeController.shouldPurge() ) {
				purgeChunksBeforeTime(timeController.getNextPurgeTime());
				// Records the new current time, not the purge cutoff, as the last purge time.
				timeController.setLastPurgeTime(dvrTime);
				
				Date then = new Date();		// DEBUG
				WMSLoggerFactory.getLogger(CLASS).info("Elapsed time to do purge = " + (then.getTime() - now.getTime()) + " ms");		// DEBUG
			}
			
			if (debugDvrContents ) {
				logDvrContents();
			}

		}
	}


	/**
	 * Entries leave the manifest first, then their files are deleted, then the per-entry manifests
	 * are removed.
	 */
	@Override
	public void purgeChunksBeforeTime(long dvrTime) {
		DvrManifestChannelsGroup cGrp = manifest.getEntriesToPurge(dvrTime);
		manifest.purgeChunks(cGrp);
		purgeDvrArtifacts(cGrp);
	}

	/**
	 * Same order as purgeChunksBeforeTime, but it selects the entries that start after the given
	 * time.
	 */
	@Override
	public void purgeChunksAfterTime(long dvrTime) {
		DvrManifestChannelsGroup cGrp = manifest.getDvrEntriesStartingAfterTime(dvrTime);
		manifest.purgeChunks(cGrp);
		purgeDvrArtifacts(cGrp);
	}


	/**
	 * Handles the video, audio, data and metadata lists in turn, then hands the whole group to the
	 * manifest persister.
	 */
	protected void purgeDvrArtifacts(DvrManifestChannelsGroup cGrp) {
		purgeDvrArtifacts(cGrp.vEntries);
		purgeDvrArtifacts(cGrp.aEntries);
		purgeDvrArtifacts(cGrp.dEntries);
		purgeDvrArtifacts(cGrp.mEntries);
		
		manifestWriter.purgeIndividualManifests(cGrp);
	}

	
	/**
	 * Null or empty lists are skipped. The result of each delete is not checked, so a file that
	 * cannot be removed is left without notice.
	 */
	protected void purgeDvrArtifacts(List<DvrManifestEntry> entries) {
		if ((entries == null) || (entries.isEmpty())) {
			return;
		}

		String path;
		for (DvrManifestEntry rec : entries) {
			DvrChunkArtifact art = rec.getDvrArtifact();
			path = art.getPath();
			fileSystem.delete(path);
		}
	}
	
	
	/**
	 * Lists every content type, including type 0 for metadata, by querying the manifest from time
	 * 0.
	 */
	private void logDvrContents() {
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrStreamStoreBase.class);
		logger.info("Video:");
		for (DvrManifestEntry de : manifest.getDvrEntriesAtTime(AMFPacket.FLV_TAGTYPE_VIDEO, 0L)) {
			logger.info(de.toString());
		}
		logger.info("Audio:");
		for (DvrManifestEntry de : manifest.getDvrEntriesAtTime(AMFPacket.FLV_TAGTYPE_AUDIO, 0L)) {
			logger.info(de.toString());
		}
		logger.info("Data:");
		for (DvrManifestEntry de : manifest.getDvrEntriesAtTime(AMFPacket.FLV_TAGTYPE_SCRIPTDATA, 0L)) {
			logger.info(de.toString());
		}
		logger.info("Meta:");
		for (DvrManifestEntry de : manifest.getDvrEntriesAtTime(0, 0L)) {
			logger.info(de.toString());
		}
		
	}

	
	/**
	 * The stream's storage profile is the application context, a separator and the stream name.
	 * Pre and post notifications surround the setup.
	 */
	protected void initializeStorageSystem() {
		if(!storageSystemInitialized) {
			dvrStore.preNotifyStorageInitialized(this);
			
			IApplicationInstance appInstance = dvrStore.getAppInstance();
			String streamProfile = appInstance.getContextStr() + IDvrFileSystem.separator + streamName;
			fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, this, dvrStore.getDvrBasePath(), streamProfile);
			manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, fileSystem, this);
		
			// Only note that a store exists here; init() manages the previous store
			if ( fileSystem.doesFileSystemExist() ) {
				needToHandlePreviousStorage = true;
			}
			// A failed creation is only logged, and storage is still marked as initialized
			// afterwards.
			if(!fileSystem.doesFileSystemExist()) {	// Create the file system if it doesn't exist yet
				if ( !fileSystem.createFileSystem() ) {
					String errMsg = String.format("%s.initializeStorageSystem: Unable to create file system %s", CLASSNAME, fileSystem);
					WMSLoggerFactory.getLogger(CLASS).error(errMsg);
				}
			}
			dvrStore.postNotifyStorageInitialized(this);
			storageSystemInitialized = true;
		}
	}


	public IDvrPersistentStorageHandler getPersistentStorageHandler() {
		return persistentStorageHandler;
	}
	
	public void setPersistentStorageHandler(IDvrPersistentStorageHandler persistentStorageHandler) {
		this.persistentStorageHandler  = persistentStorageHandler;
	}


	public String getStreamName() {
		return streamName;
	}


	@Override
	public int getDvrStorageWindowSeconds() {
		return dvrWindowSizeSeconds;
	}

	/**
	 * Before init the value is only stored, and initProperties replaces it. After init it is also
	 * forwarded to the time controller.
	 */
	@Override
	public void setDvrStorageWindowSeconds(int dvrWindowSizeSeconds) {
		this.dvrWindowSizeSeconds = dvrWindowSizeSeconds;
		if(timeController != null) {
			timeController.setDvrStorageWindowSeconds(dvrWindowSizeSeconds);
		}
	}


	@Override
	public int getPurgeFrequencySeconds() {
		return purgeFrequencySeconds;
	}

	/**
	 * As with the window size, initProperties replaces a value set before init, and after init the
	 * new value is forwarded to the time controller.
	 */
	@Override
	public void setPurgeFrequencySeconds(int newPurgeFrequencySeconds) {
		this.purgeFrequencySeconds = newPurgeFrequencySeconds;
		if(this.timeController != null) {
			this.timeController.setPurgeFrequencySeconds(newPurgeFrequencySeconds);
		}
	}


	@Override
	public IDvrTimeController getTimeController() {
		return timeController;
	}

	@Override
	public IDvrChunker getChunker() {
		return chunker;
	}


	@Override
	public IDvrFileSystem getFileSystem() {
		return fileSystem;
	}


	/**
	 * The total comes from the manifest's entries, not from the file system.
	 */
	@Override
	public long getTotalChunksSize() {
		return manifest.getTotalChunksSize();
	}


	public IDvrManifestPersister getManifestWriter() {
		return manifestWriter;
	}
	
	
	@Override
	public WMSProperties getProperties() {
		return this.properties;
	}


	@Override
	public String toString() {
		return String.format("[%s store=%s props=%s]", CLASSNAME, streamName, properties);
	}

	

}
