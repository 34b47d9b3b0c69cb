/*
 * Runs incremental data syncs driven by control records in the bean table. For each dataname it
 * frees runs stuck past their timeout and takes the enabled controls that are not running. It then
 * finds the ent_id and channel_keyword pairs whose rows in the control's tables changed since
 * currentStamp minus crossTime, and posts one request per pair to the control's remote service.
 * Each control is flagged running around its calls, and each pair's outcome is written to
 * dataenterprisecontrol. transfer runs the datanames it is given, or all of them through
 * onDataSpy().
 */
package com.dorridex.omni.client.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceResponse;
import com.calnotor.common.entity.ServiceSession;
import com.calnotor.omd.common.component.BasicComponentService;
import com.dorridex.omni.client.utils.RestUtils;
import com.dorridex.omni.client.entity.DataControlerBean;
import com.dorridex.omni.client.intf.DataSyncService;
import com.dorridex.omni.client.query.VirtualTable;
import com.dorridex.omni.client.utils.OmdParameter;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * 数据同步控制
 */
public class DataSyncControler extends BasicComponentService<DataControlerBean> implements DataSyncService {

    /**
     * 时间戳回退的秒数
     */
    private long crossTime;

    /**
     * Value is in seconds. The row grouping and the remote filter both start from currentStamp
     * minus crossTime*1000 ms; for example, 60 moves a 10:00:00 stamp back to 09:59:00, so rows
     * near the boundary are read again.
     */
    public long getCrossTime() {
        return crossTime;
    }

    public void setCrossTime(long crossTime) {
        this.crossTime = crossTime;
    }

    /**
     * 企业/渠道未被停用（不存在status为0的控制记录）时返回true
     */
    private boolean isEnable(String dataname, long entID, String channel) {
        // A control record with status "0" disables the pair, and a pair with no record at all
        // counts as enabled. An empty channel drops the channel filter, so any disabled record of
        // that enterprise and dataname blocks it.
        OmdParameter opEnterprise = new OmdParameter();
        opEnterprise.addFilter("dataname", dataname);
        opEnterprise.addFilter("ent_id", entID);
        if (!StringUtils.isEmpty(channel))
            opEnterprise.addFilter("channel", channel);
        opEnterprise.addFilter("status", "0");

        Query query = VirtualTable.getStorageUtils().baseCreateQueryFormJson(opEnterprise.parseObject(false), null, false, false);
        long rowCount = getTemplate().count(query, "dataenterprisecontrol");
        if (rowCount > 0)
            return false;

        return true;
    }

    /**
     * 记录企业/渠道的同步结果，失败时不存在则新增记录
     */
    private void onLoggerSpy(String dataname, long entID, String channel, String note, boolean successful, String errMessage) {
        // Only failures create a record, and the upsert inserts status "1", so a logged failure
        // never disables the pair through isEnable. A success only updates an existing record, and
        // the caller passes an empty message for it.
        boolean upsert = !successful;

        OmdParameter opEnterprise = new OmdParameter();
        opEnterprise.addFilter("dataname", dataname);
        opEnterprise.addFilter("ent_id", entID);
        if (!StringUtils.isEmpty(channel))
            opEnterprise.addFilter("channel", channel);

        Query query = VirtualTable.getStorageUtils().baseCreateQueryFormJson(opEnterprise.parseObject(false), null, false, false);
        Update update = new Update();
        update.set("message", errMessage);
        update.set("timestamp", new Date());
        if (upsert) {
            update.setOnInsert("status", "1");
            update.setOnInsert("note", "");
            update.setOnInsert("order_no", 1);

            FindAndModifyOptions option = new FindAndModifyOptions();
            option.returnNew(true);
            option.upsert(true);
            getTemplate().findAndModify(query, update, option, Map.class, "dataenterprisecontrol");
        } else {
            getTemplate().updateFirst(query, update, "dataenterprisecontrol");
        }
    }

    /**
     * 同步所有启用的数据
     */
    public void onDataSpy() {
        // Runs each distinct dataname that has at least one control with status "1".
        OmdParameter opControl = new OmdParameter();
        opControl.setOrderFields("order_no");
        opControl.addFilter("status", "1");

        Query query = VirtualTable.getStorageUtils().baseCreateQueryFormJson(opControl.parseObject(false), null, false, false);
        List<?> dataList = getTemplate().getCollection(getBeanTable()).distinct("dataname", query.getQueryObject());
        for (Object current : dataList) {
            onDataSpy(current.toString());
        }
    }

    /**
     * 运行超时的任务重置为未运行
     */
    private void onVerifyTimeout(String dataname) {
        // Frees controls left running longer than their timeout, so the running=false filter in
        // onDataSpy(dataname) picks them up again.
        Date currentTime = new Date();
        OmdParameter opControl = new OmdParameter();
        opControl.setOrderFields("order_no");
        opControl.addFilter("dataname", dataname);
        opControl.addFilter("status", "1");

        Query query = VirtualTable.getStorageUtils().baseCreateQueryFormJson(opControl.parseObject(false), null, false, false);
        List<DataControlerBean> dataList = getTemplate().find(query, getBeanClass(), getBeanTable());
        for (DataControlerBean bean : dataList) {
            Boolean running = bean.getRunning();
            if (running != null && running) {
                Date startTime = bean.getStartTime();
                // A missing start time counts as now, so such a control is not reset on this pass.
                if (startTime == null)
                    startTime = currentTime;

                Long timeOut = bean.getTimeout();
                // 默认30分钟
                if (timeOut == null || timeOut < 1)
                    timeOut = 1800000L;

                // For example, a control started at 10:00 and checked at 10:31 with the 30-minute
                // default exceeds its timeout, so running becomes false. The resolved timeout is
                // saved back, so a default becomes the record's value.
                if (currentTime.getTime() - startTime.getTime() > timeOut) {
                    Update update = new Update();
                    update.set("running", false);
                    update.set("timeout", timeOut);
                    getTemplate().updateFirst(new Query(Criteria.where("_id").is(bean.getId())), update, getBeanTable());
                }
            }
        }
    }

    /**
     * Marks the enabled control with this dataname and id. startTime is set only when starting,
     * and onVerifyTimeout measures from it.
     */
    private void onSetRunning(String dataname, String id, boolean running) {
        OmdParameter opControl = new OmdParameter();
        opControl.setOrderFields("order_no");
        opControl.addFilter("dataname", dataname);
        opControl.addFilter("status", "1");
        opControl.addFilter("_id", id);

        Query query = VirtualTable.getStorageUtils().baseCreateQueryFormJson(opControl.parseObject(false), null, false, false);
        if (running) {
            Update update = new Update();
            update.set("running", true);
            update.set("startTime", new Date());
            getTemplate().updateFirst(query, update, getBeanTable());
        } else {
            Update update = new Update();
            update.set("running", false);
            getTemplate().updateFirst(query, update, getBeanTable());
        }
    }

    /**
     * 按数据名称，对各企业及渠道进行同步
     */
    public void onDataSpy(String dataname) {
        boolean successful = true;
        String errMessage = "";

        // Timed-out runs are reset first so that their controls pass the running=false filter
        // below.
        onVerifyTimeout(dataname);

        Date currentTime = new Date();
        OmdParameter opControl = new OmdParameter();
        opControl.setOrderFields("order_no");
        opControl.addFilter("dataname", dataname);
        opControl.addFilter("status", "1");
        // Controls already flagged running are left out, so a control is not started again while
        // flagged.
        opControl.addFilter("running", false);

        Query queryControl = VirtualTable.getStorageUtils().baseCreateQueryFormJson(opControl.parseObject(false), null, false, false);
        System.out.println(String.format("DataSync:%1$s -> %2$s", getBeanTable(), queryControl));
        List<DataControlerBean> dataList = getTemplate().find(queryControl, getBeanClass(), getBeanTable());
        for (DataControlerBean bean : dataList) {
            String dataName = bean.getDataname();
            String methodName = bean.getMethod();
            String remoteURL = bean.getRemoteURL();
            String timeStampField = bean.getTimestampfield();
            String status = bean.getStatus();
            String note = bean.getNote();
            List<String> tableList = bean.getTables();

            // A control skipped here for a missing name, method, URL or table list still matches
            // queryControl, so the final update still writes its stamp and message.
            if (StringUtils.isEmpty(status) || status.equals("0") || StringUtils.isEmpty(dataName)
                    || StringUtils.isEmpty(methodName) || StringUtils.isEmpty(remoteURL) || tableList == null
                    || tableList.size() < 1)
                continue;

            if (StringUtils.isEmpty(timeStampField))
                timeStampField = "timestamp";
            if (StringUtils.isEmpty(note))
                note = "未定义";

            OmdParameter opCurrent = new OmdParameter();
            // Without a currentStamp there is no time filter, and every row of the tables is
            // grouped.
            if (bean.getCurrentStamp() != null) {
                Date stamp = bean.getCurrentStamp();
                stamp = new Date(stamp.getTime() - getCrossTime() * 1000);
                opCurrent.addGteFilter(timeStampField, stamp);
            }
            Query query = VirtualTable.getStorageUtils().baseCreateQueryFormJson(opCurrent.parseObject(false), null, false, false);

            // 按企业和渠道分组，取得需要同步的组合
            DBObject keyGroup = new BasicDBObject();
            keyGroup.put("ent_id", true);
            keyGroup.put("channel_keyword", true);
            DBObject keyInit = new BasicDBObject();
            // The reduce function is empty and the initial object is blank because only the
            // distinct group keys are needed.
            String keyReduce = "function(obj, prev) {}";

            Map<Long, List<String>> paramsMap = new HashMap<>();
            for (String collectionName : tableList) {
                DBObject dbResult = getTemplate().getCollection(collectionName).group(keyGroup, query.getQueryObject(), keyInit, keyReduce);
                // A group result that is not a list leaves the whole method at once, skipping the
                // remaining controls and the final update.
                if (!(dbResult instanceof BasicDBList))
                    return;

                BasicDBList dbResultList = (BasicDBList) dbResult;
                for (int i = 0; i < dbResultList.size(); i++) {
                    BasicDBObject current = (BasicDBObject) dbResultList.get(i);
                    long entID = current.getLong("ent_id");
                    String channel = current.getString("channel_keyword", "");
                    // Groups without a positive ent_id are ignored. A missing channel_keyword
                    // becomes "", which later means no channel filter.
                    if (entID < 1)
                        continue;

                    // Channels are merged per enterprise across all tables without duplicates, so
                    // each pair is called at most once per control.
                    if (paramsMap.containsKey(entID)) {
                        List<String> list = paramsMap.get(entID);
                        if (!list.contains(channel))
                            list.add(channel);
                    } else {
                        List<String> list = new ArrayList<>();
                        list.add(channel);
                        paramsMap.put(entID, list);
                    }
                }
            }

            Set<Long> keySet = paramsMap.keySet();
            try {
                // running is set before any remote call and cleared in finally, even if something
                // throws.
                onSetRunning(dataname, bean.getId(), true);
                for (Long entID : keySet) {
                    List<String> list = paramsMap.get(entID);
                    for (String channel : list) {
                        // A disabled pair gets neither a call nor a log entry.
                        if (!isEnable(dataname, entID, channel))
                            continue;

                        // successful is never reset, so after one failure currentStamp is not
                        // advanced and errMessage keeps the last failure; each pair is logged
                        // with its own result. break only leaves the current enterprise's channels.
                        boolean channelOk = true;
                        try {
                            onDataSpy(bean, entID, channel);
                        } catch (Exception e) {
                            successful = channelOk = false;
                            errMessage = e.getMessage();
                            break;
                        } finally {
                            onLoggerSpy(dataname, entID, channel, note, channelOk, channelOk ? "" : errMessage);
                        }
                    }
                }
            } finally {
                onSetRunning(dataname, bean.getId(), false);
            }
        }

        // currentTime was taken before the run, so rows changed during it fall inside the next
        // window. Every control of this run gets the result. After any failure the stamp stays,
        // and the same window is read again.
        Update update = new Update();
        if (successful) {
            update.set("currentStamp", currentTime);
            update.set("message", "");
        } else {
            update.set("message", errMessage);
        }
        update.set("timestamp", new Date());
        getTemplate().updateMulti(queryControl, update, getBeanClass(), getBeanTable());
    }

    /**
     * 调用远程服务，同步指定企业和渠道的数据
     */
    public void onDataSpy(DataControlerBean bean, long entID, String channel) throws Exception {
        // Builds the request for one enterprise and channel. Form parameters carry the method name
        // and the URL-encoded JSON session of system user 0, and the body is a JSON filter on
        // ent_id, channel_keyword and the shifted stamp.
        System.out.println(String.format("name=%1$s entid=%2$d channel=%3$s", bean.getDataname(), entID, channel));

        String methodName = bean.getMethod();
        String remoteURL = bean.getRemoteURL();

        ServiceSession session = new ServiceSession();
        session.setEnt_id(entID);
        session.setUser_id(0L);
        session.setUser_name("同步系统");

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("method", methodName);
        params.add("session", URLEncoder.encode(JSON.toJSONString(session), "UTF-8"));

        OmdParameter opAction = new OmdParameter();
        opAction.addFilter("ent_id", entID);
        if (!StringUtils.isEmpty(channel))
            opAction.addFilter("channel_keyword", channel);
        if (bean.getCurrentStamp() != null) {
            Date stamp = bean.getCurrentStamp();
            stamp = new Date(stamp.getTime() - getCrossTime() * 1000);
            // The remote filter uses the field name "timestamp" no matter which timestampfield the
            // control sets for grouping.
            opAction.addFilter("timestamp", stamp);
        }

        String value = JSON.toJSONString(opAction.parseObject(false));
        String result = RestUtils.doPost(remoteURL, params, value, String.class);
        System.out.println(result);

        ServiceResponse response = JSON.parseObject(result, ServiceResponse.class);
        // Only returncode "0" counts as success. Any other code throws with the response data, or
        // with the raw body when data is empty, and the caller logs that message for this pair.
        if (response.getReturncode() != null && response.getReturncode().equals("0"))
            return;

        String errMessage = StringUtils.isEmpty(response.getData()) ? result : response.getData().toString();
        throw new Exception(String.format("执行企业【%1$d】的渠道【%2$s】传输是异常:%3$s", entID, channel, errMessage));
    }

    /**
     * params is a JSON list of datanames, and an empty list runs every enabled dataname. The
     * success reply is returned even when remote calls failed, because those failures are recorded
     * only in the control records.
     */
    @Override
    public ServiceResponse transfer(ServiceSession session, String params) throws Exception {
        if (session == null)
            return ServiceResponse.buildFailure(session, "50001");
        if (StringUtils.isEmpty(params))
            return ServiceResponse.buildFailure(session, "50003");

        List<String> dataList = JSON.parseObject(params, List.class);
        if (dataList != null && dataList.size() > 0) {
            for (String dataname : dataList) {
                onDataSpy(dataname);
            }
        } else {
            onDataSpy();
        }

        return ServiceResponse.buildSuccess(JSONObject.toJSON("操作成功"));
    }
}
