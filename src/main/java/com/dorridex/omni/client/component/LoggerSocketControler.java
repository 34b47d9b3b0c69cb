/*
 * Holds one lazily created log4j logger that sends INFO-and-above events through a socket appender
 * with its own layout. It uses the same setup as LoggerControler but needs no Spring
 * configuration.
 */
package com.dorridex.omni.client.component;

import com.calnotor.log4j.appenders.SocketLoggerAppender;
import com.calnotor.log4j.layouts.SocketLoggerLayout;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggerSocketControler{
    private static Logger logger;

    /**
     * 创建记录日志的实例
     */
    public static Logger getLogger(Class<?> clazz) {
        SocketLoggerLayout layout = new SocketLoggerLayout();
        Logger logger = Logger.getLogger(clazz);
        // Clearing appenders first stops repeated calls for the same class from adding a second
        // socket appender.
        logger.removeAllAppenders();
        logger.setLevel(Level.DEBUG);
        logger.setAdditivity(false);
        SocketLoggerAppender appender = new SocketLoggerAppender();
        appender.setLayout(layout);
        appender.setThreshold(Level.INFO);
        appender.activateOptions();
        logger.addAppender(appender);
        return logger;
    }

    private static synchronized void initLogger() {
        if (logger == null) {
            logger = getLogger(LoggerSocketControler.class);
        }
    }

    public static Logger getLogger() {
        if (logger == null) {
            initLogger();
        }
        return logger;
    }
}
