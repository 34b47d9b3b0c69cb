package com.dorridex.omni.client.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceResponse;
import com.calnotor.common.entity.ServiceSession;
import com.calnotor.common.exception.ServiceException;
import com.dorridex.omni.client.entity.BaseDaemonBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import support.TestContext;

public class BaseServiceHandleTest {

    public static class ItemBean extends BaseDaemonBean {
        /**
         * Rows are matched on code, so a second transfer with the same codes updates the stored
         * documents instead of inserting new ones.
         */
        public static final String[] UNIQUE_KEYS = {"code"};
        private long id;
        private String code;
        private String name;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class GoodsBean extends ItemBean {
        /**
         * Each entry is one key group, either code alone or shop and barcode together written as
         * one comma-separated string. The goods tests expect a row to update a stored document
         * that matches on a complete group and to be inserted otherwise.
         */
        public static final String[] UNIQUE_KEYS = {"code", "shop, barcode"};
        private String shop;
        private String barcode;

        public String getShop() {
            return shop;
        }

        public void setShop(String shop) {
            this.shop = shop;
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }
    }

    /**
     * Accepts every row and does nothing per row, so the goods tests see only the key matching
     * done by the base class.
     */
    private final BaseServiceHandle<GoodsBean> goods = new BaseServiceHandle<GoodsBean>() {
        @Override
        protected boolean onBaseValid(ServiceSession session, String method, GoodsBean bean) {
            return true;
        }

        @Override
        protected void onRowAction(ServiceSession session, String method, Long idNumber, GoodsBean bean) {
        }
    };

    /**
     * Codes in the order onRowAction saw them; tests use it to show that rows are handled one by
     * one and that handling stops at the first invalid row.
     */
    private final List<String> worked = new ArrayList<>();
    private final List<String> rolledBack = new ArrayList<>();
    /**
     * When set, onSave throws before calling the base save, so a storage failure can be checked
     * without a broken database.
     */
    private boolean refuseSave;
    /**
     * waiting opens once the row with code W reaches onRowAction, and go holds that row there for
     * up to ten seconds until the main thread has finished a second request.
     */
    private final CountDownLatch waiting = new CountDownLatch(1);
    private final CountDownLatch go = new CountDownLatch(1);

    private final BaseServiceHandle<ItemBean> handle = new BaseServiceHandle<ItemBean>() {
        @Override
        protected boolean onBaseValid(ServiceSession session, String method, ItemBean bean) {
            // The message is cleared for a valid row, so only failing rows carry text into
            // detailmessage.
            bean.setMessage(bean.getName() == null ? "name missing for " + bean.getCode() : null);
            return bean.getName() != null;
        }

        @Override
        protected void onRowAction(ServiceSession session, String method, Long idNumber, ItemBean bean) throws InterruptedException {
            worked.add(bean.getCode());
            if ("W".equals(bean.getCode())) {
                waiting.countDown();
                go.await(10, TimeUnit.SECONDS);
            }
        }

        @Override
        protected JSONArray onSave(ServiceSession session, String method, Long idNumber, JSONArray dataList) throws Exception {
            if (refuseSave) {
                throw new ServiceException("10000", "unused", "item store closed");
            }
            return super.onSave(session, method, idNumber, dataList);
        }

        // Receives the beans already acted on when a later row fails; failuresStopTheRequest
        // expects only A here because B fails validation.
        @Override
        public void rollback(String method, List<ItemBean> successList) {
            successList.forEach(bean -> rolledBack.add(bean.getCode()));
        }
    };
    private MongoTemplate template;

    @Before
    public void setUp() {
        template = TestContext.template("mongoTemplate");
        TestContext.reset();
    }

    /**
     * Asserts success and that total_results equals the number of rows returned, then hands back
     * the array stored under the key itemBean.
     */
    private JSONArray rows(ServiceResponse response) {
        assertEquals("0", response.getReturncode());
        JSONObject data = (JSONObject) response.getData();
        assertEquals(data.getJSONArray("itemBean").size(), data.getIntValue("total_results"));
        return data.getJSONArray("itemBean");
    }

    @Test
    public void transferInsertsThenUpdatesByUniqueKey() throws Exception {
        String request = "{\"itemBean\":[{\"code\":\"A\",\"name\":\"apple\"},{\"code\":\"B\",\"name\":\"pear\"}]}";
        JSONArray first = rows(handle.transfer(TestContext.session(3), request));
        assertEquals("I", first.getJSONObject(0).getString("flag"));
        assertNotEquals(0, first.getJSONObject(0).getLongValue("id"));

        JSONArray second = rows(handle.transfer(TestContext.session(3), request.replace("pear", "plum")));
        // onRowAction runs for every row on both passes, which gives A, B, A, B.
        assertEquals(List.of("A", "B", "A", "B"), worked);
        List<ItemBean> stored = template.findAll(ItemBean.class, "itemBean");
        assertEquals(2, stored.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("U", second.getJSONObject(i).getString("flag"));
            assertEquals(first.getJSONObject(i).getLongValue("id"), second.getJSONObject(i).getLongValue("id"));
            // The second pass updates in place: same ids, flag U, still two documents, and B now
            // carries the name plum and the ent_id 3 from the session.
            assertEquals(first.getJSONObject(i).getLongValue("id"), stored.get(i).getId());
        }
        assertEquals("plum", stored.get(1).getName());
        assertEquals(Long.valueOf(3), stored.get(1).getEnt_id());
    }

    @Test
    public void duplicatesInOneRequestLeaveOneRow() throws Exception {
        JSONArray saved = rows(handle.transfer(TestContext.session(3),
                "{\"itemBean\":[{\"code\":\"A\",\"name\":\"one\"},{\"code\":\"A\",\"name\":\"two\"}]}"));
        // The second A matches the A inserted just before it in the same request, so it is flagged
        // U and its name two is the one kept.
        assertEquals("I", saved.getJSONObject(0).getString("flag"));
        assertEquals("U", saved.getJSONObject(1).getString("flag"));
        List<ItemBean> stored = template.findAll(ItemBean.class, "itemBean");
        assertEquals(1, stored.size());
        assertEquals("two", stored.get(0).getName());
    }

    @Test
    public void concurrentRequestsKeepTheirOwnDuplicates() throws Exception {
        // The background request sends A, W, A and pauses at W while the main thread transfers B.
        // When it resumes, its third row must still match its own first A and be flagged U. That
        // leaves three documents: A, W and B.
        FutureTask<ServiceResponse> first = new FutureTask<>(() -> handle.transfer(TestContext.session(3),
                "{\"itemBean\":[{\"code\":\"A\",\"name\":\"a\"},{\"code\":\"W\",\"name\":\"w\"},{\"code\":\"A\",\"name\":\"b\"}]}"));
        new Thread(first).start();
        assertTrue(waiting.await(10, TimeUnit.SECONDS));
        rows(handle.transfer(TestContext.session(3), "{\"itemBean\":[{\"code\":\"B\",\"name\":\"b\"}]}"));
        go.countDown();
        assertEquals("U", rows(first.get(10, TimeUnit.SECONDS)).getJSONObject(2).getString("flag"));
        assertEquals(3, template.count(null, "itemBean"));
    }

    @Test
    public void failuresStopTheRequest() throws Exception {
        // B has no name, so validation fails: A, already acted on, is rolled back, C is never
        // reached, and nothing is stored.
        ServiceResponse failed = handle.transfer(TestContext.session(3),
                "{\"itemBean\":[{\"code\":\"A\",\"name\":\"a\"},{\"code\":\"B\"},{\"code\":\"C\",\"name\":\"c\"}]}");
        assertEquals("10000", failed.getReturncode());
        JSONArray detail = ((JSONObject) JSON.toJSON(failed.getData())).getJSONArray("detailmessage");
        assertEquals(1, detail.size());
        assertEquals("name missing for B", detail.getJSONObject(0).getString("message"));
        assertEquals(List.of("A"), worked);
        assertEquals(List.of("A"), rolledBack);
        assertEquals(0, template.count(null, "itemBean"));

        // A body without the itemBean key gives 50003, and a null session gives 50001.
        assertEquals("50003", handle.transfer(TestContext.session(3), "{\"other\":[]}").getReturncode());
        assertEquals("50001", handle.transfer(null, "{\"itemBean\":[]}").getReturncode());

        refuseSave = true;
        ServiceResponse refused = handle.transfer(TestContext.session(3), "{\"itemBean\":[{\"code\":\"D\",\"name\":\"d\"}]}");
        assertEquals("10000", refused.getReturncode());
        // The reported message is a fixed prefix followed by the text of the ServiceException
        // thrown from onSave.
        assertEquals("数据处理失败:item store closed", ((JSONObject) JSON.toJSON(refused.getData())).getString("message"));
    }

    @Test
    public void doAddUpsertsByTheFirstUniqueKey() throws Exception {
        ItemBean bean = new ItemBean();
        bean.setEnt_id(3L);
        bean.setCode("A");
        bean.setName("first");
        // doAdd takes the id field name and then key field names; this first call inserts and
        // returns the new id.
        long id = handle.doAdd(bean, "id", "code");
        assertTrue(id > 0);

        ItemBean again = new ItemBean();
        again.setEnt_id(3L);
        again.setCode("A");
        again.setName("second");
        // The name differs but code matches, so the same id comes back and the stored name becomes
        // second, leaving one document.
        assertEquals(id, handle.doAdd(again, "id", "code", "name"));
        ItemBean stored = template.findById(id, ItemBean.class, "itemBean");
        assertEquals("second", stored.getName());
        assertEquals(1, template.count(null, "itemBean"));
        try {
            // Calling with no key names fails with a message naming the bean class and
            // UNIQUE_KEYS.
            handle.doAdd(again, "id");
            fail();
        } catch (Exception e) {
            assertEquals("请指定保存的Bean【ItemBean】的关键字【UNIQUE_KEYS】", e.getMessage());
        }
    }

    /**
     * Looks up a goods document by code, returning null when no document has that code.
     */
    private GoodsBean storedGoods(String code) {
        return template.findOne(Query.query(Criteria.where("code").is(code)), GoodsBean.class, "goodsBean");
    }

    @Test
    public void eachUniqueKeyGroupMatchesOnItsOwn() throws Exception {
        // G1 is stored first with shop S and barcode B1 so later rows can be checked against it.
        JSONObject g1 = (JSONObject) goods.transfer(TestContext.session(3),
                "{\"goodsBean\":[{\"code\":\"G1\",\"shop\":\"S\",\"barcode\":\"B1\"}]}").getData();
        long g1Id = g1.getJSONArray("goodsBean").getJSONObject(0).getLongValue("id");

        JSONObject data = (JSONObject) goods.transfer(TestContext.session(3), "{\"goodsBean\":["
                + "{\"code\":\"G14\",\"shop\":\"S\",\"barcode\":\"DUP\"},"
                + "{\"code\":\"G15\",\"shop\":\"S\",\"barcode\":\"DUP\"},"
                + "{\"code\":\"G16\",\"shop\":\"S\"},"
                + "{\"code\":\"S-B9\",\"shop\":\"T\",\"barcode\":\"Z\"},"
                + "{\"code\":\"G20\",\"shop\":\"S\",\"barcode\":\"B9\"}]}").getData();
        JSONArray saved = data.getJSONArray("goodsBean");
        List<String> flags = new ArrayList<>();
        saved.forEach(row -> flags.add(((JSONObject) row).getString("flag")));
        assertEquals(List.of("I", "U", "I", "I", "I"), flags);

        assertEquals(5, template.count(null, "goodsBean"));
        assertEquals(null, storedGoods("G14"));
        assertEquals(saved.getJSONObject(0).getLongValue("id"), storedGoods("G15").getId());
        assertEquals("DUP", storedGoods("G15").getBarcode());
        assertEquals(null, storedGoods("G16").getBarcode());
        long g16Id = storedGoods("G16").getId();
        assertNotEquals(g1Id, g16Id);
        assertEquals(g1Id, storedGoods("G1").getId());
        assertEquals("B1", storedGoods("G1").getBarcode());

        // G17 sends an empty barcode with shop S and is expected to take the id of G16, whose
        // barcode was never set, so the count stays at five.
        JSONObject g17 = (JSONObject) goods.transfer(TestContext.session(3),
                "{\"goodsBean\":[{\"code\":\"G17\",\"shop\":\"S\",\"barcode\":\"\"}]}").getData();
        assertEquals(g16Id, g17.getJSONArray("goodsBean").getJSONObject(0).getLongValue("id"));
        assertEquals(5, template.count(null, "goodsBean"));
        assertEquals(g16Id, storedGoods("G17").getId());
    }

    private GoodsBean newGoods(String code, String barcode) {
        GoodsBean bean = new GoodsBean();
        bean.setEnt_id(3L);
        bean.setCode(code);
        bean.setShop("T");
        bean.setBarcode(barcode);
        return bean;
    }

    @Test
    public void doAddTrimsTheKeyNames() throws Exception {
        // The key name has a space after its comma; D1 and D5 differ on barcode and get separate
        // ids, and repeating D5 returns its id, so both parts of the group are used.
        long d1Id = goods.doAdd(newGoods("D1", "X1"), "id", "shop, barcode");
        long d5Id = goods.doAdd(newGoods("D5", "X9"), "id", "shop, barcode");
        assertNotEquals(d1Id, d5Id);
        assertEquals(d1Id, storedGoods("D1").getId());
        assertEquals("X1", storedGoods("D1").getBarcode());
        assertEquals(d5Id, goods.doAdd(newGoods("D5", "X9"), "id", "shop, barcode"));
        assertEquals(2, template.count(null, "goodsBean"));
    }
}
