package com.calnotor.log4j.appenders;

import com.calnotor.common.util.SpringBeanFactory;
import com.dorridex.omni.client.component.LoggerConfiger;
import com.dorridex.omni.client.component.SocketClient;
import com.dorridex.omni.client.component.SocketClientFactory;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sends each event's layout text to the socket log collector through pooled SocketClients. The
 * collector's address comes from the "LoggerConfiger" bean, or its defaults when there is none.
 */
public class SocketLoggerAppender extends AppenderSkeleton {
    private ObjectPool<SocketClient> pool;

    @Override
    public void activateOptions() {
        LoggerConfiger config = SpringBeanFactory.getBean("LoggerConfiger", LoggerConfiger.class);
        if (config == null) {
            config = new LoggerConfiger();
        }
        pool = new GenericObjectPool<SocketClient>(new SocketClientFactory(config.getSocketHost(),
                config.getSocketPort(), config.getSocketTimeout()));
    }

    @Override
    protected void append(LoggingEvent event) {
        SocketClient client = null;
        try {
            client = pool.borrowObject();
            client.send(layout.format(event));
            pool.returnObject(client);
        } catch (Exception e) {
            // a client that failed is dropped, so the next event connects anew
            try {
                if (client != null) {
                    pool.invalidateObject(client);
                }
            } catch (Exception ignored) {
                // already dropped
            }
            errorHandler.error("socket log failed: " + e.getMessage(), e, ErrorCode.WRITE_FAILURE);
        }
    }

    @Override
    public void close() {
        closed = true;
        pool.close();
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }
}
