package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Moves the wizard on to the step after tabIndex, passing refresh through, then closes the dialog.
 */
final class DialogNextListener implements DialogInterface.OnClickListener {

	final Main activity;
	private final int tabIndex;
	private final boolean refresh;

	DialogNextListener(final Main activityCopy, final int tabIndexCopy, final boolean refreshCopy) {
		activity = activityCopy;
		tabIndex = tabIndexCopy;
		refresh = refreshCopy;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		activity.showWizardStep(tabIndex + 1, refresh);
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(Main.logTag, e);
			FileLogger.getInstance().log(Main.logTag, "Error dismissing dialog...", true);
		}
	}
}
