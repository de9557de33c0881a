/*
 * Keeps one ThirdPlatForm per platform id, opens a Netty TCP client link to each platform and
 * writes forwarded messages over that link's channel. putPlatformInfo adds or replaces a
 * configuration. startForwarded marks the entry as pending and starts a client whose pipeline
 * decodes and encodes T808 frames and passes traffic to T808MessageHandle. updateLinkStatus stores
 * the resulting channel and status. autoRefreshLink retries entries whose status is 0 or whose
 * attempt has been pending for over ten seconds, and sendToMessage reports with a numeric code
 * whether a write was queued.
 */
package com.zw.eurekaclient.component;

import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.domain.t808.ForwardMessage;
import com.zw.common.executor.TCPClientExecutor;
import com.zw.eurekaclient.handle.forward.T808ForwardedHandler;
import com.zw.eurekaclient.protocol.t808.T808Decoder;
import com.zw.eurekaclient.protocol.t808.T808Encoder;
import com.zw.eurekaclient.protocol.t808.T808MessageHandle;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SystemCache {

    private static final Logger log = LoggerFactory.getLogger(SystemCache.class);
    /**
     * Static, so every instance shares the same platform entries. The methods below change entries
     * in place.
     */
    private static Map<String, ThirdPlatForm> PLAT_FORM_INFO = new ConcurrentHashMap<>();

    @Autowired
    private T808ForwardedHandler handler;

    @Value("${system.isEscapeFlag}")
    private boolean escapeFlag;


    /**
     * Two configurations count as the same when their toString output is equal. In that case the
     * existing entry, with its channel and status, is left untouched.
     */
    public void putPlatformInfo(ThirdPlatForm thirdPlatForm) {
        ThirdPlatForm temp = PLAT_FORM_INFO.get(thirdPlatForm.getId());
        if (temp != null && Objects.equals(temp.toString(), thirdPlatForm.toString())) {
            return;
        }
        // A changed configuration replaces the entry, so its open link is closed first.
        if (temp != null && temp.getChannel() != null) {
            temp.getChannel().close();
        }
        startForwarded(thirdPlatForm);
    }

    public void autoRefreshLink() {
        Long nowTime = System.currentTimeMillis();
        // The map is concurrent, so startForwarded can put into it while this loop walks the keys.
        PLAT_FORM_INFO.keySet().stream().forEach(platId -> {
            ThirdPlatForm platForm = PLAT_FORM_INFO.get(platId);
            // Status 1 with a positive last link time is what startForwarded sets. For example, an
            // attempt at time T that has no reported link is retried once now exceeds T + 10000
            // ms, and at T + 9000 it is left alone.
            if (platForm.getLinkStatus() == 0
                    || (platForm.getLinkStatus() == 1
                    && platForm.getLastLinkTime() > 0
                    && (nowTime - platForm.getLastLinkTime() > 10000))) {
                startForwarded(platForm);
            }
        });
    }

    public void updateLinkStatus(String platId, int linkStatus, Channel channel) {
        ThirdPlatForm platForm = PLAT_FORM_INFO.get(platId);
        // A link that arrives for a platform with no entry is closed rather than kept.
        if (platForm == null) {
            channel.close();
            return;
        }
        platForm.setChannel(channel);
        platForm.setLinkStatus(linkStatus);
        PLAT_FORM_INFO.put(platId, platForm);
    }

    /**
     * Synchronized on this instance, so refresh and configuration calls start one connection
     * attempt at a time.
     */
    public synchronized void startForwarded(ThirdPlatForm platForm) {
        try {
            Long nowTime = System.currentTimeMillis();
            if (platForm.getLinkStatus() == 0 ||
                    (platForm.getLinkStatus() == 1
                            && platForm.getLastLinkTime() > 0
                            && (nowTime - platForm.getLastLinkTime()) > 10000)) {
            }
            // State is set before connecting, so even if start throws below, the entry reads as
            // pending and autoRefreshLink retries it after ten seconds. The cleared channel makes
            // sendToMessage return 1 until updateLinkStatus stores a new one.
            platForm.setLinkStatus(1);
            platForm.setChannel(null);
            platForm.setLastLinkTime(nowTime);

            PLAT_FORM_INFO.put(platForm.getId(), platForm);
            final String thirdId = platForm.getId();
            ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel channel) throws Exception {
                    // Writer idle time is 300 seconds and the reader and all-idle checks are off,
                    // so an idle event reaches T808MessageHandle after five minutes without
                    // writes.
                    channel.pipeline()
                            .addLast(new T808Decoder())
                            .addLast(new T808Encoder())
                            .addLast("idleStateHandler", new IdleStateHandler(0, 5 * 60, 0))
                            .addLast(new T808MessageHandle(thirdId, SystemCache.this, handler));
                }
            };
            // A new executor is created for every connection attempt.
            TCPClientExecutor executor = new TCPClientExecutor();
            executor.start(platForm.getPlatformIp(), platForm.getPlatformPort(), channelInitializer, "");
            executor.setActive(true);
        } catch (Exception e) {
            log.error("服务器启动失败:{}", e.getMessage(), e);
        }
    }

    /**
     * Returns 0 once the message is queued on the channel, not when it is delivered. Returns 1
     * when the platform is unknown or has no channel. Returns 3 when Netty reports the channel
     * unwritable because its outbound buffer is above the high water mark.
     */
    public Integer sendToMessage(String platId, byte[] original) {
        ThirdPlatForm third = PLAT_FORM_INFO.get(platId);
        if (Objects.isNull(third) || Objects.isNull(third.getChannel())) {
            return 1;
        }

        if (!third.getChannel().isWritable()) {
            return 3;
        }

        // ForwardMessage carries the raw bytes together with the escape flag read from
        // system.isEscapeFlag.
        third.getChannel().writeAndFlush(new ForwardMessage(escapeFlag, original));

        return 0;
    }
}
