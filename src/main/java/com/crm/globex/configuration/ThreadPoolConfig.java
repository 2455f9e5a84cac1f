/*
 * Holds a one-permit semaphore for serialising login checks and exposes a Guava listening executor
 * bean backed by a plain thread pool.
 */
package com.crm.globex.configuration;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * 线程池配置
 *
 */
@Component
public class ThreadPoolConfig {
    // 登录验证同一时间锁
    public static final Semaphore LOGIN_VALID_SEMAPHORE = new Semaphore(1);

    @Bean
    public ListeningExecutorService listeningExecutorService() {
        // The deque has no capacity limit, so once the four core threads are busy, new tasks wait
        // in it and the pool does not grow toward its maximum of eight.
        ThreadPoolExecutor threadPoolExecutor =
                new ThreadPoolExecutor(4, 8, 0, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        return MoreExecutors.listeningDecorator(threadPoolExecutor);
    }
}
