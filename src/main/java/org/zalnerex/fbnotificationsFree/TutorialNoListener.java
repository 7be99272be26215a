/*
 * Declining the tutorial starts the service through Main's startFbService and closes Main, as
 * WizardClickListener does when the wizard has already run.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

final class TutorialNoListener implements DialogInterface.OnClickListener {
	final WizardClickListener wizard;
	
	TutorialNoListener(WizardClickListener wizard) {
		this.wizard = wizard;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.wizard.widgetDialog.activity.startFbService();
		this.wizard.widgetDialog.activity.finish();
	}
}
