/*
 * WebChromeClient for Authorization's web view that writes each JavaScript console message to
 * FileLogger under Authorization's tag, along with its line number and source ID.
 */
package org.zalnerex.fbnotificationsFree;

import android.webkit.WebChromeClient;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class AuthConsoleClient extends WebChromeClient {

	final Authorization authorization;

	AuthConsoleClient(final Authorization authorization) {
		this.authorization = authorization;
	}

	@Override
	public final void onConsoleMessage(final String message, final int lineNumber,
			final String sourceID) {
		FileLogger.getInstance().log(Authorization.logTag,
				"onConsoleMessage: (" + lineNumber + ") [" + sourceID + "] " + message, true);
	}
}
