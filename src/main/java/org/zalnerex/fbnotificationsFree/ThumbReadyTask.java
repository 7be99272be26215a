/*
 * Runs on the UI thread after a link thumbnail loads; redraws feed rows, then turns off
 * auto-notify.
 */
package org.zalnerex.fbnotificationsFree;

final class ThumbReadyTask implements Runnable
{
	final IconLoaderThread loader;
	
	ThumbReadyTask(IconLoaderThread loader) {
		this.loader = loader;
	}
	
	public final void run()
	{
		loader.feed.adapter.notifyDataSetChanged();
		loader.feed.adapter.setNotifyOnChange(false);
	}
}
