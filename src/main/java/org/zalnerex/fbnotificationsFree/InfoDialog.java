/*
 * Builds and shows a cancelable dialog from the info layout, with a title line and an HTML body
 * whose links can be tapped. When asked, it also shows a checkbox that reads and writes the p_news
 * preference through NewsCheckListener.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

public final class InfoDialog {
	
	/**
	 * Shows an info dialog with HTML text; when showNewsBox is set, adds a checkbox bound to the
	 * p_news preference.
	 */
	public static void show(final Context context, final String title,
			String desc, final DialogInterface.OnCancelListener onCancel,
			final boolean showNewsBox) {
		final Dialog dialog = new Dialog(context);
		// The left-icon feature must be requested before setContentView; the icon itself is set
		// only after show.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(R.layout.info);
		dialog.setTitle(R.string.app_name);
		dialog.setCancelable(true);
		((TextView) dialog.findViewById(R.id.InfoTitle)).setText(title);
		final TextView tv = ((TextView) dialog.findViewById(R.id.InfoDesc));
		// A fixed support address, when it follows a space, is wrapped in a mailto link before the
		// text is parsed as HTML.
		if (desc.contains(" support@mail.example")) {
			desc = desc.replace(" support@mail.example",
					" <a href=\"mailto:support@mail.example\">support@mail.example</a>");
		}
		tv.setText(Html.fromHtml(desc));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		dialog.setOnCancelListener(onCancel);
		final CheckBox newsBox = (CheckBox) dialog.findViewById(R.id.InfoNextTime);
		if (showNewsBox) {
			newsBox.setVisibility(View.VISIBLE);
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
					context);
			// An unset p_news reads as checked.
			newsBox.setChecked(sp.getBoolean("p_news", true));
			// The listener is attached after setChecked, so showing the current value does not
			// fire it.
			newsBox.setOnCheckedChangeListener(new NewsCheckListener(context, sp, newsBox));
		} else {
			newsBox.setVisibility(View.GONE);
		}
	}
}
