/*
 * Handles the rows a request carries under "order". Each row is validated: one with a non-positive
 * amount gets a message and is refused, and any other gets a new id and the request id and is
 * saved to the bean table. onWork sets status "done" and saves the row again. Both query paths add
 * the session's enterprise as a filter and return the matching rows with their count.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceSession;
import com.calnotor.common.util.UniqueID;
import com.calnotor.daemon.general.component.BaseServiceController;
import com.calnotor.daemon.general.component.BaseUserData;
import com.dorridex.omni.client.query.VirtualTable;
import com.dorridex.omni.client.utils.OmdParameter;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;

/**
 * A caller's interface controller: receives orders under the key "order", stores those with a
 * positive amount, and queries them back.
 */
public class OrderController extends BaseServiceController<OrderBean> {

    public OrderController() {
        super("/omd/order", 1, "order", "order_date");
    }

    @Override
    protected boolean onValid(ServiceSession session, Long requestID, BaseUserData userData, OrderBean row) {
        // The check is strict, so an amount of 0 fails and so does a negative one.
        return row.getAmount() > 0;
    }

    @Override
    protected boolean onAction(ServiceSession session, Long requestID, BaseUserData userData, OrderBean row) {
        if (!onValid(session, requestID, userData, row)) {
            row.setMessage(String.format("order %1$s: amount must be positive", row.getOrder_no()));
            return false;
        }
        // save upserts by _id, so a fresh id makes each accepted row a new document, even for an
        // order_no stored before.
        row.setId(UniqueID.getUniqueID());
        row.setRequestID(requestID);
        getTemplate().save(row, getBeanTable());
        return true;
    }

    @Override
    protected boolean onWork(ServiceSession session, Long requestID, BaseUserData userData, OrderBean row) {
        row.setStatus("done");
        // The id was set in onAction, so this save replaces that stored document.
        getTemplate().save(row, getBeanTable());
        return true;
    }

    @Override
    protected JSONObject onQuery(ServiceSession session, OmdParameter param) {
        param.addFilter("ent_id", session.getEnt_id());
        // There is no field renaming here, and both flags are false, so paging and case-blind
        // "like" depend only on how the shared utils were built. With the example's "fields", only
        // order_no, shop_code and amount are read back, plus _id.
        Query query = VirtualTable.getStorageUtils().baseCreateQueryFormJson(param.parseObject(false), null, false, false);
        List<OrderBean> rows = getTemplate().find(query, OrderBean.class, getBeanTable());
        JSONObject response = new JSONObject();
        // This counts the rows returned, which is the page size when paging applies.
        response.put("total_results", rows.size());
        response.put(getIdentify(), JSON.toJSON(rows));
        return response;
    }

    @Override
    protected JSONObject onExtQuery(ServiceSession session, OmdParameter param) {
        return onQuery(session, param);
    }
}
