/*
 * Handler that turns messages with what 0 into an info dialog, reading the title and text from the
 * message's data bundle.
 */
package org.zalnerex.fbnotificationsFree;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {
	final Main activity;
	
	MessageHandler(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(Message message) {
		// No dialog is shown while the activity is finishing.
		if(message.what == 0 && this.activity != null && !this.activity.isFinishing()) {
			String title = message.getData().getString("title");
			String text = message.getData().getString("text");
			InfoDialog.show(this.activity, title, text, null, true);
		}
	}
}
