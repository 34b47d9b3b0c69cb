/*
 * Drives the order controller's receive and query methods against a Mongo store that is emptied
 * before each test. The first test checks that valid rows are stored under the session's
 * enterprise id. It also checks that a row failing validation comes back in detailmessage and
 * leaves the stored rows alone. The second test checks that greater-than, equality and in-list
 * filters match integer and decimal amounts alike.
 */
package com.calnotor.daemon.general.component;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceResponse;

import example.OrderBean;
import example.OrderController;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import support.TestContext;

public class ReceiveTest {
    private OrderController controller;
    private MongoTemplate template;

    @Before
    public void setUp() {
        controller = TestContext.get().getBean("orderController", OrderController.class);
        template = TestContext.template("mongoTemplate");
        // Reset runs after the beans are fetched so each test starts with an empty orderBean
        // collection; the final count of 2 in the first test depends on it.
        TestContext.reset();
    }

    @Test
    public void goodRowsAreStoredAndRejectedRowsListed() throws Exception {
        ServiceResponse good = controller.receive(TestContext.session(7),
                "{\"order\":[{\"order_no\":\"A1\",\"amount\":3,\"ent_id\":99},{\"order_no\":\"A2\",\"amount\":4}]}");
        assertEquals("0", good.getReturncode());
        List<OrderBean> stored = template.findAll(OrderBean.class, "orderBean");
        assertEquals(2, stored.size());
        // The first row sent ent_id 99, yet the stored value is 7, the id of the session, so the
        // request body does not decide the enterprise.
        assertEquals(Long.valueOf(7), stored.get(0).getEnt_id());

        // The payload here is a single object rather than an array, and an amount of 0 is refused
        // with a message naming the order.
        ServiceResponse bad = controller.receive(TestContext.session(7),
                "{\"order\":{\"order_no\":\"B1\",\"amount\":0}}");
        assertEquals("10000", bad.getReturncode());
        JSONObject detail = ((JSONObject) JSON.toJSON(bad.getData())).getJSONArray("detailmessage").getJSONObject(0);
        assertEquals("B1", detail.getString("order_no"));
        assertEquals("order B1: amount must be positive", detail.getString("message"));
        assertEquals(2, template.count(null, "orderBean"));
    }

    @Test
    public void queriesMatchDecimalFilters() throws Exception {
        controller.receive(TestContext.session(7), "{\"order\":[{\"order_no\":\"Q2\",\"amount\":2},"
                + "{\"order_no\":\"Q3\",\"amount\":3},{\"order_no\":\"Q4\",\"amount\":4.5}]}");
        // Stored amounts are 2, 3 and 4.5: the bound 2.5 keeps Q3 and Q4, and the in-list value
        // 2.0 still matches the integer amount of Q2.
        assertEquals(List.of("Q3", "Q4"), orderNos("{\"amount\":{\">\":2.5}}"));
        assertEquals(List.of("Q4"), orderNos("{\"amount\":4.5}"));
        assertEquals(List.of("Q2", "Q4"), orderNos("{\"amount\":{\"in\":[2.0,4.5]}}"));
    }

    /**
     * The order numbers are sorted so the comparison does not depend on the order in which query
     * returns rows.
     */
    private List<String> orderNos(String request) throws Exception {
        JSONObject data = (JSONObject) JSON.toJSON(controller.query(TestContext.session(7), JSON.parseObject(request))
                .getData());
        return data.getJSONArray("order").stream().map(row -> ((JSONObject) row).getString("order_no")).sorted()
                .collect(Collectors.toList());
    }
}
