package androidx.activity;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * An activity that reports when it is fully drawn (androidx.activity 1.9's ComponentActivity parts
 * that the served activity 1.1.0 lacks): f_3 is the executor that runs the report, on the main
 * thread.
 */
public class o_2 extends ComponentActivity {
    public final Executor f_3 = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };
}
