/*
 * Spring component exposing one F3ExecutorPool, which starts each task on a new thread.
 */
package com.zw.eurekaclient.component;

import lombok.Getter;
import org.springframework.stereotype.Component;

@Component
public class F3ExecutorPoolCom {

    @Getter
    private final F3ExecutorPool f3ExecutorPool = new F3ExecutorPool();

    /**
     * 每个任务一个以任务名命名的线程，任务之间互不等待
     */
    public static class F3ExecutorPool {
        public void executeRunnable(String name, Runnable runnable) {
            Thread thread = new Thread(runnable, name);
            // Daemon, so these threads never keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }
    }
}
