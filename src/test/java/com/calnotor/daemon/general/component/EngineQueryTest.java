/*
 * Runs onEngineQuery against a local search server that serves five fixed documents from a
 * temporary JSON file. Each test gets a fresh server on a free port, with the controller pointed
 * at its /solr/items core. The tests check the result shape, paging, the solr_logger entry, and
 * the codes for bad filters, an unreachable engine, a null session and null parameters.
 */
package com.calnotor.daemon.general.component;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceResponse;
import com.mongodb.DBObject;

import example.OrderController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.SolrStandIn;
import support.TestContext;

public class EngineQueryTest {
    private final OrderController controller = new OrderController();
    private SolrStandIn solr;
    private File documents;

    @Before
    public void setUp() throws Exception {
        TestContext.get();
        TestContext.reset();
        documents = File.createTempFile("solr", ".json");
        // Three names contain "apple" and only A1 has a price, so the tests can check matching,
        // paging and which fields are kept.
        Files.write(documents.toPath(), ("[{\"code\":\"A1\",\"name\":\"red apple\",\"price\":3},"
                + "{\"code\":\"A2\",\"name\":\"green apple\"},{\"code\":\"A3\",\"name\":\"apple pie\"},"
                + "{\"code\":\"P1\",\"name\":\"pear\"},{\"code\":\"P2\",\"name\":\"plum\"}]").getBytes(StandardCharsets.UTF_8));
        int port = TestContext.freePort();
        solr = new SolrStandIn(port, documents.getPath());
        controller.setEngineURL("http://127.0.0.1:" + port + "/solr/items");
    }

    @After
    public void tearDown() {
        solr.stop();
        documents.delete();
    }

    private JSONObject query(String params) throws Exception {
        ServiceResponse response = controller.onEngineQuery(TestContext.session(1), JSON.parseObject(params));
        assertEquals("0", response.getReturncode());
        // On success the data is expected to be a JSONObject holding total_results and an "order"
        // array.
        return (JSONObject) response.getData();
    }

    @Test
    public void queriesTheEngineByCodeOrNameWithPaging() throws Exception {
        JSONObject byCode = query("{\"code\":\"A1\"}");
        assertEquals(1L, byCode.get("total_results"));
        JSONObject row = byCode.getJSONArray("order").getJSONObject(0);
        // Rows carry code and name only; A1's price is dropped.
        assertEquals(Set.of("code", "name"), row.keySet());
        assertEquals("red apple", row.getString("name"));

        // Three matches with a page size of 2: page 1 holds 2 rows and page 2 holds the last one,
        // A3.
        JSONObject first = query("{\"name\":\"*apple*\",\"page_no\":1,\"page_size\":2}");
        JSONObject second = query("{\"name\":\"*apple*\",\"page_no\":2,\"page_size\":2}");
        assertEquals(3L, first.get("total_results"));
        assertEquals(2, first.getJSONArray("order").size());
        JSONArray last = second.getJSONArray("order");
        assertEquals(1, last.size());
        assertEquals("A3", last.getJSONObject(0).getString("code"));
        // A page size of 0 returns all three matches in one page.
        assertEquals(3, query("{\"name\":\"*apple*\",\"page_size\":0}").getJSONArray("order").size());

        DBObject logged = TestContext.template("LoggerOperation").getCollection("solr_logger")
                .findOne(JSON.parseObject("{\"queryText\":\"name:*apple*\"}", com.mongodb.BasicDBObject.class));
        // assertEquals compares boxed types, so totalCount must be stored as an int and rowCount
        // as a long.
        assertEquals(3, logged.get("totalCount"));
        assertEquals(3L, logged.get("rowCount"));
    }

    @Test
    public void wrongFiltersAndEnginesGive50000() throws Exception {
        // Supplying both code and name, or a filter on neither, gives the same 50000 message.
        for (String failing : new String[]{"{\"code\":\"A1\",\"name\":\"x\"}", "{\"price\":3}"}) {
            ServiceResponse response = controller.onEngineQuery(TestContext.session(1), JSON.parseObject(failing));
            assertEquals("50000", response.getReturncode());
            assertEquals("基于搜索引擎查找必须是条件编码[code]或名称[name]之一", response.getData());
        }
        // A new free port has no server behind it, so the request fails and the server-error
        // message is returned.
        controller.setEngineURL("http://127.0.0.1:" + TestContext.freePort() + "/solr/items");
        ServiceResponse down = controller.onEngineQuery(TestContext.session(1), JSON.parseObject("{\"code\":\"A1\"}"));
        assertEquals("50000", down.getReturncode());
        assertEquals("请求搜索数据服务器异常", down.getData());
        assertEquals("50001", controller.onEngineQuery(null, new JSONObject()).getReturncode());
        assertEquals("50003", controller.onEngineQuery(TestContext.session(1), null).getReturncode());
    }
}
