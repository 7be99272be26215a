package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Moves the wizard on to the step after this one, passing finishAtEnd through, then closes the dialog.
 */
final class WizardNextStepListener implements DialogInterface.OnClickListener {

	final Main activity;
	private final int step;
	private final boolean finishAtEnd;

	WizardNextStepListener(final Main activity, final int step, final boolean finishAtEnd) {
		this.activity = activity;
		this.step = step;
		this.finishAtEnd = finishAtEnd;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		// The next step is shown before this dialog is dismissed; a dismiss failure is only logged
		// and doesn't undo the step. No upper bound on step is checked here.
		activity.showWizardStep(step + 1, finishAtEnd);
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(Main.logTag, e);
			FileLogger.getInstance().log(Main.logTag, "Error dismissing dialog...", true);
		}
	}
}
