/*
 * Sends application log records as JSON strings through one shared log4j logger whose only
 * appender is a RabbitMQ appender. getLogger() builds that logger lazily, once, through
 * getLogger(Class), which reads the appender settings from the Spring bean "LoggerConfiger", so
 * the Spring context must be up before the first log call. loggerInfo shortens the data field and
 * then hands off to the seven-argument info. That method serializes the fields, passes the JSON to
 * DumpMsg.dump and then logs it. info() and onTest each emit one fixed sample record.
 */
package com.dorridex.omni.client.component;

import com.alibaba.fastjson.JSON;
import com.calnotor.common.util.SpringBeanFactory;
import com.calnotor.log4j.appenders.RabbitMQAppender;
import com.calnotor.log4j.layouts.RabbitMQLayout;
import com.dorridex.omni.client.utils.DumpMsg;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 所有的日志记录都来这里汇聚, 记录日志消息队列
 */
public class LoggerControler {

    private static Logger logger;

    /**
     * 创建记录日志的实例
     */
    public static Logger getLogger(Class<?> clazz) {
        RabbitMQLayout layout = new RabbitMQLayout();
        Logger logger = Logger.getLogger(clazz);
        // Log4j returns the same logger for the same class, so clearing its appenders stops
        // repeated calls from stacking duplicate RabbitMQ appenders. Turning additivity off keeps
        // these events out of parent appenders.
        logger.removeAllAppenders();
        logger.setLevel(Level.DEBUG);
        logger.setAdditivity(false);
        LoggerConfiger config = SpringBeanFactory.getBean("LoggerConfiger", LoggerConfiger.class);
        RabbitMQAppender appender = new RabbitMQAppender(config);
        StringBuffer buffer = appender.dumpConfig();
        DumpMsg.dump("/opt/infoMessage.log",
            String.format("LoggerConfig=%1$s\r\n", buffer.toString()), true);
        appender.setLayout(layout);
        // The logger level lets DEBUG through, but with this appender threshold only INFO and
        // higher reach the queue.
        appender.setThreshold(Level.INFO);
        appender.activateOptions();
        logger.addAppender(appender);
        return logger;
    }

    private static synchronized void initLogger() {
        // Checked again under the lock so that concurrent first callers build only one logger.
        if (logger == null) {
            logger = getLogger(LoggerControler.class);
        }
    }

    public static Logger getLogger() {
        if (logger == null) {
            initLogger();
        }
        return logger;
    }


    public static void info(){
        Map<String, Object> params = new HashMap<>();
        params.put("type", "info");
        params.put("system", "zt");
        params.put("itfname", "updateorder");
        params.put("key", "123456");
        params.put("url", "http://1.1.1.1/updateorder");
        params.put("data", "YYYYY");
        params.put("msg", "成功");
        String logInfo = JSON.toJSONStringWithDateFormat(
                params, "yyyy-MM-dd HH:mm:ss");

        boolean flag = getLogger().isInfoEnabled();
        System.out.println(flag);
        getLogger().info(logInfo);
        System.out.println("Successful...");
    }

    public static void loggerInfo(String type, String system, String infname, String key, String url, String data, String msg){
        if(data==null){
            info(type, system, infname, key, url, data, msg);
        }else {
            // A longer value keeps its first 255 characters plus "...", so a 300-character value
            // is sent as 258 characters. A null value is passed on unchanged.
            if(data.length()>255){
                data = data.substring(0, 255)+"...";
            }
            info(type, system, infname, key, url, data, msg);
        }
    }

    public static void info(String type, String system, String infname, String key, String url, String data, String msg) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("type", type);
            params.put("system", system);
            params.put("itfname", infname);
            params.put("key", key);
            params.put("url", url);
            params.put("data", data);
            params.put("msg", msg);
            String message = JSON.toJSONStringWithDateFormat(params, "yyyy-MM-dd HH:mm:ss");
            DumpMsg.dump("/opt/infoMessage.log",
                    String.format("LoggerInfo=%1$s\r\n", message), true);
            getLogger().info(message);
        }catch (Exception e){
            System.out.println("记录日志发生异常:" + e.getMessage());
        }
    }


    public static void onTest(){
        info("info", "zt", "updateorder", "123456", "http://1.1.1.1/updateorder", "YYYYY", "成功");
        System.out.println("Successful...");
    }

}
