/*
 * Tracks send failures per platform and turns them into timed send pauses. It also keeps a shared
 * map of forward task flags keyed by thread id. addFailCount counts a failure and may start a
 * pause. cleanFailCount drops the count and ends any pause. checkDiscardOne and checkDiscard
 * report whether a one-minute or a ten-minute pause is active. The two Caffeine caches hold the
 * pause markers and expire them after write, so a pause ends on its own, but the failure counter
 * is not reset when it does.
 */
package com.zw.eurekaclient.component;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.zw.common.utils.DateTimeUtil;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ForwardCache {

    private static final Logger log = LoggerFactory.getLogger(ForwardCache.class);

    /**
     * Maps a thread id to a run flag. Ids that are absent read as false through getTaskStatus, and
     * clearing the map turns every flag off at once.
     */
    public static Map<String, Boolean> FORWARD_TASK_STATUS = new ConcurrentHashMap<>();

    //统计网关发送失败数量
    public static Map<String, Integer> SEND_MESSAGE_FAIL_COUNT = new ConcurrentHashMap<>();
    //暂停发送的平台，分别暂停1分钟和10分钟，缓存过期后自动开启消息发送
    public static LoadingCache<String, Long> PLATFORM_SEND_TIME_CACHE_10;
    public static LoadingCache<String, Long> PLATFORM_SEND_TIME_CACHE_1;

    public static long SEND_MESSAGE_LAST_TIME = DateTimeUtil.getNowSecondTimestamp();


    /**
     * Runs once after the bean is built. Until then both cache fields are null, so the static
     * methods below depend on this having run first.
     */
    @PostConstruct
    public synchronized void initCache() {
        try {
            PLATFORM_SEND_TIME_CACHE_1 = Caffeine.newBuilder()
                    .maximumSize(1000)
                    .expireAfterWrite(1, TimeUnit.MINUTES)
                    .recordStats()
                    .removalListener((Object key, Object value, RemovalCause cause) -> {
                        invalidatePlatform((String) key, cause);
                    })
                    .build(key -> createTime(key));
            PLATFORM_SEND_TIME_CACHE_10 = Caffeine.newBuilder()
                    .maximumSize(1000)
                    .expireAfterWrite(10, TimeUnit.MINUTES)
                    .recordStats()
                    .removalListener((Object key, Object value, RemovalCause cause) -> {
                        invalidatePlatform((String) key, cause);
                    })
                    .build(key -> createTime(key));

        } catch (Exception ignored) {

        }
    }

    /**
     * Only logs. An eviction for size is reported as an overflow, and a replacement by a later put
     * is silent. Every other cause, such as expiry or the explicit invalidate in cleanFailCount,
     * is logged as sending reopening.
     */
    private void invalidatePlatform(String key, RemovalCause cause) {
        if (Objects.equals(cause.name(), "SIZE")) {
            log.error("{}-{}超过限制数量，自动清除", key, cause);
            return;
        }
        if (Objects.equals("REPLACED", cause.name())) {
            return;
        }
        log.error("---open {} message send---------", key);
    }


    public static void addFailCount(String platformId) {
        // merge makes the increment atomic for each platform: the first failure stores 1 and each
        // later one adds 1.
        int count = SEND_MESSAGE_FAIL_COUNT.merge(platformId, 1, Integer::sum);
        // Because the loader returns null, get only reads an existing marker and stores nothing,
        // so a one-minute pause starts at most once per window. Counts 51 to 199 qualify. For
        // example, count 60 with no marker starts a pause, and count 61 within that minute does
        // nothing.
        if (count < 200 && count > 50 && Objects.isNull(PLATFORM_SEND_TIME_CACHE_1.get(platformId))) {
            log.error("---start stop 1 minute {} message send---------", platformId);
            PLATFORM_SEND_TIME_CACHE_1.put(platformId, DateTimeUtil.getNowSecondTimestamp());
            return;
        }

        // Counts from 201 upward start a ten-minute pause when none is active, and count 200
        // matches neither branch. Since expiry keeps the counter, the first failure after a
        // ten-minute pause lapses (count 250, say) starts another one.
        if (count > 200 && !checkDiscard(platformId)) {
            log.error("---start stop 10 minute {} message recv---------", platformId);
            PLATFORM_SEND_TIME_CACHE_10.put(platformId, DateTimeUtil.getNowSecondTimestamp());
        }
    }

    public static void cleanFailCount(String platformId) {
        SEND_MESSAGE_FAIL_COUNT.remove(platformId);
        // Explicit invalidation ends an active pause early and fires the removal listener with an
        // EXPLICIT cause.
        PLATFORM_SEND_TIME_CACHE_1.invalidate(platformId);
        PLATFORM_SEND_TIME_CACHE_10.invalidate(platformId);
    }


    public static boolean checkDiscard(String platformId) {
        Long time = PLATFORM_SEND_TIME_CACHE_10.get(platformId);
        return Objects.nonNull(time);
    }

    public static boolean checkDiscardOne(String platformId) {
        Long time = PLATFORM_SEND_TIME_CACHE_1.get(platformId);
        return Objects.nonNull(time);
    }

    /**
     * Loader for both caches. Returning null means that get on a missing key yields null without
     * caching an entry, so only put creates markers.
     */
    private Long createTime(String key) {
        return null;
    }

    public void stopAllSendMsgTaskStatus() {
        FORWARD_TASK_STATUS.clear();
    }

    public void addTask(String threadId) {
        FORWARD_TASK_STATUS.put(threadId, true);
    }

    public static boolean getTaskStatus(String threadId) {
        return FORWARD_TASK_STATUS.getOrDefault(threadId, false);
    }
}
