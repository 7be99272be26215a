/*
 * Orders UserProfile objects by upper-cased name, so case is ignored; a null profile or a null
 * name sorts after every named one, and two unnamed entries compare equal.
 */
package org.zalnerex.fbnotificationsFree;

import java.util.Comparator;

import org.zalnerex.fbnotificationsFree.notification.UserProfile;

public final class FriendComparator implements Comparator {
	
	final FriendsList friendsList;
	
	public FriendComparator(final FriendsList friendsList) {
		this.friendsList = friendsList;
	}

	@Override
	public final int compare(final Object obj1, final Object obj2) {
		final UserProfile p1 = (UserProfile) obj1;
		final UserProfile p2 = (UserProfile) obj2;
		if (p1 == null || p1.getName() == null) {
			return (p2 == null || p2.getName() == null) ? 0 : 1;
		} else if (p2 == null || p2.getName() == null) {
			return -1;
		} else {
			// Example: "bob" against "Alice" compares "BOB" with "ALICE", which is positive, so
			// Alice sorts first.
			return p1.getName().toUpperCase().compareTo(p2.getName().toUpperCase());
		}
	}
}
