package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChannelsGroup;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Stores the manifest of a stream store as one text file per chunk group (container), named
 * MANIFEST_NAME, holding a line per entry of that group: type, index, start, stop, chunk name and
 * chunk size, tab separated. A group's file is rewritten from the store's manifest when an entry of
 * the group is added or purged; a group left with no entries is deleted with its file.
 */
public class DvrManifestPersister implements IDvrManifestPersister
{
	public static final String MANIFEST_NAME = "manifest.txt";
	/**
	 * Sets the line order inside each file: video, audio, data, then onMetadata (channel 0).
	 */
	private static final int[] TYPES = {AMFPacket.FLV_TAGTYPE_VIDEO, AMFPacket.FLV_TAGTYPE_AUDIO, AMFPacket.FLV_TAGTYPE_SCRIPTDATA, 0};

	private IDvrFileSystem fileSystem;
	private DvrStreamStoreBase streamStore;

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, DvrStreamStoreBase streamStore)
	{
		this.fileSystem = fileSystem;
		this.streamStore = streamStore;
	}

	public void persistManifestEntry(DvrManifestEntry entry)
	{
		// An entry with no artifact belongs to no group, so every file stays unchanged.
		if (entry.getDvrArtifact() != null)
			writeGroupManifest(entry.getDvrArtifact().container);
	}

	public void purgeIndividualManifests(DvrManifestChannelsGroup group)
	{
		// Each container touched by the purge is rewritten once from the reduced manifest, and one
		// left with no entries is removed.
		for (String container : group.getUniqueContainers())
			writeGroupManifest(container);
	}

	/**
	 * synchronized so that concurrent adds and purges never interleave their writes to the same
	 * group file.
	 */
	private synchronized void writeGroupManifest(String container)
	{
		String path = container + IDvrFileSystem.separator + MANIFEST_NAME;
		StringBuilder text = new StringBuilder();
		IDvrManifest manifest = streamStore.getManifest();
		// The whole file is rebuilt from every entry of the group instead of appended to, so one
		// rewrite covers both adds and purges. Example line: 9, 12, 36000, 38000, name, 51234, tab
		// separated.
		for (int type : TYPES)
		{
			for (DvrManifestEntry entry : manifest.getIndexMap(type).values())
			{
				DvrChunkArtifact artifact = entry.getDvrArtifact();
				if (artifact != null && container.equals(artifact.container))
					text.append(type+"\t"+entry.getIndex()+"\t"+entry.getStartTimecode()+"\t"+entry.getStopTimecode()+"\t"+artifact.name+"\t"+artifact.size+"\n");
			}
		}
		try
		{
			// With no entries left, the manifest file is deleted first so that the container is
			// empty and its own delete can succeed.
			if (text.length() == 0)
			{
				fileSystem.delete(path);
				fileSystem.delete(container);
				return;
			}
			OutputStream out = fileSystem.getOutputStream(path);
			try
			{
				// The file is overwritten whole. A failure is only logged here and never thrown to
				// the caller.
				out.write(text.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DvrManifestPersister.class).error("DvrManifestPersister.writeGroupManifest: "+fileSystem+"/"+path+": "+e.toString());
		}
	}

	/**
	 * Reads every group's manifest file; a group without one adds nothing.
	 */
	public synchronized IDvrManifest loadManifest()
	{
		// A null stream store stops addToManifest from writing back the files being read.
		DvrManifestDefault manifest = new DvrManifestDefault(null);
		try
		{
			// listContainers returns names sorted, so groups are read in name order.
			for (String container : fileSystem.listContainers())
			{
				String path = container + IDvrFileSystem.separator + MANIFEST_NAME;
				if (!fileSystem.exists(path))
					continue;
				InputStream in = fileSystem.getInputStream(path);
				try
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null)
					{
						String[] values = line.split("\t");
						// Lines with fewer than six fields are skipped, and fields beyond the
						// sixth are ignored.
						if (values.length < 6)
							continue;
						// Field order matches writeGroupManifest: type, index, start, stop, name,
						// size. The size is parsed as an int, so a value above 2147483647 fails
						// the load.
						DvrChunkArtifact artifact = new DvrChunkArtifact(container, values[4], Integer.parseInt(values[5]));
						manifest.addToManifest(new DvrManifestEntry(artifact, Long.parseLong(values[2]), Long.parseLong(values[3]), Integer.parseInt(values[1]), Integer.parseInt(values[0])));
					}
				}
				finally
				{
					in.close();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DvrManifestPersister.class).error("DvrManifestPersister.loadManifest: "+fileSystem+": "+e.toString());
			// Any read or parse failure throws away the whole manifest, not just the bad line.
			return null;
		}
		return manifest;
	}
}
