/*
 * Runs the forwarding path against an embedded broker, with loopback listeners acting as lower
 * platforms, and checks ForwardCache's failure counters directly. State is shared through static
 * timestamps and counters, which tests reset to hold back or trigger scheduler work; tests 1 and 2
 * run first in that order, and the rest use their own platform ids so counts do not mix.
 */
package com.zw.eurekaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t808.original.Original;
import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.CaffeineCacheConfig;
import com.zw.eurekaclient.component.ForwardCache;
import com.zw.eurekaclient.domain.T808Message;
import com.zw.eurekaclient.queue.T808ForwardQueue;
import com.zw.eurekaclient.work.T808ForwardWorker;

import io.netty.buffer.ByteBufUtil;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * Kafka -> T808ForwardQueue -> T808ForwardWorker -> lower platform, started by ScheduledTask's own
 * timers, and the rules the sending rests on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ForwardingTest extends PlatformTestSupport {

    @Autowired
    private EmbeddedKafkaBroker broker;
    @Autowired
    private T808ForwardQueue queue;
    @Autowired
    private CaffeineCacheConfig caffeineCacheConfig;
    @Autowired
    private ForwardCache forwardCache;

    /** original: 0x0200 head and the bytes 7e 7d, which the framing must escape. */
    private static String message(String platformId, int port, String uuid) {
        // JSON that fastjson reads into T808Message: desc identifies the monitored object, and
        // data names the target platform and carries the raw bytes as base64.
        return "{\"desc\":{\"mobile\":\"013800138000\",\"monitorId\":\"m-1\",\"uuid\":\"" + uuid + "\"},"
                + "\"data\":{\"third\":{\"id\":\"" + platformId + "\",\"platformIp\":\"127.0.0.1\",\"platformPort\":"
                + port + "},\"original\":\"AgAAAgE4ABOAAAABfn0=\"}}";
    }

    /**
     * Closing the producer waits for pending sends, so the records are in the topic on return.
     */
    private void produce(String... values) {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker),
                new StringSerializer(), new StringSerializer())) {
            for (String value : values) {
                producer.send(new ProducerRecord<>("t808_forward", value));
            }
        }
        // the scheduler starts a consumer on its next tick
        T808ForwardQueue.SYSTEMP_GET_KAFKA_LAST_TIME = 0;
    }

    @Test
    @Order(1)
    void intakeQueuesMessagesAndLinksTheirPlatform() throws Exception {
        // keeps the send worker from starting and draining the queue
        ForwardCache.SEND_MESSAGE_LAST_TIME = DateTimeUtil.getNowSecondTimestamp();
        try (ServerSocket server = listen(0)) {
            // A bare null record sits between two valid ones; a count of two shows it is skipped
            // without ending intake.
            produce(message("intake", server.getLocalPort(), "u-1"), "null", message("intake", server.getLocalPort(), "u-2"));
            // One accept shows the platform was linked; the socket is then closed.
            server.accept().close();
            await(() -> queue.getQueueSize() == 2);
        }
    }

    @Test
    @Order(2)
    void workerForwardsTheOriginalEscapedAndFramed() throws Exception {
        try (ServerSocket server = listen(0)) {
            // A prior failure for this platform, which the successful send must clear.
            ForwardCache.addFailCount("forward");
            produce(message("forward", server.getLocalPort(), "u-3"));
            // the scheduler starts the send worker on its next tick
            ForwardCache.SEND_MESSAGE_LAST_TIME = 0;
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(30000);
                // 19 bytes: flags, head, the 7e and 7d escaped to 7d 02 and 7d 01, and the check
                // code.
                assertArrayEquals(ByteBufUtil.decodeHexDump("7e0200000201380013800000017d027d01a87e"),
                        socket.getInputStream().readNBytes(19));
            }
            assertFalse(ForwardCache.SEND_MESSAGE_FAIL_COUNT.containsKey("forward"));
        }
    }

    @Test
    void unreachablePlatformIsRetriedAndAnIdenticalOneKeepsItsLink() throws Exception {
        int port;
        // Binding and closing a probe yields a port that refuses connections until the real
        // listener opens it.
        try (ServerSocket probe = listen(0)) {
            port = probe.getLocalPort();
        }
        systemCache.putPlatformInfo(platform("retry", port));
        // Leaves time for the first connect to be refused before the port opens.
        Thread.sleep(1000);
        try (ServerSocket server = listen(port)) {
            // autoRefreshLink tries again 10 s after the refused attempt
            try (Socket first = server.accept()) {
                // Adding the same platform while its link is up must not open a second connection,
                // so accept times out.
                systemCache.putPlatformInfo(platform("retry", port));
                server.setSoTimeout(2000);
                assertThrows(SocketTimeoutException.class, server::accept);
            }
            // the closed link goes to status 0 and is opened again
            server.setSoTimeout(15000);
            server.accept().close();
        }
    }

    @Test
    void failuresPauseOneThenTenMinutesAndASuccessLiftsBoth() {
        // Fifty failures are not enough for the short pause; the 51st triggers it.
        for (int i = 0; i < 50; i++) {
            ForwardCache.addFailCount("rules");
        }
        assertFalse(ForwardCache.checkDiscardOne("rules"));
        ForwardCache.addFailCount("rules");
        assertTrue(ForwardCache.checkDiscardOne("rules"));
        // checkDiscard stays false through 200 failures and turns true at 201.
        for (int i = 51; i <= 200; i++) {
            assertFalse(ForwardCache.checkDiscard("rules"));
            ForwardCache.addFailCount("rules");
        }
        assertTrue(ForwardCache.checkDiscard("rules"));
        ForwardCache.cleanFailCount("rules");
        assertFalse(ForwardCache.checkDiscardOne("rules") || ForwardCache.checkDiscard("rules"));
    }

    @Test
    void pausedMessageIsQueuedAgainAtMostThreeTimes() throws Exception {
        // 51 failures, enough for checkDiscardOne.
        for (int i = 0; i <= 50; i++) {
            ForwardCache.addFailCount("paused");
        }
        // Built by reflection outside Spring, so it is a separate queue from the injected bean.
        Constructor<T808ForwardQueue> constructor = T808ForwardQueue.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        T808ForwardQueue ownQueue = constructor.newInstance();
        T808Message msg = JSON.parseObject(message("paused", 1, "u-4"), T808Message.class);
        // Parsing leaves original null, so it is built from data here.
        msg.setOriginal(JSON.parseObject(JSON.toJSONString(msg.getData()), Original.class));
        ownQueue.sendMsg(msg);
        // Spying after the first sendMsg counts only the worker's re-queues.
        T808ForwardQueue spied = spy(ownQueue);
        // The worker runs under this task name, which is removed again at the end so the shared
        // map is left unchanged.
        forwardCache.addTask("paused-worker");
        Thread worker = new Thread(new T808ForwardWorker(spied, systemCache, caffeineCacheConfig, "paused-worker"));
        worker.setDaemon(true);
        worker.start();
        // Three re-queues within 2 s and an empty queue mean the message is dropped after its
        // third return.
        verify(spied, after(2000).times(3)).sendMsg(any());
        assertEquals(0, spied.getQueueSize());
        ForwardCache.FORWARD_TASK_STATUS.remove("paused-worker");
    }
}
