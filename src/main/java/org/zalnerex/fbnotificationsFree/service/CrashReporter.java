/*
 * Installs itself once as the process-wide default uncaught-exception handler and keeps the
 * handler that was set before it. When a thread dies, it builds a text report from the package
 * version, database item counts, device Build fields, the stack trace and the file logger's
 * contents. The report is Base64-encoded into a text file in the external storage root. That file
 * is zipped into a sibling .zip and, if zipping succeeds, deleted. The same thread and throwable
 * are then passed on to the earlier handler.
 */
package org.zalnerex.fbnotificationsFree.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.Base64Codec;
import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 *  <pre>CrashReporter - Writes a crash report to external storage
 *                       and zips it, with these sections:
 *  
 *              Info (time, version, item counts),
 *              Host (device build information),
 *              Trace (stack trace), Log (log contents)
 *  
 *  Afterwards the previous default handler is called.
 *  </pre>
 */
public final class CrashReporter implements UncaughtExceptionHandler {
	/**
	 * Set by the first install call; later calls keep this instance and ignore their context.
	 */
	private static CrashReporter instance = null;
	
	private UncaughtExceptionHandler defaultHandler = null;
	private Context context = null;

	private CrashReporter(Context context) {
		this.context = context;
		// Must be read before the next line replaces the default, otherwise this would point at
		// itself and the chain call at the end would recurse forever.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public final static void install(Context context) {
		if(instance == null) {
			instance = new CrashReporter(context);
		}
	}
	
	@Override
	public final void uncaughtException(Thread t, Throwable e) {
		/*-- 0) Gather info --*/
		// Grab version
		String version = null;
		// If the package lookup fails, version stays null and the report shows "vnull".
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// These stay zero when no database instance can be obtained, so the report still gets
		// written.
		int notificationCount = 0;
		int inboxCount = 0;
		int friendCount = 0;
		int eventCount = 0;
		
		NotificationDatabase db = NotificationDatabase.getInstance(context);
		if(db != null) {
			notificationCount = db.getNotificationCount(false);
			inboxCount = db.getInboxCount(false);
			friendCount = db.getFriendCount(false);
			eventCount = db.getEventCount(false);
		}
		
		StringBuffer reportBuffer = new StringBuffer();
		reportBuffer.append("=====\n" +
				"Info:\n" +
				"=====\n");
		reportBuffer.append("  When:        " + new Date().toString() + "\n");
		reportBuffer.append("  Version:     v" + version + " (" + FbService.clientFlavor + ")\n");
		reportBuffer.append("  Count:       n:" + notificationCount + ", i:" + inboxCount + ", f:" + friendCount + ", e:" + eventCount + "\n");
		
		reportBuffer.append("\n" +
				"=====\n" +
				"Host:\n" +
				"=====\n");
		reportBuffer.append("  Phone:       " + android.os.Build.MODEL + "\n");
		reportBuffer.append("  Release:     " + android.os.Build.VERSION.RELEASE + "\n");
		reportBuffer.append("  Board:       " + android.os.Build.BOARD + "\n");
		reportBuffer.append("  Brand:       " + android.os.Build.BRAND + "\n");
		reportBuffer.append("  Device:      " + android.os.Build.DEVICE + "\n");
		reportBuffer.append("  Display:     " + android.os.Build.DISPLAY + "\n");
		reportBuffer.append("  Fingerprint: " + android.os.Build.FINGERPRINT + "\n");
		reportBuffer.append("  Host:        " + android.os.Build.HOST + "\n");
		reportBuffer.append("  ID:          " + android.os.Build.ID + "\n");
		reportBuffer.append("  Model:       " + android.os.Build.MODEL + "\n");
		reportBuffer.append("  Product:     " + android.os.Build.PRODUCT + "\n");
		reportBuffer.append("  Tags:        " + android.os.Build.TAGS + "\n");
		reportBuffer.append("  Time:        " + android.os.Build.TIME + "\n");
		reportBuffer.append("  Type:        " + android.os.Build.TYPE + "\n");
		reportBuffer.append("  User:        " + android.os.Build.USER + "\n");

		// printStackTrace writes into a PrintWriter wrapping a StringWriter, so the trace and its
		// "Caused by" chain end up as one string.
		StringWriter stringResult = new StringWriter();
		PrintWriter stackWriter = new PrintWriter(stringResult);
		e.printStackTrace(stackWriter);
		String reportString = stringResult.toString();
		
		reportBuffer.append("\n" +
				"======\n" +
				"Trace:\n" +
				"======\n");
		reportBuffer.append( reportString + "\n" );
		
		// The whole log text is appended last, so it can make up most of the report.
		String reportLog = FileLogger.getInstance().getLog();
		
		reportBuffer.append("" +
				"\n" +
				"====\n" +
				"Log:\n" +
				"====\n");
		reportBuffer.append(reportLog);
		
		/*-- 1) Write to File --*/
		try {
			// If there is no storage root, or it doesn't exist, no file is written, but the
			// earlier handler is still called.
			File path = Environment.getExternalStorageDirectory();
			if(path != null && path.exists()) {
				// The fixed name means each crash overwrites the previous report.
				File filePlain = new File(path, "fbnotsfree-crashreport.txt");
				FileOutputStream oStream = new FileOutputStream(filePlain);
				// The file holds the Base64 text of the report, with both conversions to bytes
				// using the platform default charset.
				oStream.write( Base64Codec.encode(reportBuffer.toString().getBytes()).getBytes() );
				oStream.flush();
				oStream.close();
				
				File fileZipped = new File(path, "fbnotsfree-crashreport.zip");
				FileOutputStream oStreamZipped = new FileOutputStream(fileZipped);
				ZipOutputStream oZipStream = new ZipOutputStream(new BufferedOutputStream(oStreamZipped));
				
				int bytesRead = 0;
				// The copy runs in 1024-byte chunks until read returns -1.
				byte[] oData = new byte[1024];
				FileInputStream iStream = new FileInputStream(filePlain);
				BufferedInputStream iBufferedStream = new BufferedInputStream(iStream, 1024);
				
				// The zip entry keeps the plain file's name.
				ZipEntry oZipEntry = new ZipEntry("fbnotsfree-crashreport.txt");
				
				// ZIP it up
				oZipStream.putNextEntry(oZipEntry);
				while( (bytesRead = iBufferedStream.read(oData, 0, 1024)) != -1) {
				    oZipStream.write(oData, 0, bytesRead);
				}
				// Cleanup
				iBufferedStream.close();
				// Closing the zip stream finishes the entry and flushes the buffered file stream.
				oZipStream.close();
				// Runs only if every step above succeeded; an IOException leaves the plain file in
				// place.
				filePlain.delete(); // remove non-zipped file
			}
		} catch (FileNotFoundException e2) {
			// Write failures are only printed, so control always reaches the chain call.
			e2.printStackTrace();

		} catch (IOException e3) {
			e3.printStackTrace();
		}
		
		/*-- 2) Chain-call previous handler --*/
		this.defaultHandler.uncaughtException(t, e);
	
		
		
	}
}
