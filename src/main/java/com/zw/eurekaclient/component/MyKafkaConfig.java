/*
 * Holds Kafka settings read from properties; only topic808 has a getter, and the rest feed
 * buildKafkaProperty.
 */
package com.zw.eurekaclient.component;

import java.util.Properties;

import lombok.Getter;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MyKafkaConfig {

    @Value("${kafka.servers}")
    private String servers;

    @Value("${kafka.groupId}")
    private String groupId;

    @Getter
    @Value("${kafka.topic808}")
    private String topic808;

    /**
     * 消费者配置，ConsumerThread自行提交offset
     */
    public Properties buildKafkaProperty() {
        // A new object each call, so a caller can change its copy freely.
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        // Offsets advance only on explicit commits, so records without one are delivered again
        // after a restart.
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        // A group with no committed offset starts from the oldest retained record.
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        return properties;
    }
}
