/*
 * Declares a Caffeine cache manager with a single cache named forward.
 */
package com.zw.eurekaclient.component;

import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CaffeineCacheConfig {

    /**
     * forward缓存：手机号->监控对象id，监控对象id->注册信息JSON
     */
    @Bean
    public CacheManager caffeineCacheManager() {
        // Given fixed names, the manager creates no other caches; getCache with another name
        // returns null.
        return new CaffeineCacheManager("forward");
    }
}
