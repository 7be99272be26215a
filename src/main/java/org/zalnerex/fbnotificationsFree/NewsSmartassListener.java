/*
 * The "Yes" answer to the disable-news question: p_news is already false, and this only shows one
 * more cancelable message dialog with no buttons.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

final class NewsSmartassListener implements DialogInterface.OnClickListener {

	final NewsCheckListener newsListener;
	private final Context context;

	NewsSmartassListener(final NewsCheckListener newsListener, final Context context) {
		this.newsListener = newsListener;
		this.context = context;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Nothing here touches the preference or the checkbox.
		new AlertDialog.Builder(context)
				.setTitle(R.string.pref_news)
				.setMessage(R.string.pref_news_smartass)
				.setCancelable(true)
				.setIcon(R.drawable.icon)
				.show();
	}
}
