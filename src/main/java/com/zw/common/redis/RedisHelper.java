/*
 * Reads a whole Redis hash on a new connection per call, with host and port from configuration,
 * closing it through try-with-resources.
 */
package com.zw.common.redis;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

@Component
public class RedisHelper {

    private static final Logger log = LoggerFactory.getLogger(RedisHelper.class);

    @Value("${redis.host}")
    private String host;

    @Value("${redis.port}")
    private int port;

    /**
     * hash的全部字段，redis不可用时返回null
     */
    public Map<String, String> getHashAllValues(String key, int db) {
        try (Jedis jedis = new Jedis(host, port)) {
            // The database choice applies to this connection only.
            jedis.select(db);
            return jedis.hgetAll(key);
        } catch (Exception e) {
            // Only the message is logged; a missing key is no failure and gives an empty map.
            log.error("读取redis[{}]失败:{}", key, e.getMessage());
            return null;
        }
    }
}
