/*
 * Checks a two-table join built on VirtualQuery against the in-memory MongoDB, which is refilled
 * before each test with three orders and two shops. The nested subclass passes the orders table,
 * joined through shop_code, and the shops table, joined through code, to init together with a
 * MongoStorageOperations over the shared template. One test filters on the shops side and then
 * also narrows on the orders side. The other first asks with bare field names that only orders
 * holds, then reuses the same query object for a join.
 */
package com.dorridex.omni.client.query;

import static org.junit.Assert.assertEquals;

import com.calnotor.omd.storage.MongoStorageOperations;
import com.dorridex.omni.client.utils.OmdParameter;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import support.TestContext;

public class VirtualQueryTest {

    /** A caller's join of orders (by shop_code) and shops (by code). */
    static class OrderShopQuery extends VirtualQuery<VirtualTable> {
        OrderShopQuery(MongoTemplate template) {
            // Each table's first name after the table name is its join field, and every name after
            // that becomes its field list: orders exposes id, order_no and shop_code; shops
            // exposes code and name.
            init(table("orders", "shop_code", "id", "order_no", "shop_code"), table("shops", "code", "code", "name"),
                    new MongoStorageOperations(template));
        }

        private static VirtualTable table(String name, String referField, String... fields) {
            VirtualTable table = new VirtualTable(referField);
            table.setTabname(name);
            // List.of gives an unmodifiable list, so it is copied into an ArrayList before the
            // table receives it.
            table.setTablefields(new ArrayList<>(List.of(fields)));
            return table;
        }
    }

    private MongoTemplate template;

    @Before
    public void setUp() {
        template = TestContext.template("mongoTemplate");
        // Drops the service, logger and master databases so that the counts asserted below see
        // only the rows inserted here.
        TestContext.reset();
        // Each entry is id, order number and shop code: N-1 and N-2 belong to S1 (North), X-1 to
        // S2 (South).
        String[][] orders = {{"1", "N-1", "S1"}, {"2", "N-2", "S1"}, {"3", "X-1", "S2"}};
        for (String[] order : orders) {
            template.getCollection("orders").insert(new BasicDBObject("id", order[0]).append("order_no", order[1])
                    .append("shop_code", order[2]));
        }
        template.getCollection("shops").insert(new BasicDBObject("code", "S1").append("name", "North"));
        template.getCollection("shops").insert(new BasicDBObject("code", "S2").append("name", "South"));
    }

    @Test
    public void joinsThroughTheFilteredSide() {
        OmdParameter op = new OmdParameter();
        op.setQueryFields("orders.order_no", "shops.name");
        op.addFilter("shops.name", "North");
        List<Map<String, Object>> rows = new OrderShopQuery(template).query(op);
        // The name filter selects shop S1, which has two orders, so two joined rows are expected.
        assertEquals(2, rows.size());
        Set<String> orderNos = new HashSet<>();
        for (Map<String, Object> row : rows) {
            // A row holds only the requested fields, keyed by the bare field name without its
            // table prefix.
            assertEquals(Set.of("order_no", "name"), row.keySet());
            assertEquals("North", row.get("name"));
            orderNos.add(row.get("order_no").toString());
        }
        assertEquals(Set.of("N-1", "N-2"), orderNos);

        // The shop filter stays on the parameter, so the two filters together leave only N-2 of
        // North: one row.
        op.addFilter("orders.order_no", "N-2");
        assertEquals(1, new OrderShopQuery(template).query(op).size());
    }

    @Test
    public void oneTableAnswersAloneAndTheQueryStillJoinsAfterwards() {
        OrderShopQuery query = new OrderShopQuery(template);
        OmdParameter op = new OmdParameter();
        // Bare names with no table prefix; only orders has these fields, and shop S2 has exactly
        // one order, X-1.
        op.setQueryFields("order_no");
        op.addFilter("shop_code", "S2");
        List<Map<String, Object>> rows = query.query(op);
        assertEquals(1, rows.size());
        assertEquals("X-1", rows.get(0).get("order_no"));

        OmdParameter join = new OmdParameter();
        join.setQueryFields("orders.order_no", "shops.name");
        join.addFilter("shops.name", "South");
        // The same instance is reused for a join, so the earlier single-table call must not stop
        // it from joining. South has only X-1.
        rows = query.query(join);
        assertEquals(1, rows.size());
        assertEquals(Map.of("order_no", "X-1", "name", "South"), rows.get(0));
    }
}
