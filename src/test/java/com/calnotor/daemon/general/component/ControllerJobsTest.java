/*
 * Drives an order controller through an anonymous subclass that records the parameters it is
 * queried with and the order numbers it works, in place of real work. Before each test the shared
 * context is reset, an HTTP receiver is started on a free port for user zt2, and a temporary
 * callback log is created. After each test the receiver is stopped and the log deleted. The tests
 * check return codes, the posted callback body, the callback log, the fixed dump and info files,
 * and the time_logger and error_logger collections.
 */
package com.calnotor.daemon.general.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceResponse;
import com.calnotor.common.entity.ServiceSession;
import com.dorridex.omni.client.utils.OmdParameter;
import com.mongodb.DBObject;

import example.OrderBean;
import example.OrderController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import standin.HttpStandIn;
import support.TestContext;

/**
 * receive with its logs and callback, the queries, runtask and infoConfig, through a caller's
 * subclass.
 */
public class ControllerJobsTest {
    /**
     * Gets every parameter that reaches onQuery without "boom"; lastQuery is routed through
     * onQuery too, so three successful query calls leave three entries.
     */
    private final List<OmdParameter> queried = new ArrayList<>();
    /**
     * Order numbers in the order onWork saw them.
     */
    private final List<String> worked = new ArrayList<>();
    private OrderController controller;
    private HttpStandIn receiver;
    private File callbackLog;
    private MongoTemplate loggers;

    @Before
    public void setUp() throws Exception {
        TestContext.get();
        // Reset before each test so logger counts, such as four error_logger rows, reflect only
        // that test's calls.
        TestContext.reset();
        loggers = TestContext.template("LoggerOperation");
        receiver = new HttpStandIn(TestContext.freePort(), "zt2", "secret", "0");
        callbackLog = File.createTempFile("callback", ".log");
        controller = new OrderController() {
            @Override
            protected JSONObject onQuery(ServiceSession session, OmdParameter param) {
                if (param.hasParameter("boom")) {
                    // Lets a test force a query failure; lastQuery with {"boom":1} is then
                    // expected to give code 50000 with this message as its data.
                    throw new IllegalStateException("query failed");
                }
                queried.add(param);
                return new JSONObject();
            }

            @Override
            protected JSONObject onLastQuery(ServiceSession session, OmdParameter param) {
                return onQuery(session, param);
            }

            @Override
            protected boolean onWork(ServiceSession session, Long requestID, BaseUserData userData, OrderBean row) {
                worked.add(row.getOrder_no());
                // W3 reports failure. A run over W1, W3 and W4 therefore returns 10000, while a
                // run over W2 alone returns 0.
                return !"W3".equals(row.getOrder_no());
            }
        };
        controller.setCallbackURL(receiver.url() + "callback");
        controller.setCallbackUser("zt2");
        controller.setCallbackPass("secret");
        // The callback log is the temp file, which the tests read back for masking and error text.
        controller.setCallbacklog(callbackLog.getPath());
    }

    @After
    public void tearDown() {
        receiver.stop();
        callbackLog.delete();
    }

    private static JSONObject data(ServiceResponse response) {
        // JSON.toJSON turns the response data into a JSONObject, so it can be read by key whatever
        // type it holds.
        return (JSONObject) JSON.toJSON(response.getData());
    }

    @Test
    public void receiveWithGuidPostsTheResultAndLogsTheCall() throws Exception {
        // Two orders under guid G-1; one callback is expected, carrying GUID G-1, Status S and
        // SourceSystem "ZT2", the upper-cased callback user.
        String request = "{\"guid\":\"G-1\",\"order\":[{\"order_no\":\"A1\",\"amount\":1},{\"order_no\":\"A2\",\"amount\":2}]}";
        assertEquals("0", controller.receive(TestContext.session(5), request).getReturncode());

        assertEquals(1, receiver.received().size());
        JSONObject row = receiver.received().get(0).getJSONObject("body").getJSONArray("row").getJSONObject(0);
        assertEquals("G-1", row.getString("GUID"));
        assertEquals("ZT2", row.getString("SourceSystem"));
        assertEquals("S", row.getString("Status"));
        String log = new String(Files.readAllBytes(callbackLog.toPath()), StandardCharsets.UTF_8);
        // The callback log must show the password as six stars and never in plain text.
        assertTrue(log.contains("Password:******") && log.contains("\"GUID\":\"G-1\"") && !log.contains("secret"));

        // The request text is expected verbatim in the dump file, and the info file must name
        // "<subclass>.receive" as the interface.
        assertTrue(new String(Files.readAllBytes(new File("/opt/order_dump.log").toPath()), StandardCharsets.UTF_8)
                .contains(request));
        String info = new String(Files.readAllBytes(new File("/opt/infoMessage.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(info.contains("\"itfname\":\"" + controller.getClass().getSimpleName() + ".receive\""));
        // One timing row, with ent_id 5 from session(5) and rowcount 2 for the two orders.
        DBObject time = loggers.getCollection("time_logger").findOne();
        assertEquals(5L, time.get("ent_id"));
        assertEquals(2L, time.get("rowcount"));
        assertNotNull(time.get("tid"));
        assertEquals(0, loggers.getCollection("error_logger").count());
    }

    @Test
    public void rejectedRowFailsTheCallbackAndIsLogged() throws Exception {
        // B1 has a negative amount, so the whole call returns 10000, and the detail names B1 with
        // its own message.
        ServiceResponse response = controller.receive(TestContext.session(5),
                "{\"guid\":\"G-2\",\"order\":[{\"order_no\":\"A1\",\"amount\":1},{\"order_no\":\"B1\",\"amount\":-1}]}");
        assertEquals("10000", response.getReturncode());
        JSONObject detail = data(response).getJSONArray("detailmessage").getJSONObject(0);
        assertEquals("B1", detail.getString("order_no"));
        assertEquals("order B1: amount must be positive", detail.getString("message"));

        JSONObject row = receiver.received().get(0).getJSONObject("body").getJSONArray("row").getJSONObject(0);
        // The callback is still posted, but with Status E and the fixed detail message that also
        // goes to error_logger.
        assertEquals("E", row.getString("Status"));
        assertEquals("数据请求发生异常，详细见明细!", row.getString("Message"));
        DBObject error = loggers.getCollection("error_logger").findOne();
        assertEquals(5L, error.get("ent_id"));
        assertEquals(controller.getClass().getName(), error.get("classname"));
        assertEquals("数据请求发生异常，详细见明细!", error.get("message"));
        assertTrue(error.get("stack").toString().contains("receive"));
        assertNotNull(error.get("sign"));
        assertNotNull(error.get("lid"));

        // A single order object rather than an array is accepted; this callback has Status S and
        // no Message, so the earlier failure does not carry over.
        controller.receive(TestContext.session(5), "{\"guid\":\"G-5\",\"order\":{\"order_no\":\"A3\",\"amount\":1}}");
        JSONObject next = receiver.received().get(1).getJSONObject("body").getJSONArray("row").getJSONObject(0);
        assertEquals(List.of("S", false), List.of(next.getString("Status"), next.containsKey("Message")));
    }

    @Test
    public void callbackFailuresOnlyReachTheCallbackLog() throws Exception {
        // A wrong password makes the receiver answer 401. Stopping the receiver then makes the
        // next post fail to connect. receive still returns 0 both times, and the failures appear
        // only in the callback log.
        controller.setCallbackPass("wrong");
        assertEquals("0", controller.receive(TestContext.session(5),
                "{\"guid\":\"G-3\",\"order\":{\"order_no\":\"A1\",\"amount\":1}}").getReturncode());
        receiver.stop();
        assertEquals("0", controller.receive(TestContext.session(5),
                "{\"guid\":\"G-4\",\"order\":{\"order_no\":\"A2\",\"amount\":1}}").getReturncode());

        assertEquals(0, receiver.received().size());
        String log = new String(Files.readAllBytes(callbackLog.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("401") && log.contains("refused"));
    }

    @Test
    public void receiveRejectsBadRequests() throws Exception {
        // Truncated JSON gives 10000 with a format-error prefix, a null session gives 50001, and a
        // request missing the order key or an empty one gives 50003. These four bad calls leave
        // four error rows.
        ServiceResponse malformed = controller.receive(TestContext.session(5), "{\"order\":[");
        assertEquals("10000", malformed.getReturncode());
        assertTrue(data(malformed).getString("message").startsWith("接收数据格式错误:"));
        assertEquals("50001", controller.receive(null, "{\"order\":[{\"order_no\":\"A1\"}]}").getReturncode());
        assertEquals("50003", controller.receive(TestContext.session(5), "{\"other\":[]}").getReturncode());
        assertEquals("50003", controller.receive(TestContext.session(5), "").getReturncode());
        assertEquals(4, loggers.getCollection("error_logger").count());
    }

    @Test
    public void queriesGetDatesAndWrapTheResult() throws Exception {
        // Mixes operator forms: ">=" is expected to come through as "$gte", and both range strings
        // and the millisecond number are expected to become Dates. The plain string and page_no 2
        // pass through unchanged.
        String request = "{\"order_date\":{\">=\":\"2026-12-01\",\"$lt\":\"2026-12-01 10:00:00\"},\"ORDER_DATE\":1796083200000,"
                + "\"shop_code\":\"S1\",\"fields\":\"order_no,amount\",\"page_no\":2,\"page_size\":5}";
        assertEquals("0", controller.query(TestContext.session(5), JSON.parseObject(request)).getReturncode());
        assertEquals("0", controller.extQuery(TestContext.session(5), JSON.parseObject(request)).getReturncode());
        assertEquals("0", controller.lastQuery(TestContext.session(5), JSON.parseObject(request)).getReturncode());
        assertEquals(3, queried.size());
        for (OmdParameter op : queried) {
            Map<?, ?> range = (Map<?, ?>) op.getParameter("order_date");
            assertTrue(range.get("$gte") instanceof Date && range.get("$lt") instanceof Date);
            assertEquals(new Date(1796083200000L), op.getParameter("ORDER_DATE"));
            assertEquals("S1", op.getParameter("shop_code"));
            assertEquals(2, op.getPageNo());
        }

        // A date string in the ISO "T" form is rejected with 50000.
        assertEquals("50000", controller.query(TestContext.session(5),
                JSON.parseObject("{\"order_date\":\"2026-12-01T10:00:00\"}")).getReturncode());
        assertEquals("50001", controller.query(null, new JSONObject()).getReturncode());
        assertEquals("50003", controller.extQuery(TestContext.session(5), null).getReturncode());
        ServiceResponse failed = controller.lastQuery(TestContext.session(5), JSON.parseObject("{\"boom\":1}"));
        assertEquals("50000", failed.getReturncode());
        assertEquals("query failed", failed.getData());
    }

    @Test
    public void runtaskWorksTheMatchingStoredRows() throws Exception {
        MongoTemplate template = TestContext.template("mongoTemplate");
        // Four stored rows, of which W2 alone has status 0; the filter {"status":"1"} should
        // select W1, W3 and W4.
        String[][] rows = {{"W1", "1"}, {"W2", "0"}, {"W3", "1"}, {"W4", "1"}};
        for (String[] values : rows) {
            OrderBean bean = new OrderBean();
            // Ids derived from the order numbers keep the four rows distinct.
            bean.setId(values[0].hashCode());
            bean.setOrder_no(values[0]);
            bean.setStatus(values[1]);
            template.save(bean, "orderBean");
        }
        assertEquals("10000", controller.runtask(TestContext.session(5), JSON.parseObject("{\"status\":\"1\"}")).getReturncode());
        assertEquals(3, worked.size());
        assertTrue(worked.containsAll(List.of("W1", "W3", "W4")));

        worked.clear();
        assertEquals("0", controller.runtask(TestContext.session(5), JSON.parseObject("{\"order_no\":\"W2\"}")).getReturncode());
        assertEquals(List.of("W2"), worked);
        assertEquals("50001", controller.runtask(null, new JSONObject()).getReturncode());
    }

    @Test
    public void infoConfigMasksThePassword() throws Exception {
        // Expected as key=value lines joined by CRLF, starting with identify, callbackURL and
        // callbackUser, with the password masked.
        String text = (String) controller.infoConfig(TestContext.session(5), null).getData();
        assertTrue(text.startsWith("identify=order\r\ncallbackURL=" + receiver.url() + "callback\r\ncallbackUser=zt2\r\n"));
        assertTrue(text.contains("callbackPass=******") && !text.contains("secret"));
    }
}
