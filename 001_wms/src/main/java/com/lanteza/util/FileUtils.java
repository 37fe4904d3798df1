package com.lanteza.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// File helpers.
public class FileUtils
{
	/** Copies src over dst. */
	public static void copyFile2(File src, File dst) throws IOException
	{
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes dir and everything under it; true when dir is gone. */
	public static boolean deleteDirectory(File dir)
	{
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// Contents go first, since File.delete removes only empty directories; any failure
				// leaves dir non-empty and the final delete false.
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		return dir.delete();
	}
}
