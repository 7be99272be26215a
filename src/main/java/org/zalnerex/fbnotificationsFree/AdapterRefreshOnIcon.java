/*
 * Runs on the UI thread after IconLoader caches an app icon; it redraws the adapter it was given,
 * then turns that adapter's change notification off.
 */
package org.zalnerex.fbnotificationsFree;

    final class AdapterRefreshOnIcon implements Runnable {
        final IconLoader loader;
        private final NotificationAdapter adapter;
        
        AdapterRefreshOnIcon(IconLoader loader, NotificationAdapter adapter) {
            this.loader = loader;
            this.adapter = adapter;
        }

        @Override
        public final void run() {
            adapter.notifyDataSetChanged();
            adapter.setNotifyOnChange(false);
        }
    }
