package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The storage of one stream store. Paths are relative to its root and use separator.
 */
public interface IDvrFileSystem
{
	/**
	 * Used for every path, whatever the host platform's separator is.
	 */
	public static final String separator = "/";

	/**
	 * basePath and profile together name the root.
	 */
	public void init(IApplicationInstance appInstance, DvrStreamStoreBase streamStore, String basePath, String profile);

	public boolean doesFileSystemExist();

	/**
	 * Returns true when the root exists afterwards, whether or not this call created it.
	 */
	public boolean createFileSystem();

	/**
	 * Deletes the root and everything in it.
	 */
	public boolean deleteFileSystem();

	/**
	 * Renames the root to its name plus suffix; false if that name is taken or the rename fails.
	 */
	public boolean backupFileSystem(String suffix);

	public boolean exists(String path);

	/**
	 * Returns true when the container exists afterwards.
	 */
	public boolean createContainer(String path);

	/**
	 * The names of the containers directly under the root, sorted.
	 */
	public List<String> listContainers();

	/**
	 * Deletes a file, or a container if it is empty.
	 */
	public boolean delete(String path);

	/**
	 * Size in bytes; 0 for a null path or a missing file.
	 */
	public long getSize(String path);

	public InputStream getInputStream(String path) throws Exception;

	public OutputStream getOutputStream(String path) throws Exception;
}
