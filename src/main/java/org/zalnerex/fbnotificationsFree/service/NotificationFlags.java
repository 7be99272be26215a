/*
 * Shared between FbService and FbRefreshThread, which sets interrupted when new items stop a pass
 * and sets both flags after a full pass.
 */
package org.zalnerex.fbnotificationsFree.service;

final class NotificationFlags {
	final FbService service;
	
	public boolean finished;
	public boolean interrupted;

	private NotificationFlags(FbService service) {
		this.service = service;
		
		finished = false;
		interrupted = false;
	}

	// Package-visible constructor used by FbService
	NotificationFlags(FbService service, byte unused) {
		this(service);
	}

}
