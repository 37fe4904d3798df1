/*
 * Maps the relative paths of a stream store onto files under a single root directory, so
 * containers are subdirectories and chunks and manifests are files inside them. init must run
 * before any other method, because each one resolves paths against root.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File system over java.io.File, rooted at basePath/profile (profile is app/instance/stream).
 */
public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private File root;

	public void init(IApplicationInstance appInstance, DvrStreamStoreBase streamStore, String basePath, String profile)
	{
		// root stays null until this runs. Before that, only toString works.
		root = new File(basePath, profile);
	}

	private File getFile(String path)
	{
		return new File(root, path);
	}

	public boolean doesFileSystemExist()
	{
		return root.isDirectory();
	}

	public boolean createFileSystem()
	{
		return root.isDirectory() || root.mkdirs();
	}

	public boolean deleteFileSystem()
	{
		return deleteTree(root);
	}

	private boolean deleteTree(File file)
	{
		// listFiles returns null for a plain file or a missing path, so the recursion ends there.
		File[] children = file.listFiles();
		if (children != null)
		{
			// Children are deleted first because File.delete fails on a directory that is not
			// empty.
			for (File child : children)
				deleteTree(child);
		}
		// A path that was already gone also counts as success.
		return file.delete() || !file.exists();
	}

	public boolean backupFileSystem(String suffix)
	{
		// The backup sits beside the root. For example, root "base/app/inst/stream" with suffix
		// ".bak" becomes "base/app/inst/stream.bak".
		File backup = new File(root.getPath() + suffix);
		if (backup.exists())
			return false;
		return root.renameTo(backup);
	}

	public boolean exists(String path)
	{
		return getFile(path).exists();
	}

	public boolean createContainer(String path)
	{
		File dir = getFile(path);
		// mkdirs also creates any missing parent directories, so a nested container path works
		// before the root exists.
		return dir.isDirectory() || dir.mkdirs();
	}

	public List<String> listContainers()
	{
		List<String> names = new ArrayList<String>();
		// This is null when the root does not exist yet, which gives an empty list.
		File[] children = root.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
					names.add(child.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	public boolean delete(String path)
	{
		// File.delete removes a directory only when it is empty. DvrManifestPersister therefore
		// deletes a group's manifest file before the group's directory.
		return getFile(path).delete();
	}

	public long getSize(String path)
	{
		if (path == null)
			return 0;
		// File.length returns 0 for a missing file.
		return getFile(path).length();
	}

	public InputStream getInputStream(String path) throws Exception
	{
		return new FileInputStream(getFile(path));
	}

	public OutputStream getOutputStream(String path) throws Exception
	{
		// FileOutputStream truncates an existing file, so each write replaces its whole content.
		return new FileOutputStream(getFile(path));
	}

	public String toString()
	{
		return root == null ? "[DvrDefaultFileSystem]" : root.getPath();
	}
}
