package org.zalnerex.fbnotificationsFree;

import java.util.Comparator;

import org.zalnerex.fbnotificationsFree.notification.UserProfile;

/**
 * Sorts by name ignoring case; null profiles or names compare as greater, so they sort last.
 */
public final class FeedNameComparator implements Comparator {
    final ViewPost post;

    public FeedNameComparator(ViewPost viewPost) {
        this.post = viewPost;
    }
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        UserProfile userProfile = (UserProfile) obj;
        UserProfile userProfile2 = (UserProfile) obj2;
        if (userProfile == null || userProfile.getName() == null) {
            return (userProfile2 == null || userProfile2.getName() == null) ? 0 : 1;
        }
        return (userProfile2 == null || userProfile2.getName() == null) ? -1 : userProfile.getName().toUpperCase().compareTo(userProfile2.getName().toUpperCase());
    }
}
