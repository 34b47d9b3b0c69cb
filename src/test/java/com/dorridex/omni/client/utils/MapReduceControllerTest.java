package com.dorridex.omni.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calnotor.common.entity.RowMap;
import com.mongodb.BasicDBObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import support.TestContext;

public class MapReduceControllerTest {
    private final MapReduceController controller = new MapReduceController();
    private MongoTemplate template;

    @Before
    public void setUp() {
        template = TestContext.template("mongoTemplate");
        TestContext.reset();
        int[][] sales = {{1, 2, 5, 8}, {1, 3, 9, 6}, {1, 4, 7, 7}, {2, 10, 1, 3}, {2, 1, 2, 4}};
        for (int[] sale : sales) {
            template.insert(new BasicDBObject("shop", "s" + sale[0]).append("qty", sale[1]).append("price", sale[2])
                    .append("cost", sale[3]).append("n", 1), "sales");
        }
    }

    private static double value(RowMap row, String field) {
        return ((Number) row.get(field)).doubleValue();
    }

    @Test
    public void groupsAndAggregatesPerShop() throws Exception {
        List<RowMap> rows = controller.handleRequest(template, new Query(), "sales", "shop",
                "qty:Sum", "price:Max", "cost:Min", "n:Count");
        assertEquals(2, rows.size());
        RowMap s1 = rows.get(0);
        assertEquals("s1", s1.get("shop"));
        assertEquals(9, value(s1, "qty"), 0);
        assertEquals(9, value(s1, "price"), 0);
        assertEquals(6, value(s1, "cost"), 0);
        assertEquals(3, value(s1, "n"), 0);
        assertEquals(3, value(s1, "count"), 0);
        assertEquals(11, value(rows.get(1), "qty"), 0);
        assertEquals(3, value(rows.get(1), "cost"), 0);

        RowMap minPrice = controller.handleRequest(template, new Query(Criteria.where("shop").is("s1")), "sales",
                "shop", "price:Min").get(0);
        assertEquals(5, value(minPrice, "price"), 0);
    }

    @Test
    public void emptyGroupAndDefaultKindsCoverAllDocuments() throws Exception {
        List<RowMap> rows = controller.handleRequest(template, new Query(Criteria.where("qty").gt(1)), "sales", "",
                "qty", "price:Other", "cost:Max");
        assertEquals(1, rows.size());
        assertEquals(19, value(rows.get(0), "qty"), 0);
        assertEquals(22, value(rows.get(0), "price"), 0);
        assertEquals(8, value(rows.get(0), "cost"), 0);
        assertEquals(4, value(rows.get(0), "count"), 0);
        try {
            controller.handleRequest(template, new Query(), "sales", "shop");
            fail();
        } catch (Exception e) {
            assertEquals("必须指定聚合字段!", e.getMessage());
        }
    }
}
