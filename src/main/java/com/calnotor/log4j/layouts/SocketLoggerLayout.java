package com.calnotor.log4j.layouts;

import com.alibaba.fastjson.JSON;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * One JSON line per event: the logged object (a map of the record's fields) as JSON, dates as
 * "yyyy-MM-dd HH:mm:ss.SSS".
 */
public class SocketLoggerLayout extends Layout {

    @Override
    public String format(LoggingEvent event) {
        return JSON.toJSONStringWithDateFormat(event.getMessage(), "yyyy-MM-dd HH:mm:ss.SSS") + "\n";
    }

    @Override
    public boolean ignoresThrowable() {
        return true;
    }

    @Override
    public void activateOptions() {
        // no options
    }
}
