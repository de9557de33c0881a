/*
 * Each test links SystemCache to a fresh loopback listener, writes reply frames built by the
 * service's own framing, and reads the answer or checks that none arrives. Expected values are hex
 * of head and body, as readFrame returns them.
 */
package com.zw.eurekaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zw.common.redis.RedisKeyVariable;
import com.zw.eurekaclient.component.CaffeineCacheConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.Jedis;

/**
 * The lower platform's replies on the link SystemCache builds, answered through T808Decoder,
 * T808MessageHandle, T808ForwardedHandler and T808Encoder.
 */
class PlatformReplyTest extends PlatformTestSupport {

    private static final String PHONE = "013900000001";

    @Autowired
    private CaffeineCacheConfig caffeineCacheConfig;

    /**
     * One second without data counts as no reply; the 5 s timeout is restored afterwards.
     */
    private static void assertSilent(Socket socket) throws IOException {
        socket.setSoTimeout(1000);
        assertThrows(SocketTimeoutException.class, () -> socket.getInputStream().read());
        socket.setSoTimeout(5000);
    }

    @Test
    void registerReplyIsAnsweredWithAuthentication() throws Exception {
        try (ServerSocket server = listen(0); Socket link = link(server, "auth")) {
            // Result 01, so no code is read and nothing is sent.
            send(link, PHONE, 0x8100, "000701" + hex("NO"));
            assertSilent(link);
            send(link, PHONE, 0x8100, "000700" + hex("MyCode"));
            // The body is the reply's code, 6 bytes here.
            assertEquals("01020006" + PHONE + "0001" + hex("MyCode"), readFrame(link));
        }
    }

    @Test
    void failedReplyRegistersAgainFromRedisThenFromTheCache() throws Exception {
        String key = String.format(RedisKeyVariable.MONITOR_INFO_UUID, "reply-monitor");
        // as the send worker does for each message
        caffeineCacheConfig.caffeineCacheManager().getCache("forward").put(PHONE, "reply-monitor");
        try (Jedis jedis = new Jedis("127.0.0.1", 6379); ServerSocket server = listen(0); Socket link = link(server, "register")) {
            jedis.select(10);
            jedis.hset(key, Map.of("cityId", "100", "deviceNumber", "1234567", "terminalType", "T1", "plateColor", "2",
                    "provinceId", "44", "manufacturerId", "ZW001", "name", "A12345"));
            // Body size 0x2b is 2+2+5+20+7+1+6 = 43; province 44 is 002c, city 100 is 0064, and
            // the type is padded to 20 bytes.
            String register = "0100002b" + PHONE + "0001" + "002c0064" + hex("ZW001") + hex("T1") + "00".repeat(18)
                    + hex("1234567") + "02" + hex("A12345");
            // A reply to message 0x0200 with result 1 brings a registration built from Redis.
            send(link, PHONE, 0x8001, "0001020001");
            assertEquals(register, readFrame(link));
            // With the hash deleted, the same frame must come from the cache.
            jedis.del(key);
            send(link, PHONE, 0x8001, "0001010201");
            assertEquals(register, readFrame(link));
        }
    }

    @Test
    void otherGeneralRepliesAndUnknownPhonesSendNothing() throws Exception {
        try (ServerSocket server = listen(0); Socket link = link(server, "quiet")) {
            // An unknown phone, result 0, and a reply to 0x0002: none of these sends anything.
            send(link, "013900000002", 0x8001, "0001020001");
            send(link, PHONE, 0x8001, "0001020000");
            send(link, PHONE, 0x8001, "0001000201");
            assertSilent(link);
        }
    }

    @Test
    void longReplyGoesOutInSubPackages() throws Exception {
        String code = "A".repeat(1020);
        try (ServerSocket server = listen(0); Socket link = link(server, "split")) {
            // The body is 3 + 1020 = 1023 bytes, the most the 10-bit length holds.
            send(link, PHONE, 0x8100, "000100" + hex(code));
            String first = readFrame(link);
            String second = readFrame(link);
            // 0x23f4 is bit 13 plus 1012 bytes and 0x2008 adds 8, 1020 in all; serials are 1 and
            // 2, total 2, and numbers 1 and 2, in 16-byte heads.
            assertEquals("010223f4" + PHONE + "000100020001", first.substring(0, 32));
            assertEquals("01022008" + PHONE + "000200020002", second.substring(0, 32));
            assertEquals(hex(code), first.substring(32) + second.substring(32));
        }
    }

    @Test
    void unreadableFramesAreDroppedAndTheLinkStays() throws Exception {
        try (ServerSocket server = listen(0); Socket link = link(server, "bad")) {
            byte[] badCheck = frame(PHONE, 0x8100, "000100" + hex("OK"), 5);
            // Flipping a bit after the opening flag breaks the check code.
            badCheck[1] ^= 1;
            link.getOutputStream().write(badCheck);
            // Declares 6 body bytes for a 5-byte body.
            link.getOutputStream().write(frame(PHONE, 0x8100, "000100" + hex("OK"), 6));
            assertSilent(link);
            // A correct frame is still answered, so neither bad frame closed the link.
            send(link, PHONE, 0x8100, "000100" + hex("OK"));
            assertEquals("01020002" + PHONE + "0001" + hex("OK"), readFrame(link));
        }
    }
}
