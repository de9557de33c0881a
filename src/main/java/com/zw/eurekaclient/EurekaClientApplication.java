/*
 * Spring Boot entry point; scanning all of com.zw also picks up beans under com.zw.common such as
 * RedisHelper, and scheduling is switched on for @Scheduled methods.
 */
package com.zw.eurekaclient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = "com.zw")
@EnableScheduling
public class EurekaClientApplication {

    public static void main(String[] args) {
        SpringApplication.run(EurekaClientApplication.class, args);
    }
}
