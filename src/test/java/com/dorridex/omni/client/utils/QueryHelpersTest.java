/*
 * Covers OmdParameter's request parsing and its JSON written back, the Query that BaseStorageUtils
 * builds from that JSON, paging through service and direct data callbacks, and the RestUtils and
 * OmdRestUtils HTTP helpers. The parsing test feeds a JSON request to parseObject, reads it back,
 * and passes the result to baseCreateQueryFormJson to check the Mongo filter, sort and projection.
 * The paging test fakes 95 results served in pages of 40. The REST test talks to two HttpStandIn
 * servers on free ports, one answering return code 0 and one 10000, and stops both in finally.
 */
package com.dorridex.omni.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceResponse;
import com.calnotor.omd.common.util.BaseStorageUtils;
import com.dorridex.omni.client.query.VirtualTable;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ws.rs.core.MultivaluedMap;

import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import standin.HttpStandIn;
import support.TestContext;

public class QueryHelpersTest {

    @Test
    public void parsesRequestsAndGivesThemBack() {
        OmdParameter op = new OmdParameter();
        // The list names stamp as a date field, and "skip" is a key that must not appear in the
        // JSON written back. The operators are expected to be renamed: "<" to $lt, "<>" to $ne,
        // "in" to $in, while "like" is kept as given. PAGE_NO in upper case is still read as the
        // page number.
        op.parseObject(JSON.parseObject("{\"fields\":\"a,b\",\"order_field\":\"a,b\",\"order_direction\":\"desc\","
                + "\"PAGE_NO\":2,\"page_size\":10,\"stamp\":{\"$gte\":\"2026-12-01\",\"<\":\"2026/12/02\"},"
                + "\"qty\":{\"<>\":0},\"code\":{\"in\":[\"A\",\"B\"]},\"name\":{\"like\":\"ap%\"},\"skip\":1}"),
                List.of("stamp"), "skip");
        assertEquals(List.of("a", "b"), op.getFields());
        assertEquals(2, op.getPageNo());
        Map<?, ?> stamp = (Map<?, ?>) op.getParameter("stamp");
        assertTrue(stamp.get("$gte") instanceof Date && stamp.get("$lt") instanceof Date);
        assertEquals(Map.of("$ne", 0), op.getParameter("qty"));
        assertEquals(Map.of("$in", List.of("A", "B")), op.getParameter("code"));
        assertEquals(Map.of("like", "ap%"), op.getParameter("name"));

        // A single "desc" for two order fields must come back as "desc,asc", so the second field
        // defaults to ascending. Neither the skipped key nor page_no may appear in the output.
        JSONObject back = op.parseObject(true);
        assertEquals("a,b", back.getString("fields"));
        assertEquals("a,b", back.getString("order_field"));
        assertEquals("desc,asc", back.getString("order_direction"));
        assertEquals(10, back.getIntValue("page_size"));
        assertEquals(false, back.containsKey("skip") || op.parseObject(false).containsKey("page_no"));

        // The like pattern "ap%" must become the anchored regex ^\Qap\E.*, a prefix match with the
        // text quoted literally. Order a,b with desc,asc gives sort a:-1, b:1, and the fields give
        // a projection of 1 each.
        Query query = VirtualTable.getStorageUtils().baseCreateQueryFormJson(op.parseObject(false), null, false, false);
        DBObject filter = query.getQueryObject();
        assertEquals(new BasicDBObject("$ne", 0), filter.get("qty"));
        assertEquals(List.of("A", "B"), ((DBObject) filter.get("code")).get("$in"));
        assertEquals("^\\Qap\\E.*", ((Pattern) filter.get("name")).pattern());
        assertEquals(new BasicDBObject("a", -1).append("b", 1), query.getSortObject());
        assertEquals(new BasicDBObject("a", 1).append("b", 1), query.getFieldsObject());
    }

    @Test
    public void readsAPageAndKeepsUsingTheTemplate() {
        TestContext.reset();
        MongoTemplate template = TestContext.template("mongoTemplate");
        for (int i = 0; i < 10; i++) {
            template.insert(new BasicDBObject("n", i), "pages");
        }
        // Page 1 of size 5 over 10 documents returns 5, while a count with an empty Query still
        // sees all 10, so the limit applies only to the query that was built.
        Query query = new BaseStorageUtils(true, false).baseCreateQueryFormJson(
                JSON.parseObject("{\"page_no\":1,\"page_size\":5}"), null, false, false);
        assertEquals(5, template.find(query, Map.class, "pages").size());
        assertEquals(10, template.count(new Query(), "pages"));
    }

    @Test
    public void pagesThroughAHandlerUntilTheTotal() throws Exception {
        List<Integer> pages = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        OmdParameter op = new OmdParameter();
        // The handler answers page p with min(40, 95-(p-1)*40) rows, that is 40, 40 and 15, and
        // always reports a total of 95. The loop must therefore ask for pages 1, 2 and 3 and
        // gather 95 rows.
        op.onGetServiceDataList(TestContext.session(1), (session, params) -> {
            pages.add(params.getIntValue("page_no"));
            JSONObject data = new JSONObject();
            JSONArray page = new JSONArray();
            for (int i = 0; i < Math.min(40, 95 - (params.getIntValue("page_no") - 1) * 40); i++) {
                page.add(Map.of("n", i));
            }
            data.put("items", page);
            data.put("total_results", 95);
            return ServiceResponse.buildSuccess(data);
        }, "items", rows);
        assertEquals(List.of(1, 2, 3), pages);
        assertEquals(95, rows.size());

        OmdParameter direct = new OmdParameter();
        // This handler adds one row per call but reports a total of 95. The rows grow from 95 to
        // 98, three calls, so the number of calls follows from the total and not from how many
        // rows each call adds.
        direct.onGetDirectDataList(TestContext.session(1), (session, params, list) -> {
            list.add(new HashMap<>(params));
            return 95L;
        }, "items", rows);
        assertEquals(98, rows.size());
        try {
            // A failure response must surface as an exception that carries the response's message.
            new OmdParameter().onGetServiceDataList(TestContext.session(1),
                    (session, params) -> ServiceResponse.buildFailure(session, "50000", "remote down"), "items", rows);
            fail();
        } catch (Exception e) {
            assertEquals("remote down", e.getMessage());
        }
    }

    @Test
    public void restHelpersPostAndGetThroughThePool() throws Exception {
        // Neither server checks credentials. The second server answers with return code 10000, so
        // calls to it should be treated as failures.
        HttpStandIn remote = new HttpStandIn(TestContext.freePort(), null, null, "0");
        HttpStandIn refusing = new HttpStandIn(TestContext.freePort(), null, null, "10000");
        try {
            MultivaluedMap<String, String> params = new MultivaluedMapImpl();
            params.add("method", "query");
            JSONObject posted = JSON.parseObject(RestUtils.doPost(remote.url() + "items", params, "{\"a\":1}"));
            assertEquals("query", posted.getJSONObject("data").getString("method"));
            assertEquals(1, posted.getJSONObject("data").getJSONObject("body").getIntValue("a"));
            JSONObject got = JSON.parseObject(RestUtils.doGet(remote.url() + "items", params));
            assertEquals("GET", got.getJSONObject("data").getString("httpMethod"));

            // The result is read for path directly, so OmdRestUtils.doPost is expected to give
            // back the data object of the response. The four-argument form sets the Content-Type.
            assertEquals("/items", OmdRestUtils.doPost(remote.url() + "items", "{}").getString("path"));
            assertEquals("application/json",
                    OmdRestUtils.doPost(remote.url() + "items", null, "application/json", "{}").getString("contentType"));
            try {
                OmdRestUtils.doPost(refusing.url(), "{}");
                fail();
            } catch (Exception e) {
                // A non-zero return code must throw, with the whole response JSON as the message.
                assertTrue(e.getMessage().startsWith("{\"returncode\":\"10000\""));
            }
        } finally {
            remote.stop();
            refusing.stop();
        }
    }
}
