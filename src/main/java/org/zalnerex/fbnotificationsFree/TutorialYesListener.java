/*
 * Accepting the tutorial opens wizard step 1 in Main, reached through the WizardClickListener and
 * widget dialog chain.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

final class TutorialYesListener implements DialogInterface.OnClickListener {
	final WizardClickListener wizard;
	
	TutorialYesListener(WizardClickListener wizard) {
		this.wizard = wizard;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.wizard.widgetDialog.activity.showWizardStep(1, true);
	}
}
