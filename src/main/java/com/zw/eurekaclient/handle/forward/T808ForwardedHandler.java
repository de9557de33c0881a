/*
 * Answers the platform-side replies of the JT/T 808 login handshake on a forwarding channel. A
 * successful registration answer (0x8100) becomes an authentication request (0x0102) that carries
 * the issued auth code. A general answer (0x8001) with result 1 for authentication or location
 * upload starts a new registration (0x0100). The registration data is found through the forward
 * cache: first the mobile number maps to a monitor id, then the monitor id maps to a JSON
 * Register. When that second entry is missing, it falls back to a Redis hash and caches what it
 * builds.
 */
package com.zw.eurekaclient.handle.forward;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.Auth;
import com.zw.common.domain.t808.body.ClientGeAck;
import com.zw.common.domain.t808.body.Register;
import com.zw.common.domain.t808.body.RegisterAck;
import com.zw.common.redis.RedisHelper;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.eurekaclient.component.CaffeineCacheConfig;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.stereotype.Component;

@Component
public class T808ForwardedHandler {
    private static Logger logger = LoggerFactory.getLogger(T808ForwardedHandler.class);

    @Autowired
    private RedisHelper redisHelper;

    @Autowired
    private CaffeineCacheConfig caffeineCacheConfig;

    /**
     * Only these two message ids get an answer; any other id is ignored.
     */
    public void handle(ChannelHandlerContext ctx, T808Message message) throws Exception {

        T808MsgHead head = message.getMsgHead();
        Integer msgId = head.getMsgID();
        switch (msgId) {
            case 0x8001:
                geAck(message, ctx.channel());
                break;
            case 0x8100:
                auth(message, ctx.channel());
                break;
            default:
                break;
        }
    }


    private void auth(T808Message message, Channel channel) {
        RegisterAck ack = (RegisterAck) message.getMsgBody();
        T808MsgHead head = message.getMsgHead();
        // A regRet of 0 is success in the registration answer. Any other result ends the handshake
        // here without a reply.
        if (ack.getRegRet() != 0) {
            return;
        }
        // The incoming message object is reused. The header keeps the received fields, such as the
        // mobile number, and only the id and body change before it is written back.
        head.setMsgID(0x0102);
        Auth auth = new Auth();
        auth.setAuthCode(ack.getAuthCode());
        message.setMsgBody(auth);
        channel.writeAndFlush(message);
    }

    private void geAck(T808Message message, Channel channel) {
        T808MsgHead head = message.getMsgHead();

        ClientGeAck ack = (ClientGeAck) message.getMsgBody();

        //鉴权或位置上报应答失败时重新注册
        if ((ack.getAckID() == 0x0102 || ack.getAckID() == 0x0200) && ack.getResult() == 1) {
            reRegister(head, channel);
        }
    }


    private void reRegister(T808MsgHead head, Channel channel) {
        // The first lookup maps the header's mobile number to a monitor id. Without one there is
        // nothing to register.
        Cache.ValueWrapper wrapper = caffeineCacheConfig.caffeineCacheManager().getCache("forward").get(head.getMobile());
        if (Objects.isNull(wrapper)) {
            logger.debug("手机号:{},未获取到监控对象编号", head.getMobile());
            return;
        }
        String monitorId = wrapper.get().toString();
        // The second lookup in the same cache holds the Register as JSON, keyed by monitor id.
        Cache.ValueWrapper monitorWrapper = caffeineCacheConfig.caffeineCacheManager().getCache("forward").get(monitorId);
        Register register = null;
        if (monitorWrapper != null) {
            String registerStr = monitorWrapper.get().toString();
            register = JSONObject.parseObject(registerStr, Register.class);
        } else {
            // On a cache miss it falls back to the monitor's Redis hash. An absent or empty hash
            // ends the re-registration without logging.
            Map<String, String> monitorInfo = redisHelper.getHashAllValues(String.format(RedisKeyVariable.MONITOR_INFO_UUID, monitorId), 10);
            if (Objects.isNull(monitorInfo) || monitorInfo.isEmpty()) {
                return;
            }
            register = new Register();
            // Absent fields default to 0 or an empty string. Numeric fields must hold decimal
            // text, since Integer.valueOf throws otherwise; for example, a cityId of "12" becomes
            // 12.
            register.setCityId(Integer.valueOf(monitorInfo.getOrDefault("cityId", "0")));
            register.setDeviceImei(monitorInfo.getOrDefault("deviceNumber", ""));
            register.setDeviceType(monitorInfo.getOrDefault("terminalType", ""));
            register.setPlateColor(Integer.valueOf(monitorInfo.getOrDefault("plateColor", "0")));
            register.setProvinceId(Integer.valueOf(monitorInfo.getOrDefault("provinceId", "0")));
            register.setVenderName(monitorInfo.getOrDefault("manufacturerId", ""));
            register.setPlateLicense(monitorInfo.getOrDefault("name", ""));
            // Caching the JSON means the next failure for this monitor is served from the cache
            // without reading Redis.
            caffeineCacheConfig.caffeineCacheManager().getCache("forward").put(monitorId, JSONObject.toJSONString(register));
        }

        if (Objects.isNull(register)) {
            logger.debug("手机号:{}未获取到监控对象缓存信息", head.getMobile());
            return;
        }

        // The received header is reused with its id switched to registration, so the new request
        // keeps the same mobile number.
        head.setMsgID(0x0100);
        T808Message message = new T808Message();
        message.setMsgHead(head);
        message.setMsgBody(register);
        channel.writeAndFlush(message);
    }
}
