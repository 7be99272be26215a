/*
 * Caches downloaded images as files, keyed by a name plus an extension taken from the source file
 * name. Files go in the app's internal cache directory or an app folder on external storage,
 * chosen by the p_cache preference (default "sd"). A single instance is created on the first
 * getInstance call, and that call's Context alone sets the directories. Reads, writes and the
 * purge on "none" all lock on cacheDir, so they do not interleave.
 */
package org.zalnerex.fbnotificationsFree.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

public final class ImageCache {
	
	private static ImageCache instance = null;
	private static String TAG = "FbnFreeCache";
	
	private File externalDir = null;
	private File cacheDir = null;

	private boolean sdEnabled = false;
	private boolean internalEnabled = false;

	private ImageCache(Context context) {
		cacheDir = context.getCacheDir();
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		File externalStorageDir = Environment.getExternalStorageDirectory();
		if (externalStorageDir != null) {
			externalDir = new File(externalStorageDir, "/Android/data/org.zalnerex.fbnotificationsFree/cache/");
			if (!externalDir.exists()) {
				externalDir.mkdirs();
			}
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		setCacheLocation(sharedPrefs.getString("p_cache", "sd"));
	}

	/**
	 * A null setting changes nothing. Any other value first disables both locations, so an unknown
	 * value leaves caching off, and "none" also deletes the files directly inside both
	 * directories.
	 */
	public final void setCacheLocation(String setting) {
		if (setting != null) {
			sdEnabled = false;
			internalEnabled = false;
			
			if (setting.equals("sd")) {
				sdEnabled = true;
			}
			else if (setting.equals("internal")) {
				internalEnabled = true;
			}
			else if (setting.equals("none")) {
				synchronized (cacheDir) {
					File[] files = cacheDir.listFiles();
					if (files != null) {
						for (File f : files) {
							f.delete();
						}
					}

					if (externalDir == null || !externalDir.exists()) {
						return;
					}

					files = externalDir.listFiles();
					if (files == null || files.length == 0) {
						return;
					}

					for (File f : files) {
						f.delete();
					}
				}
			}
		}
	}

	public static ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache(context);
		}
		
		return instance;
	}
	
	public final String findCachedFile(String filename) {

		// Lookup checks the internal directory for .jpg, then .gif, then .png before the external
		// one, whichever location is enabled.
		if ((sdEnabled || internalEnabled) && filename != null) {
			synchronized (cacheDir) {
				File f = new File(cacheDir, filename + ".jpg");
				if (!f.exists()) {
					f = new File(cacheDir, filename + ".gif");
				}

				if (!f.exists()) {
					f = new File(cacheDir, filename + ".png");
				}

				if (!f.exists()) {
					if (externalDir == null || !externalDir.exists()) {
						return null;
					}

					f = new File(externalDir, filename + ".jpg");
					if (!f.exists()) {
						f = new File(externalDir, filename + ".gif");
					}

					if (!f.exists()) {
						f = new File(externalDir, filename + ".png");
					}

					if (!f.exists()) {
						return null;
					}
				}

				// cached files expire one day after their last modification
				if (System.currentTimeMillis() - f.lastModified() > DateUtils.DAY_IN_MILLIS) {
					// An expired file is deleted and reported as missing by returning null.
					f.delete();
					return null;
				}

				return f.getAbsolutePath();
			}
		}

		return null;
	}

	public final String saveImage(String filename, String originalFilename,
			byte[] data) {

		if (!sdEnabled && !internalEnabled) {
			return null;
		}

		synchronized (cacheDir) {
			
			// The stored extension follows originalFilename case-insensitively and defaults to
			// .jpg: "pic.PNG" gives .png and "pic.webp" gives .jpg. originalFilename must not be
			// null.
			String suffix = ".jpg";
			String lowerCase = originalFilename.toLowerCase();
			if (lowerCase.endsWith(".gif")) {
				suffix = ".gif";
			} else if (lowerCase.endsWith(".png")) {
				suffix = ".png";
			}
			
			if (internalEnabled) {
				File f = new File(cacheDir, filename + suffix);
				
				try {
					FileOutputStream fos = new FileOutputStream(f);
					try {
						fos.write(data);
						fos.flush();
					} finally {
						fos.close();
					}
				} catch (FileNotFoundException e) {
					FileLogger.getInstance().logException(TAG, e);
					// A failed internal write returns null before any external write is tried.
					return null;
				} catch (IOException e) {
					FileLogger.getInstance().logException(TAG, e);
					return null;
				}
			}
			
			if (sdEnabled && externalDir != null && externalDir.exists()) {
				File f = new File(externalDir, filename + suffix);
				
				try {
					FileOutputStream fos = new FileOutputStream(f);
					try {
						fos.write(data);
						fos.flush();
					} finally {
						fos.close();
					}
				} catch (FileNotFoundException e) {
					// An external write failure is only logged, and the method still returns
					// filename.
					FileLogger.getInstance().logException(TAG, e);
				} catch (IOException e) {
					FileLogger.getInstance().logException(TAG, e);
				}
			}
		}

		// Returns the key passed in, not a path; findCachedFile turns that key into a path.
		return filename;
	}

	public final void deleteCachedFile(String path) {
		// Expects a full path, such as one returned by findCachedFile, and does nothing while
		// caching is off.
		if ((sdEnabled || internalEnabled) && path != null) {
			FileLogger.getInstance().log(TAG, "Removing cached image: " + path, true);

			File f = new File(path);
			if (f.exists()) {
				f.delete();
			}
		}
	}
}
