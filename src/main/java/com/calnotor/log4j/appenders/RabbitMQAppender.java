/*
 * Publishes log events through one connection and channel that all appends share. connect runs
 * from activateOptions and again before each publish, and it reopens only when the channel is
 * missing or closed. Failures go to log4j's error handler instead of reaching the code that
 * logged. close marks the appender closed so later events are dropped.
 */
package com.calnotor.log4j.appenders;

import com.dorridex.omni.client.component.LoggerConfiger;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Publishes each event's layout text to RabbitMQ as the LoggerConfiger says: to its exchange
 * (the default exchange when empty) with its routing key, the queue declared and bound there.
 * A broker that can't be reached is tried again at the next event.
 */
public class RabbitMQAppender extends AppenderSkeleton {
    private LoggerConfiger config;
    private Connection connection;
    private Channel channel;

    public RabbitMQAppender(LoggerConfiger config) {
        this.config = config;
    }

    /**
     * The settings, one per line, with the password masked.
     */
    public StringBuffer dumpConfig() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.format("host=%1$s\r\nport=%2$d\r\nusername=%3$s\r\npassword=%4$s\r\n",
                config.getHost(), config.getPort(), config.getUsername(), "******"));
        buffer.append(String.format("virtualHost=%1$s\r\nexchange=%2$s\r\nroutingKey=%3$s\r\nqueue=%4$s",
                config.getVirtualHost(), config.getExchange(), config.getRoutingKey(), config.getQueue()));
        return buffer;
    }

    @Override
    public void activateOptions() {
        try {
            connect();
        } catch (Exception e) {
            errorHandler.error("RabbitMQ connection failed: " + e.getMessage(), e, ErrorCode.GENERIC_FAILURE);
        }
    }

    private synchronized void connect() throws Exception {
        if (channel != null && channel.isOpen()) {
            return;
        }
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(config.getHost());
        factory.setPort(config.getPort());
        factory.setUsername(config.getUsername());
        factory.setPassword(config.getPassword());
        factory.setVirtualHost(config.getVirtualHost());
        connection = factory.newConnection();
        channel = connection.createChannel();
        // The queue is durable, not exclusive and not auto-deleted, so it outlives the connection
        // and a broker restart.
        channel.queueDeclare(config.getQueue(), true, false, false, null);
        // Publishing to the default exchange routes by queue name, so there the routing key must
        // equal the queue name for messages to arrive.
        if (!config.getExchange().isEmpty()) {
            // A direct exchange delivers only on an exact key match, and the queue is bound with
            // the same key that append publishes with.
            channel.exchangeDeclare(config.getExchange(), "direct", true);
            channel.queueBind(config.getQueue(), config.getExchange(), config.getRoutingKey());
        }
    }

    @Override
    protected void append(LoggingEvent event) {
        try {
            connect();
            // Messages go out persistent with content type text/plain, encoded as UTF-8.
            channel.basicPublish(config.getExchange(), config.getRoutingKey(), MessageProperties.PERSISTENT_TEXT_PLAIN,
                    layout.format(event).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            errorHandler.error("RabbitMQ publish failed: " + e.getMessage(), e, ErrorCode.WRITE_FAILURE);
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        try {
            if (connection != null && connection.isOpen()) {
                connection.close();
            }
        } catch (Exception e) {
            errorHandler.error("RabbitMQ close failed: " + e.getMessage(), e, ErrorCode.CLOSE_FAILURE);
        }
    }

    @Override
    public boolean requiresLayout() {
        // append formats through layout, so the appender needs a layout set.
        return true;
    }
}
