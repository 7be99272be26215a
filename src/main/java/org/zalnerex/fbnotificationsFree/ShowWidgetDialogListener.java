/*
 * Button handler that shows the widget hint dialog with clickable HTML links; its OK button hands
 * on to WizardClickListener, which either offers the tutorial or starts the service.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

final class ShowWidgetDialogListener implements DialogInterface.OnClickListener {
	final Main activity;
	
	ShowWidgetDialogListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The resource text is parsed as HTML, so links written in it become link spans in the
		// message.
		AlertDialog hintDialog = new AlertDialog.Builder(this.activity)
			.setTitle(R.string.widget)
			.setMessage(Html.fromHtml(this.activity.getText(R.string.widget2).toString()))
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new WizardClickListener(this))
			.setIcon(R.drawable.icon)
			.show();
		// The message view is looked up after show(), once it exists; without LinkMovementMethod
		// the links would render but not respond to taps.
		TextView textView = (TextView) hintDialog.findViewById(android.R.id.message);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
