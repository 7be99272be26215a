package org.zalnerex.fbnotificationsFree;

/**
 * Posted back to reload the FAQ list.
 */
final class ReloadTask implements Runnable {
    final FaqLoadThread task;

    ReloadTask(FaqLoadThread faqLoadThread) {
        this.task = faqLoadThread;
    }
    @Override // java.lang.Runnable
    public final void run() {
        this.task.list.loadFaq();
    }
}
