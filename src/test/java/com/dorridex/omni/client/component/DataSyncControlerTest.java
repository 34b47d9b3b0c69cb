/*
 * Checks DataSyncControler, which reads control documents from its bean table, finds the
 * enterprise and channel pairs in each listed table, and posts one runtask request per pair to the
 * control's remoteURL. setUp seeds one "order" control aimed at a local HTTP receiver and
 * order_head rows for pairs 1A, 1B and 2A. It also adds a dataenterprisecontrol entry with status
 * "0" for 2A, which the tests expect to be skipped. The tests check how currentStamp, running,
 * startTime and message change on success, on failure, and with several controls or datanames. The
 * receiver is stopped after each test.
 */
package com.dorridex.omni.client.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.dorridex.omni.client.entity.DataControlerBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import standin.HttpStandIn;
import support.TestContext;

public class DataSyncControlerTest {
    private final DataSyncControler controler = new DataSyncControler();
    private HttpStandIn target;
    private DBCollection controls;
    private MongoTemplate template;

    @Before
    public void setUp() throws Exception {
        template = TestContext.template("mongoTemplate");
        TestContext.reset();
        // The last argument is the return code the receiver answers with; "0" here, while the
        // receiver built later with "10000" answers with a failure code.
        target = new HttpStandIn(TestContext.freePort(), null, null, "0");
        // With 300 seconds of cross time, a later run asks for rows from 300000 ms before the
        // saved stamp, as the first test checks.
        controler.setCrossTime(300);
        controls = template.getCollection(controler.getBeanTable());
        controls.insert(control("order", target.url() + "sync"));
        orderHead(1, "A");
        orderHead(1, "B");
        orderHead(2, "A");
        // Status "0" for enterprise 2 on channel A keeps that pair out, so only 1A and 1B are
        // posted.
        template.getCollection("dataenterprisecontrol").insert(new BasicDBObject("dataname", "order")
                .append("ent_id", 2L).append("channel", "A").append("status", "0"));
    }

    @After
    public void tearDown() {
        target.stop();
    }

    /**
     * A control that is enabled with status "1", not running, lists only order_head and is ordered
     * by order_no 1.
     */
    private static BasicDBObject control(String dataname, String remoteURL) {
        return new BasicDBObject("dataname", dataname).append("method", "runtask").append("remoteURL", remoteURL)
                .append("tables", Arrays.asList("order_head")).append("status", "1").append("running", false)
                .append("order_no", 1);
    }

    private void orderHead(long entId, String channel) {
        template.getCollection("order_head").insert(new BasicDBObject("ent_id", entId)
                .append("channel_keyword", channel).append("timestamp", new Date()));
    }

    /**
     * Turns each received request into ent_id plus channel, such as "1A", after checking the
     * method name and that the session's ent_id equals the body's.
     */
    private List<String> posted() {
        List<String> pairs = new ArrayList<>();
        for (JSONObject request : target.received()) {
            JSONObject body = request.getJSONObject("body");
            assertEquals("runtask", request.getString("method"));
            assertEquals(body.getLongValue("ent_id"), JSONObject.parseObject(request.getString("session")).getLongValue("ent_id"));
            pairs.add(body.getLongValue("ent_id") + body.getString("channel_keyword"));
        }
        return pairs;
    }

    @Test
    public void syncsEnabledEnterpriseChannelsAndAdvancesTheStamp() throws Exception {
        assertEquals("0", controler.transfer(TestContext.session(1), "[\"order\"]").getReturncode());
        assertEquals(Arrays.asList("1A", "1B"), posted());
        // The first run has no saved stamp, so no timestamp filter is sent.
        assertFalse(target.received().get(0).getJSONObject("body").containsKey("timestamp"));
        DBObject control = controls.findOne();
        Date stamp = (Date) control.get("currentStamp");
        assertEquals(Boolean.FALSE, control.get("running"));
        // After a successful run running is back to false and message is an empty string.
        assertEquals("", control.get("message"));

        target.received().clear();
        orderHead(1, "B");
        controler.transfer(TestContext.session(1), "[\"order\"]");
        assertEquals(Arrays.asList("1A", "1B"), posted());
        // The new row for 1B makes both pairs post again; the timestamp sent is the saved stamp
        // minus 300 * 1000 ms, and the stamp then moves forward.
        assertEquals(stamp.getTime() - 300000, target.received().get(1).getJSONObject("body").getLongValue("timestamp"));
        assertTrue(((Date) controls.findOne().get("currentStamp")).after(stamp));
    }

    @Test
    public void failingTargetKeepsTheStampAndRecordsThePair() throws Exception {
        DBCollection enterprises = template.getCollection("dataenterprisecontrol");
        enterprises.insert(new BasicDBObject("dataname", "order").append("ent_id", 1L).append("channel", "A")
                .append("status", "1"));
        // The URL points at a free port with nothing listening, so each post is refused.
        controls.update(new BasicDBObject(), new BasicDBObject("$set", new BasicDBObject("remoteURL",
                "http://127.0.0.1:" + TestContext.freePort() + "/sync")));
        // After the failure no stamp is saved, and the connection error is recorded both on the
        // control and on the existing 1A entry.
        controler.transfer(TestContext.session(1), "[\"order\"]");

        DBObject control = controls.findOne();
        assertNull(control.get("currentStamp"));
        assertTrue(control.get("message").toString().contains("Connection refused"));
        DBObject pair = enterprises.findOne(new BasicDBObject("ent_id", 1L).append("channel", "A"));
        assertTrue(pair.get("message").toString().contains("Connection refused"));
        // the failure is not reset, so enterprise 1's other channel is left for the next run
        assertNull(enterprises.findOne(new BasicDBObject("ent_id", 1L).append("channel", "B")));

        // The second receiver answers "10000". With enterprise 1's entries removed, the failed run
        // creates a 1A entry with status "1" and a message made of a fixed prefix plus the request
        // JSON, and still saves no stamp.
        HttpStandIn refusing = new HttpStandIn(TestContext.freePort(), null, null, "10000");
        try {
            controls.update(new BasicDBObject(), new BasicDBObject("$set", new BasicDBObject("remoteURL", refusing.url())));
            enterprises.remove(new BasicDBObject("ent_id", 1L));
            controler.transfer(TestContext.session(1), "[\"order\"]");
            DBObject created = enterprises.findOne(new BasicDBObject("ent_id", 1L).append("channel", "A"));
            assertEquals("1", created.get("status"));
            String message = created.get("message").toString();
            assertTrue(message.startsWith("执行企业【1】的渠道【A】传输是异常:") && message.contains("\"httpMethod\":\"POST\""));
            assertNull(controls.findOne().get("currentStamp"));
        } finally {
            refusing.stop();
        }
    }

    @Test
    public void eachControlOfADatanameKeepsItsOwnState() throws Exception {
        // A second control for the same dataname with order_no 2; after one run each has its own
        // currentStamp.
        controls.insert(control("order", target.url() + "sync").append("order_no", 2));
        controler.transfer(TestContext.session(1), "[\"order\"]");
        for (DBObject control : controls.find()) {
            assertNotNull(control.get("currentStamp"));
        }

        Date started = new Date();
        // Control 1 has been running since now and control 2 since two hours ago. The run leaves
        // control 1's running flag and startTime untouched. It processes control 2 once, posting
        // 1A and 1B and ending with running false.
        controls.update(new BasicDBObject("order_no", 1), new BasicDBObject("$set", new BasicDBObject("running", true)
                .append("startTime", started)));
        controls.update(new BasicDBObject("order_no", 2), new BasicDBObject("$set", new BasicDBObject("running", true)
                .append("startTime", new Date(started.getTime() - 7200000))));
        target.received().clear();
        controler.transfer(TestContext.session(1), "[\"order\"]");
        assertEquals(Arrays.asList("1A", "1B"), posted());
        DBObject first = controls.findOne(new BasicDBObject("order_no", 1));
        assertEquals(Boolean.TRUE, first.get("running"));
        assertEquals(started, first.get("startTime"));
        assertEquals(Boolean.FALSE, controls.findOne(new BasicDBObject("order_no", 2)).get("running"));
    }

    @Test
    public void eachPairIsLoggedWithItsOwnResult() throws Exception {
        // Overrides onDataSpy to check that running is true while pairs are handled and to fail
        // every pair of enterprise 1.
        DataSyncControler failingFirst = new DataSyncControler() {
            @Override
            public void onDataSpy(DataControlerBean bean, long entID, String channel) throws Exception {
                assertEquals(Boolean.TRUE, controls.findOne().get("running"));
                if (entID == 1) {
                    throw new Exception("enterprise 1 down");
                }
                super.onDataSpy(bean, entID, channel);
            }
        };
        orderHead(3, "C");
        failingFirst.transfer(TestContext.session(1), "[\"order\"]");
        // Only 3C is posted: enterprise 1 fails, and 2A is disabled. The failure message goes on
        // enterprise 1's entry, no entry is created for enterprise 3, and the control keeps no
        // stamp but carries the message.
        assertEquals(Arrays.asList("3C"), posted());
        DBCollection enterprises = template.getCollection("dataenterprisecontrol");
        assertEquals("enterprise 1 down", enterprises.findOne(new BasicDBObject("ent_id", 1L)).get("message"));
        assertNull(enterprises.findOne(new BasicDBObject("ent_id", 3L)));
        assertNull(controls.findOne().get("currentStamp"));
        assertEquals("enterprise 1 down", controls.findOne().get("message"));
    }

    @Test
    public void allDatanamesRunAndStaleRunningFlagsAreReset() throws Exception {
        // The order control has been running for two hours. The stock control has been running
        // since now and is expected to stay running. The price control is disabled with status
        // "0".
        controls.update(new BasicDBObject(), new BasicDBObject("$set", new BasicDBObject("running", true)
                .append("startTime", new Date(System.currentTimeMillis() - 7200000))));
        controls.insert(control("stock", target.url() + "stock").append("running", true).append("startTime", new Date()));
        controls.insert(control("price", target.url() + "price").append("status", "0"));

        // An empty list covers every dataname, yet only order posts, and every request goes to
        // /sync.
        assertEquals("0", controler.transfer(TestContext.session(1), "[]").getReturncode());
        assertEquals(Arrays.asList("1A", "1B"), posted());
        for (JSONObject request : target.received()) {
            assertEquals("/sync", request.getString("path"));
        }
        DBObject order = controls.findOne(new BasicDBObject("dataname", "order"));
        assertEquals(Boolean.FALSE, order.get("running"));
        // The run writes a timeout of 1800000 ms, thirty minutes, onto the control.
        assertEquals(1800000L, order.get("timeout"));
        assertEquals(Boolean.TRUE, controls.findOne(new BasicDBObject("dataname", "stock")).get("running"));

        // A null session gives 50001 and an empty body gives 50003.
        assertEquals("50001", controler.transfer(null, "[]").getReturncode());
        assertEquals("50003", controler.transfer(TestContext.session(1), "").getReturncode());
    }
}
