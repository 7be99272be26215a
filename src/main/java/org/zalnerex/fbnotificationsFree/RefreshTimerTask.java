package org.zalnerex.fbnotificationsFree;

import java.util.TimerTask;

    final class RefreshTimerTask extends TimerTask {
        final Main activity;
        
        RefreshTimerTask(Main activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Runs on the Timer's thread, not the UI thread.
            activity.onLoadFailed();
        }
    }
