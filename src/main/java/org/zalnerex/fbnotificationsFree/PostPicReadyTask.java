/*
 * Runs on the UI thread after a sender picture loads; redraws feed rows, then turns off
 * auto-notify.
 */
package org.zalnerex.fbnotificationsFree;

final class PostPicReadyTask implements Runnable
{
	final IconLoaderThread loader;
	
	PostPicReadyTask(IconLoaderThread loader) {
		this.loader = loader;
	}
	
	public final void run()
	{
		loader.feed.adapter.notifyDataSetChanged();
		loader.feed.adapter.setNotifyOnChange(false);
	}
}
