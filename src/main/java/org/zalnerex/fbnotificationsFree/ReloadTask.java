/*
 * When run, calls loadFaq on the list held by the given FaqLoadThread.
 */
package org.zalnerex.fbnotificationsFree;

final class ReloadTask implements Runnable {
    final FaqLoadThread loadThread;

    ReloadTask(FaqLoadThread faqLoadThread) {
        this.loadThread = faqLoadThread;
    }
    @Override // java.lang.Runnable
    public final void run() {
        this.loadThread.list.loadFaq();
    }
}
