/*
 * Orders user profiles by name, ignoring case by comparing upper-cased names. Null profiles, or
 * profiles without a name, sort after all named ones and tie with each other. For example, "bob"
 * and "Alice" compare as "BOB" and "ALICE", which puts Alice first.
 */
package org.zalnerex.fbnotificationsFree;

import java.util.Comparator;

import org.zalnerex.fbnotificationsFree.notification.UserProfile;

public final class MutualFriendComparator implements Comparator {
    final ViewPost post;

    public MutualFriendComparator(ViewPost post) {
        this.post = post;
    }
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        UserProfile profile = (UserProfile) first;
        UserProfile otherProfile = (UserProfile) second;
        if (profile == null || profile.getName() == null) {
            return (otherProfile == null || otherProfile.getName() == null) ? 0 : 1;
        }
        return (otherProfile == null || otherProfile.getName() == null) ? -1 : profile.getName().toUpperCase().compareTo(otherProfile.getName().toUpperCase());
    }
}
