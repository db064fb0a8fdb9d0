package org.brivovo.android.photobar.gallery;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.brivovo.android.photobar.Const;

/**
 * The saved labels: the .jpg files that ViewLabelActivity writes into the "Photo Bar" folder on
 * external storage.
 */
public class ImageDataHandler
{
	private static ImageDataHandler instance;

	private ImageDataHandler()
	{
	}

	/**
	 * The one handler. The folder is found through Environment, so the context is not kept.
	 */
	public static synchronized ImageDataHandler getInstance(Context context)
	{
		// synchronized, so concurrent first calls still create a single instance.
		if (instance == null)
			instance = new ImageDataHandler();
		return instance;
	}

	/**
	 * Paths of the saved labels, newest first, or null when there are none (also when the folder
	 * does not exist yet).
	 */
	public String[] getImages()
	{
		File dir = new File(Environment.getExternalStorageDirectory(),
				Const.APP_SD_DIR);
		// listFiles returns null when the folder is missing or cannot be read. Both cases give
		// null below, as with no labels.
		File[] files = dir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				// Only names ending in lowercase .jpg are kept. Folders are left out.
				return f.isFile() && f.getName().endsWith(".jpg");
			}
		});
		if (files == null || files.length == 0)
			return null;

		Arrays.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				// b before a gives newest first. Long.compare avoids the int overflow of
				// subtracting times. The sort is stable, so equal times keep listFiles' order.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++)
			paths[i] = files[i].getAbsolutePath();
		return paths;
	}

	/**
	 * Removes the saved label at this path.
	 */
	public void deleteImage(String path)
	{
		// A file that cannot be deleted stays and is listed again by the next getImages.
		new File(path).delete();
	}
}
