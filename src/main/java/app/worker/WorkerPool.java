/*
 * Executor for androidx arch components. getInstance lazily builds a mode 0 instance. That
 * constructor creates a mode 1 instance and stores it in lock, and every call is forwarded to it.
 * The mode 1 instance owns a four-thread disk pool made by WorkerThreadFactory and a main-looper
 * handler. isMainThread compares the current thread with the main looper's thread.
 */
package app.worker;

import android.os.Handler;
import android.os.Looper;

import androidx.arch.core.executor.TaskExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkerPool extends TaskExecutor {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile WorkerPool instance;
    public final Object lock;
    /** Mode 1: the four disk-IO threads and the main-thread handler; null in the other mode. */
    public ExecutorService diskIO;
    public Handler mainHandler;
    public WorkerPool(int mode){
        // 模式1创建锁对象与线程池，其他模式以模式1的实例作为锁
        switch (mode) {
            case 1:
                lock = new Object();
                diskIO = Executors.newFixedThreadPool(4,new WorkerThreadFactory());
                mainHandler = new Handler(Looper.getMainLooper());
                break;
            default:
                // In mode 0, diskIO and mainHandler stay null, so both execute methods must go
                // through lock.
                lock = new WorkerPool(1);
                break;
        }
    }
    //获取实例的方法
    public static WorkerPool getInstance() {
        if (instance == null) {
            //对实例进行加锁，然后进行初始化，保证线程安全
            synchronized (WorkerPool.class) {
                if (instance == null) {
                    instance = new WorkerPool(0);
                }
            }
        }
        return instance;
    }

    /** Mode 1 runs the task on its pool; the other mode hands it to the mode 1 instance in lock. */
    @Override
    public void executeOnDiskIO(Runnable runnable) {
        // Delegation is picked by the type of lock: a WorkerPool means a mode 0 instance, and a
        // plain Object means mode 1.
        if (lock instanceof WorkerPool) {
            ((WorkerPool) lock).executeOnDiskIO(runnable);
        } else {
            diskIO.execute(runnable);
        }
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        if (lock instanceof WorkerPool) {
            ((WorkerPool) lock).postToMainThread(runnable);
        } else {
            mainHandler.post(runnable);
        }
    }

    @Override
    public boolean isMainThread() {
        // This is true only on the thread that runs the main looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
