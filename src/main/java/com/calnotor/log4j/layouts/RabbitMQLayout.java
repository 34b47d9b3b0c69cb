package com.calnotor.log4j.layouts;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The body of a RabbitMQ log message: the event's message text as it was logged.
 */
public class RabbitMQLayout extends Layout {

    @Override
    public String format(LoggingEvent event) {
        return event.getRenderedMessage();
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
