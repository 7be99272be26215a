/*
 * One-shot TimerTask that calls Main.onSyncStarted on the timer's own thread, not the UI thread,
 * then cancels the Timer it was given so no further tasks on that Timer run.
 */
package org.zalnerex.fbnotificationsFree;

import java.util.Timer;
import java.util.TimerTask;

    final class RefreshTimerTask extends TimerTask {
        final Main activity;
        private final Timer timer;
        
        RefreshTimerTask(Main activity, Timer timer) {
            super();
            this.activity = activity;
            this.timer = timer;
        }

        @Override
        public final void run() {
            activity.onSyncStarted();
            timer.cancel();
        }
    }
