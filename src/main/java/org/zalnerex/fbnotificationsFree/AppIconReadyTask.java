/*
 * Runs on the UI thread after an app icon loads; redraws feed rows, then turns off auto-notify.
 */
package org.zalnerex.fbnotificationsFree;

final class AppIconReadyTask implements Runnable
{
	final IconLoaderThread loader;
	
	AppIconReadyTask(IconLoaderThread loader) {
		this.loader = loader;
	}
	
	public final void run()
	{
		loader.feed.adapter.notifyDataSetChanged();
		loader.feed.adapter.setNotifyOnChange(false);
	}
}
