/*
 * Connects to ip:port asynchronously, so start returns before the outcome is known, with handlers
 * from the given initializer. Each call gets its own one-thread event loop, which the connect
 * listener shuts down on failure or, once connected, when the channel closes.
 */
package com.zw.common.executor;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP客户端，每个实例有自己的线程组，连接失败或链路关闭时释放
 */
public class TCPClientExecutor {

    private static final Logger log = LoggerFactory.getLogger(TCPClientExecutor.class);

    @Setter
    private boolean active;

    public void start(String ip, int port, ChannelInitializer<?> initializer, String name) {
        // Created per call and not shared between connections.
        EventLoopGroup group = new NioEventLoopGroup(1);
        new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .handler(initializer)
                .connect(ip, port)
                .addListener((ChannelFutureListener) future -> {
                    if (future.isSuccess()) {
                        future.channel().closeFuture().addListener(f -> group.shutdownGracefully());
                        return;
                    }
                    // String.valueOf keeps a null cause printable.
                    log.error("{}连接{}:{}失败:{}", name, ip, port, String.valueOf(future.cause()));
                    group.shutdownGracefully();
                });
    }
}
