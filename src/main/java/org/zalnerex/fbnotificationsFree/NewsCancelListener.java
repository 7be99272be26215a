/*
 * The "No" answer to the disable-news question: re-checking the box fires NewsCheckListener again
 * with true, which writes p_news back to true.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class NewsCancelListener implements DialogInterface.OnClickListener {

	final NewsCheckListener newsListener;
	private final CheckBox checkBox;

	NewsCancelListener(final NewsCheckListener newsListener, final CheckBox checkBox) {
		this.newsListener = newsListener;
		this.checkBox = checkBox;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		checkBox.setChecked(true);
	}
}
