/*
 * Persists the news checkbox in p_news. When the box is unchecked it asks for confirmation, with
 * NewsSmartassListener handling yes and NewsCancelListener handling no.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class NewsCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final Context context;
	private final SharedPreferences preferences;
	private final CheckBox checkBox;

	NewsCheckListener(final Context context, final SharedPreferences preferences,
			final CheckBox checkBox) {
		this.context = context;
		this.preferences = preferences;
		this.checkBox = checkBox;
	}

	@Override
	public final void onCheckedChanged(final CompoundButton buttonView,
			final boolean isChecked) {
		// Only unchecking prompts; checking the box just saves.
		if (!isChecked) {
			new AlertDialog.Builder(context)
					.setTitle(R.string.pref_news)
					.setMessage(R.string.pref_news_really)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes, new NewsSmartassListener(this, context))
					.setNegativeButton(android.R.string.no, new NewsCancelListener(this, checkBox))
					.setIcon(R.drawable.icon)
					.show();
		}
		// The value is written at once, before any answer, so p_news is false while the dialog is
		// open; only the no path restores it.
		FileLogger.getInstance().log("FbnFreeInfo", "News dialog enabled: " + isChecked);
		final SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean("p_news", isChecked);
		// commit writes synchronously on the calling UI thread.
		edit.commit();
	}
}
