/*
 * Checks that the cache worker keeps running after a task throws. It queues one task that throws
 * IllegalStateException and a second that counts down a latch, and passes only if that second task
 * runs.
 */
package com.dratavia.album.cache;

import static org.junit.Assert.assertTrue;

import com.dratavia.album.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheExecutorTest {

    @Test
    public void aFailingTaskLeavesTheWorkerRunningTheTasksAfterIt() throws Exception {
        AppTestSupport.resetAppState();
        CountDownLatch done = new CountDownLatch(1);
        CacheManager.getInstance().addCacheTask(new CacheTask() {
            @Override
            public void doTask(CacheManager.CacheHandle handle) {
                throw new IllegalStateException("a photo without an id");
            }
        });
        CacheManager.getInstance().addCacheTask(new CacheTask() {
            @Override
            public void doTask(CacheManager.CacheHandle handle) {
                done.countDown();
            }
        });
        // await returns false once five seconds pass, so a stalled worker fails the assertion
        // instead of hanging the test.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
