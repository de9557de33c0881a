/*
 * Shared setup for the integration tests: loopback listeners, platform objects, frames built by
 * the production encoder, and a frame reader that repeats the service's unescaping and check.
 * Subclasses add no configuration, so Spring's test cache gives them one shared context and
 * broker.
 */
package com.zw.eurekaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.eurekaclient.component.SystemCache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * The service's context with an embedded Kafka broker, and a loopback listener that plays the lower
 * platform.
 */
@SpringBootTest
@EmbeddedKafka(topics = "t808_forward", bootstrapServersProperty = "kafka.servers")
abstract class PlatformTestSupport {

    @Autowired
    protected SystemCache systemCache;

    protected static ServerSocket listen(int port) throws IOException {
        // Port 0 takes a free port from the OS.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // Accept waits at most 30 s, so a missing connection fails the test.
        server.setSoTimeout(30000);
        return server;
    }

    protected static ThirdPlatForm platform(String id, int port) {
        ThirdPlatForm platform = new ThirdPlatForm();
        platform.setId(id);
        platform.setPlatformIp("127.0.0.1");
        platform.setPlatformPort(port);
        return platform;
    }

    /** Hands SystemCache the platform as ConsumerThread does and returns the link it opens. */
    protected Socket link(ServerSocket server, String id) throws IOException {
        systemCache.putPlatformInfo(platform(id, server.getLocalPort()));
        // Waits until SystemCache connects.
        Socket socket = server.accept();
        socket.setSoTimeout(5000);
        return socket;
    }

    /** A frame made by the service's own framing, with bodySize written into the head. */
    protected static byte[] frame(String phone, int msgId, String body, int bodySize) {
        ByteBuf buf = T808Encoder.getMsgBuf(ByteBufUtil.decodeHexDump(
                String.format("%04x%04x%s0001%s", msgId, bodySize, phone, body)));
        return ByteBufUtil.getBytes(buf);
    }

    protected static void send(Socket socket, String phone, int msgId, String body) throws IOException {
        // The declared size is the body's byte count, two hex chars per byte.
        socket.getOutputStream().write(frame(phone, msgId, body, body.length() / 2));
    }

    /** Reads one frame, checks its check code and returns head and body as hex. */
    protected static String readFrame(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        assertEquals(0x7e, in.read());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int check = 0;
        // Reads up to the closing flag; reaching end of stream first throws.
        for (int b = in.read(); b != 0x7e; b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            if (b == 0x7d) {
                // 7d 02 gives 0x7e; 7d followed by anything else gives 0x7d.
                b = in.read() == 0x02 ? 0x7e : 0x7d;
            }
            check ^= b;
            out.write(b);
        }
        // Head, body and check code XOR to 0 in a correct frame.
        assertEquals(0, check);
        byte[] message = out.toByteArray();
        // Drops the last byte, the check code.
        return ByteBufUtil.hexDump(Arrays.copyOf(message, message.length - 1));
    }

    protected static String hex(String text) {
        // Uses the default charset; the test strings are ASCII, which GBK encodes the same way.
        return ByteBufUtil.hexDump(text.getBytes());
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 polls 100 ms apart, about 30 s, then one last check decides.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
