package androidx.activity;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * An activity that reports when it is fully drawn (androidx.activity 1.9's ComponentActivity parts
 * that the served activity 1.1.0 lacks): reportFullyDrawnExecutor is the executor that runs the
 * report, on the main thread.
 */
public class FullyDrawnActivity extends ComponentActivity {
    public final Executor reportFullyDrawnExecutor = new Executor() {
        // The handler is bound to the main looper, so a command always runs on the main thread and
        // never inline in execute.
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };
}
