package org.zalnerex.fbnotificationsFree.database;

/**
 * Plain holder of a key, value and enabled flag; all start as null, null and false.
 */
public final class FeedEntry {

	private String key = null;
	private String value = null;
	private boolean enabled = false;

	public final String getKey() {
		return key;
	}
	public final void setKey(String key) {
		this.key = key;
	}
	public final String getValue() {
		return value;
	}
	public final void setValue(String value) {
		this.value = value;
	}
	public final boolean isEnabled() {
		return enabled;
	}
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
