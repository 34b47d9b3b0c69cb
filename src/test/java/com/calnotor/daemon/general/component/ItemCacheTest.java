/*
 * Tests the item-business cache in BaseUpdateController using two stores: "omdOperation" holds
 * master data and "mongoTemplate" holds the cache. setUp writes, for enterprises 1 and 2, items I1
 * to I3 placed in organization O1 and position P1, along with the organization and position names.
 * Names are prefixed "one-" or "two-" so every cached row can be traced to its enterprise.
 * handleCached fills the cache for the session's enterprise. The argument-free handleRequest is
 * the scheduled pass, driven by the cache_reference timestamps and the cache_parameter lastdate.
 */
package com.calnotor.daemon.general.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calnotor.common.entity.RowMap;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import example.OrderBean;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import support.TestContext;

public class ItemCacheTest {
    /**
     * No overrides, so the base class's caching logic is tested as it is, under path "/omd/item".
     */
    private final BaseUpdateController<OrderBean> controller = new BaseUpdateController<OrderBean>("/omd/item") {
    };
    private MongoTemplate cache;

    @Before
    public void setUp() {
        TestContext.get();
        TestContext.reset();
        cache = TestContext.template("mongoTemplate");
        MongoTemplate master = TestContext.template("omdOperation");
        // A long loop variable stores ent_id as a Long, matching the 1L and 2L used in queries and
        // asserts.
        for (long ent = 1; ent <= 2; ent++) {
            String prefix = ent == 1 ? "one-" : "two-";
            for (String item : new String[]{"I1", "I2", "I3"}) {
                master.getCollection("item_base").insert(new BasicDBObject("ent_id", ent).append("code", item)
                        .append("brand_code", "BR").append("brand_name", prefix + "brand").append("source_cat_code", "C1")
                        .append("source_cat_name", prefix + "cat").append("name", prefix + item).append("spec", "1kg")
                        .append("uom", "bag"));
                master.getCollection("item_business").insert(new BasicDBObject("ent_id", ent).append("item_code", item)
                        .append("org_code", "O1").append("position_code", "P1").append("status", "1"));
            }
            master.getCollection("organization").insert(new BasicDBObject("ent_id", ent).append("code", "O1")
                    .append("name", prefix + "store"));
            master.getCollection("position").insert(new BasicDBObject("ent_id", ent).append("org_code", "O1")
                    .append("code", "P1").append("name", prefix + "shelf"));
        }
    }

    /**
     * The request needs both keys; the last test shows that leaving out either one throws.
     */
    private static Map<String, List<String>> inList(String... items) {
        Map<String, List<String>> inList = new HashMap<>();
        inList.put("item_code", List.of(items));
        inList.put("org_code", List.of("O1"));
        return inList;
    }

    private List<DBObject> cached(long ent) {
        // Reads the cached rows of one enterprise only.
        return cache.getCollection("cached_itembusiness").find(new BasicDBObject("ent_id", ent)).toArray();
    }

    @Test
    public void handleCachedReturnsTheEnterprisesOwnRows() {
        // Enterprise 1 is cached first, so the second call must not return its rows even though
        // the item codes overlap.
        controller.handleCached(TestContext.session(1), inList("I1"));
        List<RowMap> rows = controller.handleCached(TestContext.session(2), inList("I1", "I2"));
        // I1 and I2 for enterprise 2 give two rows, each filled from "two-" master data.
        assertEquals(2, rows.size());
        RowMap row = rows.get(0);
        assertEquals(2L, row.get("ent_id"));
        assertEquals("two-I1", row.get("item_name"));
        assertEquals("two-store", row.get("org_name"));
        assertEquals("two-shelf", row.get("position_name"));
        assertEquals("two-brand", row.get("brand_name"));
        // cat_code comes from source_cat_code and item_status from the business row's status.
        assertEquals("C1", row.get("cat_code"));
        assertEquals("two-cat", row.get("cat_name"));
        assertEquals("1kg", row.get("spec"));
        assertEquals("bag", row.get("uom"));
        assertEquals("1", row.get("item_status"));
        // Three reference rows, for I1, I2 and O1, and one parameter row for the enterprise.
        assertEquals(3, cache.getCollection("cache_reference").count(new BasicDBObject("ent_id", 2L)));
        assertEquals(1, cache.getCollection("cache_parameter").count(new BasicDBObject("ent_id", 2L)));
    }

    @Test
    public void scheduledPassRefreshesEachEnterpriseOnItsOwn() {
        controller.handleCached(TestContext.session(1), inList("I1"));
        controller.handleCached(TestContext.session(2), inList("I1"));
        // Taken before the timestamps are bumped, so an advanced lastdate is not before it.
        Date before = new Date();
        // new references: item I3 for enterprise 1, I2 for enterprise 2, both in organization O1
        cache.getCollection("cache_reference").updateMulti(new BasicDBObject("keyname", "org_code"),
                new BasicDBObject("$set", new BasicDBObject("timestamp", new Date())));
        cache.getCollection("cache_reference").insert(new BasicDBObject("ent_id", 1L).append("keyname", "item_code")
                .append("keyvalue", "I3").append("timestamp", new Date()));
        cache.getCollection("cache_reference").insert(new BasicDBObject("ent_id", 2L).append("keyname", "item_code")
                .append("keyvalue", "I2").append("timestamp", new Date()));
        // After the pass, enterprise 1 caches I1 and I3 and enterprise 2 caches I1 and I2, two
        // rows each, with names still taken from the right enterprise.
        controller.handleRequest();

        assertEquals(2, cached(1).size());
        assertEquals(2, cached(2).size());
        for (DBObject row : cached(2)) {
            assertEquals("two-" + row.get("item_code"), row.get("item_name"));
        }
        assertEquals("one-I3", cache.getCollection("cached_itembusiness")
                .findOne(new BasicDBObject("ent_id", 1L).append("item_code", "I3")).get("item_name"));
        // Every enterprise's lastdate must have moved past the moment before the refresh.
        for (DBObject parameter : cache.getCollection("cache_parameter").find().toArray()) {
            assertEquals(false, ((Date) parameter.get("lastdate")).before(before));
        }
    }

    @Test
    public void failedRefreshKeepsOnlyThatEnterprisesLastdate() {
        controller.handleCached(TestContext.session(1), inList("I1"));
        controller.handleCached(TestContext.session(2), inList("I1"));
        Date before = new Date();
        // Enterprise 1 loses its org_code reference, so its refresh fails and keeps the old
        // lastdate, while enterprise 2 still advances.
        cache.getCollection("cache_reference").remove(new BasicDBObject("ent_id", 1L).append("keyname", "org_code"));
        cache.getCollection("cache_reference").updateMulti(new BasicDBObject(),
                new BasicDBObject("$set", new BasicDBObject("timestamp", new Date())));
        controller.handleRequest();
        Date first = (Date) cache.getCollection("cache_parameter").findOne(new BasicDBObject("ent_id", 1L)).get("lastdate");
        Date second = (Date) cache.getCollection("cache_parameter").findOne(new BasicDBObject("ent_id", 2L)).get("lastdate");
        assertEquals(true, first.before(before));
        assertEquals(false, second.before(before));
    }

    @Test
    public void refreshNeedsItemAndOrgCodes() {
        Map<String, List<String>> noItems = new HashMap<>();
        noItems.put("org_code", List.of("O1"));
        Map<String, List<String>> noOrgs = new HashMap<>();
        noOrgs.put("item_code", List.of("I1"));
        for (Map<String, List<String>> request : List.of(noItems, noOrgs)) {
            try {
                // Each incomplete request must throw with the message that names the missing key.
                controller.handleRequest(TestContext.session(1), request);
                fail();
            } catch (Exception e) {
                assertEquals(request == noItems ? "request params must include item_code."
                        : "request params must include org_code.", e.getMessage());
            }
        }
        // Neither rejected request may leave any cached row.
        assertNull(cache.getCollection("cached_itembusiness").findOne());
    }
}
