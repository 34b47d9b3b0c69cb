package com.dorridex.omni.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calnotor.common.entity.RowMap;
import com.mongodb.BasicDBObject;

import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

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
        // Each entry is shop number, qty, price and cost, and every document also gets n=1. Shop
        // s1 has qty 2,3,4, price 5,9,7 and cost 8,6,7; s2 has qty 10,1, price 1,2 and cost 3,4.
        int[][] sales = {{1, 2, 5, 8}, {1, 3, 9, 6}, {1, 4, 7, 7}, {2, 10, 1, 3}, {2, 1, 2, 4}};
        for (int[] sale : sales) {
            template.insert(new BasicDBObject("shop", "s" + sale[0]).append("qty", sale[1]).append("price", sale[2])
                    .append("cost", sale[3]).append("n", 1), "sales");
        }
    }

    /**
     * Aggregated values are compared as doubles because their numeric type is not fixed.
     */
    private static double value(RowMap row, String field) {
        return ((Number) row.get(field)).doubleValue();
    }

    @Test
    public void groupsAndAggregatesPerShop() throws Exception {
        List<RowMap> rows = controller.handleRequest(template, new Query(), "sales", "shop",
                "qty:Sum", "price:Max", "cost:Min", "n:Count");
        // Two shops give two rows, and s1 is expected first.
        assertEquals(2, rows.size());
        RowMap s1 = rows.get(0);
        assertEquals("s1", s1.get("shop"));
        // For s1, Sum of qty is 2+3+4=9, Max of price is 9, Min of cost is 6, and Count of n is 3;
        // the extra count field holds the same 3.
        assertEquals(9, value(s1, "qty"), 0);
        assertEquals(9, value(s1, "price"), 0);
        assertEquals(6, value(s1, "cost"), 0);
        assertEquals(3, value(s1, "n"), 0);
        assertEquals(3, value(s1, "count"), 0);
        // For s2, qty is 10+1=11 and the minimum cost is min(3,4)=3.
        assertEquals(11, value(rows.get(1), "qty"), 0);
        assertEquals(3, value(rows.get(1), "cost"), 0);

        // With the query limited to s1, Min of price over 5, 9 and 7 gives 5.
        RowMap minPrice = controller.handleRequest(template, new Query(Criteria.where("shop").is("s1")), "sales",
                "shop", "price:Min").get(0);
        assertEquals(5, value(minPrice, "price"), 0);
    }

    @Test
    public void averagesAndCountsAlsoForSingleRowGroups() throws Exception {
        int[][] sales = {{1, 10, 1}, {1, 20, 2}, {1, 30, 3}, {2, 7, 5}};
        for (int[] sale : sales) {
            template.insert(new BasicDBObject("shop", "s" + sale[0]).append("price", sale[1]).append("qty", sale[2]),
                    "prices");
        }
        List<RowMap> rows = controller.handleRequest(template, new Query(), "prices", "shop", "price:Avg", "qty:Count");
        assertEquals(List.of(20.0, 3.0, 3.0), List.of(value(rows.get(0), "price"), value(rows.get(0), "qty"),
                value(rows.get(0), "count")));
        assertEquals(List.of(7.0, 1.0, 1.0), List.of(value(rows.get(1), "price"), value(rows.get(1), "qty"),
                value(rows.get(1), "count")));

        // MongoDB may reduce values that are themselves reduced.
        Map<String, Object> dataMap = Map.of("groupList", List.of("shop"),
                "aggrList", Map.of("qty", MapReduceAggregation.Count));
        // getReduceSection yields JavaScript that defines Reduce. Reducing the partials
        // {count:2,qty:2} and {count:1,qty:1} must give 3 for both fields, so Count adds the
        // partial counts instead of counting the two entries.
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
        engine.eval(controller.getReduceSection(dataMap));
        engine.eval("var again = Reduce({}, [{count:2,qty:2}, {count:1,qty:1}]);");
        assertEquals(List.of(3, 3), List.of(((Number) engine.eval("again.count")).intValue(),
                ((Number) engine.eval("again.qty")).intValue()));
    }

    @Test
    public void emptyGroupAndDefaultKindsCoverAllDocuments() throws Exception {
        // An empty group field yields one row over every document with qty>1: qty 2,3,4,10. A bare
        // "qty" is expected to sum to 19, "price:Other" to sum 5+9+7+1=22, Max of cost over
        // 8,6,7,3 to give 8, and the count to be 4.
        List<RowMap> rows = controller.handleRequest(template, new Query(Criteria.where("qty").gt(1)), "sales", "",
                "qty", "price:Other", "cost:Max");
        assertEquals(1, rows.size());
        assertEquals(19, value(rows.get(0), "qty"), 0);
        assertEquals(22, value(rows.get(0), "price"), 0);
        assertEquals(8, value(rows.get(0), "cost"), 0);
        assertEquals(4, value(rows.get(0), "count"), 0);
        try {
            // A call with no field:Kind argument must throw, and its message is compared verbatim.
            controller.handleRequest(template, new Query(), "sales", "shop");
            fail();
        } catch (Exception e) {
            assertEquals("必须指定聚合字段!", e.getMessage());
        }
    }
}
