package app.worker;

import component.ActiveComponent;

import java.util.concurrent.Executors;

public final class WorkerPool extends ActiveComponent {

    public static volatile WorkerPool instance;
    public final Object lock;
    /**
     * Mode 1 creates a plain lock object; any other mode builds a nested mode 1 WorkerPool and
     * uses it as the lock.
     */
    public WorkerPool(int mode){
        super(25);
        // 模式1创建锁对象与线程池，其他模式以模式1的实例作为锁
        switch (mode) {
            case 1:
                lock = new Object();
                Executors.newFixedThreadPool(4,new WorkerThreadFactory());
                break;
            default:
                lock = new WorkerPool(1);
                break;
        }
    }
    //获取实例的方法
    public static WorkerPool getInstance() {
        // This double-checked locking depends on instance being volatile.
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
}
