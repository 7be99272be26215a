/*
 * When the FAQ dialog is cancelled, logs the cancel, shows the errorfaq toast and finishes the
 * FaqList activity.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Listener für einen Dialog-Cancel...
 * 
 */
final class FaqCancelListener implements DialogInterface.OnCancelListener {

	final FaqList faq;

	FaqCancelListener(final FaqList faq) {
		this.faq = faq;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		FileLogger.getInstance().log(FaqList.logTag, "FAQ cancelled...", true);
		Toast.makeText(faq, R.string.errorfaq, Toast.LENGTH_SHORT).show();
		faq.finish();		
	}

}
