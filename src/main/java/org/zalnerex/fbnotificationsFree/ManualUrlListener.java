/*
 * Button handler for the dialog where the user pastes the URL the browser ended on; the trimmed,
 * non-empty text goes to Authorization under the extra wholeUrl.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class ManualUrlListener implements DialogInterface.OnClickListener {
	final Main activity;
	private final EditText urlField;
	
	ManualUrlListener(Main activity, EditText urlField) {
		this.activity = activity;
		this.urlField = urlField;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String urlString = this.urlField.getText().toString().trim();
		// Because of trim(), a field holding only spaces counts as empty, and the click does
		// nothing.
		if(!(urlString == null || urlString.equals(""))) {
			// Each access_token value is hidden in the log, e.g. ?access_token=abc&x=1 is logged
			// as ?access_token=...&x=1.
			FileLogger.getInstance().log(Main.logTag, urlString.replaceAll("access_token=[^&]*", "access_token=..."));
			
			Intent i = new Intent(this.activity, Authorization.class);
			i.putExtra("wholeUrl", urlString);
			this.activity.startActivityForResult(i, 12345);
		}
	}
}
