package org.zalnerex.fbnotificationsFree.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 *  <pre>FileLogger - The app's log: a bounded buffer of timestamped
 *                   lines, each also sent to the system log. The
 *                   crash report and the problem report carry it.</pre>
 */
public class FileLogger {

	/**
	 * Only the newest 500 lines are kept; adding the 501st drops the oldest.
	 */
	private static final int MAX_LINES = 500;
	private static final FileLogger instance = new FileLogger();

	private final LinkedList<String> lines = new LinkedList<String>();
	/**
	 * SimpleDateFormat isn't thread-safe; it is used only inside the synchronized add.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	public static FileLogger getInstance() {
		return instance;
	}

	public void log(String tag, String msg) {
		// String.valueOf passes "null" for a null message, and the buffered line shows "null" too
		// through concatenation.
		Log.d(tag, String.valueOf(msg));
		add(tag + ": " + msg);
	}

	/**
	 * The flag is ignored; this is the same as the two-argument log.
	 */
	public void log(String tag, String msg, boolean flag) {
		log(tag, msg);
	}

	public void logException(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e), e);
		add(tag + ": " + Log.getStackTraceString(e));
	}

	private synchronized void add(String line) {
		lines.add(format.format(new Date()) + " " + line);
		if (lines.size() > MAX_LINES) {
			lines.removeFirst();
		}
	}

	public synchronized String getLog() {
		StringBuilder log = new StringBuilder();
		for (String line : lines) {
			log.append(line).append('\n');
		}
		return log.toString();
	}

	/** Writes the log to a file in dir; null when it can't be written */
	public File exportLog(Context ctx, File dir) {
		// The name is the package name plus ".log.txt", so each export overwrites the previous one
		// in that directory.
		File file = new File(dir, ctx.getPackageName() + ".log.txt");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(getLog().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return file;
		} catch (IOException e) {
			Log.e("FileLogger", "Can't export the log", e);
			return null;
		}
	}
}
