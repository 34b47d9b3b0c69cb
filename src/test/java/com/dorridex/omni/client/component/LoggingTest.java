/*
 * Checks both logging paths. The first test calls LoggerControler.loggerInfo, reads the JSON
 * record from the RabbitMQ queue named by the LoggerConfiger bean, and then reads the info log
 * file. The second runs an embedded Jetty server with PfRequestListener, sends two requests, and
 * gathers records on a local socket collector and messages from the listener's log4j logger. Both
 * poll for a bounded time before asserting.
 */
package com.dorridex.omni.client.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import standin.SocketLogCollector;
import support.TestContext;

public class LoggingTest {

    @Test
    public void loggerInfoReachesTheQueueAndTheInfoLog() throws Exception {
        LoggerConfiger config = TestContext.get().getBean("LoggerConfiger", LoggerConfiger.class);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(config.getHost());
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Declaring the queue durable and purging it first means the message read later is the
            // one this test produced.
            channel.queueDeclare(config.getQueue(), true, false, false, null);
            channel.queuePurge(config.getQueue());
            StringBuilder data = new StringBuilder();
            // Builds 300 characters cycling 0 to 9, long enough to be cut short in the logged
            // record.
            for (int i = 0; i < 300; i++) {
                data.append(i % 10);
            }
            LoggerControler.loggerInfo("info", "OMD", "LoggingTest", "key-1", "/omd/test", data.toString(), "结束");

            GetResponse message = null;
            // Tries up to 50 times with 100 ms sleeps, about five seconds; basicGet with autoAck
            // true removes the message it returns.
            for (int i = 0; i < 50 && message == null; i++, Thread.sleep(100)) {
                message = channel.basicGet(config.getQueue(), true);
            }
            assertNotNull(message);
            JSONObject logged = JSON.parseObject(new String(message.getBody(), StandardCharsets.UTF_8));
            assertEquals("LoggingTest", logged.getString("itfname"));
            // The data is cut to 255 characters plus "...", 258 in all; the 255th character sits
            // at index 254, and 254 % 10 = 4 gives the "4..." ending.
            assertEquals(258, logged.getString("data").length());
            assertTrue(logged.getString("data").endsWith("4...") && data.toString().startsWith(
                    logged.getString("data").substring(0, 255)));
        }
        // The same call is expected to land in the info log with itfname set and the password
        // shown as asterisks.
        String info = new String(Files.readAllBytes(new File("/opt/infoMessage.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(info.contains("\"itfname\":\"LoggingTest\"") && info.contains("password=******"));
    }

    @Test
    public void eachRequestSendsAStartAndAnEndRecord() throws Exception {
        int port = TestContext.freePort();
        SocketLogCollector collector = new SocketLogCollector(port);
        // The configured socket port is set to the collector's port before any request is made, so
        // the request records reach it.
        TestContext.get().getBean("LoggerConfiger", LoggerConfiger.class).setSocketPort(port);
        List<String> listened = new ArrayList<>();
        // Captures rendered messages from the listener's logger; the appender is removed in the
        // finally block so it does not stay attached after the test.
        Logger listenerLog = Logger.getLogger(PfRequestListener.class);
        listenerLog.setLevel(Level.INFO);
        listenerLog.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                listened.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        // Port 0 lets Jetty pick a free port, read back through getURI when building the request
        // URLs.
        Server jetty = new Server(0);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addEventListener(new PfRequestListener());
        context.addServlet(Ok.class, "/page");
        jetty.setHandler(context);
        jetty.start();
        try {
            for (String query : new String[]{"a=1", "a=2"}) {
                URL url = new URL("http://127.0.0.1:" + jetty.getURI().getPort() + "/page?" + query);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                assertEquals(200, connection.getResponseCode());
                connection.disconnect();
            }
            // Waits about five seconds at most for four records, a start and an end for each of
            // the two requests.
            for (int i = 0; i < 50 && collector.records().size() < 4; i++) {
                Thread.sleep(100);
            }
        } finally {
            jetty.stop();
            collector.stop();
            listenerLog.removeAllAppenders();
        }
        // Expects fixed texts: the first message opens the request, the second reports the session
        // created by Ok, and a closing text appears among the messages.
        assertTrue(listened.toString(), listened.size() > 2 && listened.get(0).startsWith("即将开启")
                && listened.get(1).startsWith("新建的session") && listened.contains("即将关闭："));
        assertEquals(4, collector.records().size());
        Map<String, List<JSONObject>> byRequest = new HashMap<>();
        for (String record : collector.records()) {
            JSONObject json = JSON.parseObject(record);
            assertEquals("op_request", json.getString("collection"));
            // Records are grouped by dataid; two groups of two show each request's start and end
            // records share an id.
            byRequest.computeIfAbsent(json.getString("dataid"), id -> new ArrayList<>()).add(json);
        }
        assertEquals(2, byRequest.size());
        for (List<JSONObject> pair : byRequest.values()) {
            assertEquals(pair.get(0).getString("requesturl"), pair.get(1).getString("requesturl"));
            assertTrue(pair.get(0).getString("requesturl").startsWith("/page?a="));
            // The first record of each group carries starttime and the second a non-negative
            // elapsedtime, both for the same request URL.
            assertTrue(pair.get(0).containsKey("starttime") && pair.get(1).getLongValue("elapsedtime") >= 0);
        }
    }

    /**
     * Creates a session on every GET, so the listener logs a new session for each request.
     */
    public static class Ok extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
            request.getSession(true);
            response.getWriter().write("ok");
        }
    }
}
