/*
 * Inbox-thread notification that adds a thread id and a message snippet to the shared fields. The
 * handler builds one per thread element and takes its sender from snippet_author.
 */
package org.zalnerex.fbnotificationsFree.notifications;

public final class InboxMessageNotification extends BaseNotification {

	/**
	 * These start as null, not empty like the base fields, and setThreadId keeps null as given, so
	 * toString can print null for them.
	 */
	private String threadId = null;
	private String snippet = null;

	public final String getThreadId() {
		return threadId;
	}

	public final void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public final String getSnippet() {
		return snippet;
	}

	public final void setSnippet(String snippet) {
		if (snippet == null) {
			this.snippet = "";
		} else {
			this.snippet = new String(snippet);
		}
	}

	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("InboxMessageNotification:\n");
		sb.append("  -- " + threadId + "/" + senderName + "\n");
		sb.append("  -- " + createdTimestamp + "/" + createdTime + ")\n");
		sb.append("  -- " + title + ": " + snippet + "\n");
		sb.append("  -- " + link + "\n");
		sb.append("  -- " + read + "/" + handled + "\n");
		return sb.toString();
	}
}
