package androidx.activity;

import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

/**
 * Reports an activity fully drawn once (androidx.activity's FullyDrawnReporter, from activity
 * 1.7): the report runs on the executor.
 */
public final class FullyDrawnReporter {
    public final Executor executor;
    public final Function0<?> reportFullyDrawn;
    private boolean reported;

    public FullyDrawnReporter(Executor executor, Function0<?> reportFullyDrawn) {
        this.executor = executor;
        this.reportFullyDrawn = reportFullyDrawn;
    }

    /** The first call runs the report; later calls do nothing. */
    public void fullyDrawnReported() {
        // The flag is checked and set under one lock, so two threads calling at once still
        // schedule a single report.
        synchronized (this) {
            if (reported) {
                return;
            }
            reported = true;
        }
        // execute is called outside the lock, so the executor never runs while this monitor is
        // held.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                reportFullyDrawn.invoke();
            }
        });
    }
}
