/*
 * 平台替身（stand-in for the platform）：后台线程池；同一键的任务未结束时不再重复执行。
 */
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log log = LogFactory.getLog(ThreadPools.class);
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kd-bos-pool");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Future<?>> TASKS = new ConcurrentHashMap<>();

    private ThreadPools() {
    }

    /**
     * 在后台线程执行任务；该键的任务尚未结束时忽略本次提交
     */
    public static void executeOnce(String key, Runnable task) {
        TASKS.compute(key, (k, running) -> running != null && !running.isDone() ? running : POOL.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                log.error("task " + k + " failed", e);
                throw e;
            }
        }));
    }

    /**
     * 等待该键的任务结束，返回其抛出的异常（正常结束为 null）
     */
    public static Throwable await(String key, long timeoutSeconds) throws InterruptedException, TimeoutException {
        Future<?> task = TASKS.get(key);
        try {
            if (task != null) {
                task.get(timeoutSeconds, TimeUnit.SECONDS);
            }
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        }
    }
}
