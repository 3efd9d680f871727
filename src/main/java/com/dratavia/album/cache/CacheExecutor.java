/*
 * Runs queued CacheTask objects one at a time, in arrival order, on a single background thread.
 * The thread polls its deque and pauses 10 ms after each pass. getInstance starts a new thread
 * when none exists or the current one is stopped. setStop ends the loop after its current pass.
 */
package com.dratavia.album.cache;

import java.util.concurrent.LinkedBlockingDeque;

public class CacheExecutor extends Thread {
    private static CacheExecutor instance;
    private volatile boolean isStop = false;

    private LinkedBlockingDeque<CacheTask> taskLinkedList = new LinkedBlockingDeque<CacheTask>();

    public static CacheExecutor getInstance() {
        if (instance == null || instance.getStop()) {
            instance = new CacheExecutor();
            instance.start();
        }
        return instance;
    }

    public void addCacheTask(CacheTask task) {
        // Clears the stop flag so a worker that has not yet left its loop keeps running.
        isStop = false;
        taskLinkedList.add(task);
    }

    @Override
    public void run() {
        while (isStop == false) {
            if (taskLinkedList.size() > 0) {
                CacheTask task = taskLinkedList.removeFirst();
                if (task != null) {
                    // A failing task is reported and skipped, so the worker keeps serving the queue.
                    try {
                        // A failing task is skipped so the worker keeps serving the queue.
                        task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // The pause follows every pass, including one that ran a task, so at most one task
                // starts per 10 ms.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setStop() {
        isStop = true;
    }

    public boolean getStop() {
        return isStop;
    }
}
