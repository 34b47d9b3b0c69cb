/*
 * Processes a batch of JSON rows for one bean type. transfer parses the request, and the list
 * onAction turns each row into a bean, validates it, runs the subclass row hook and marks it
 * insert ("I") or update ("U") against stored rows. onSave then persists the batch only when no
 * row ended in the returned error list. Subclasses supply onBaseValid and onRowAction and may
 * override onRowMerge, onGetSeiral, onSave and rollback. In-request duplicate detection uses a
 * per-thread key map that transfer clears first. doAdd is a separate single-bean upsert keyed by
 * enterprise and unique fields.
 */
package com.dorridex.omni.client.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.AbstractEntityBean;
import com.calnotor.common.entity.ServiceResponse;
import com.calnotor.common.entity.ServiceSession;
import com.calnotor.common.exception.ServiceException;
import com.calnotor.common.language.MessageSourceHelper;
import com.calnotor.common.util.UniqueID;
import com.calnotor.omd.common.component.BasicComponentService;
import com.calnotor.omd.storage.FStorageOperations;
import com.dorridex.omni.client.entity.BaseDaemonBean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * 基础数据服务
 *
 * <p>重点对BaseService方法进行扩展，包括子类实现，检查单据建的唯一性
 *
 */
public abstract class BaseServiceHandle<T extends BaseDaemonBean> extends BasicComponentService<T> {

    /**
     * Per-thread record of unique-key strings already seen in the current request; only the keys
     * matter, since every stored value is 0.
     */
    private final ThreadLocal<Map<String, Integer>> reduceMap = new ThreadLocal<>();

    /**
     * <p>针对不同类型实现业务Bean必要字段的检查
     *
     * @param method
     * 当前的业务操作类型
     * @param bean
     * 当前的业务数据Bean
     * @return
     * 校验是否通过，失败时错误信息写入业务数据Bean
     */
    protected abstract boolean onBaseValid(ServiceSession session, String method, T bean);

    /**
     * 针对Bean数据进行处理
     *
     * @param method
     * 当前的业务操作类型
     * @param bean
     * 业务对象的Bean
     */
    protected abstract void onRowAction(ServiceSession session, String method, Long idNumber, T bean) throws Exception;

    /**
     * 取得当前的实体编号，缺省是0
     *
     * @param entID
     * 企业编号
     * @return
     * 当前组织编号
     */
    protected Long onGetSeiral(long entID) {
        // Becomes the idNumber that transfer passes to onAction, onRowAction and onSave.
        return 0L;
    }

    /**
     * 针对已存在的ENT_ID的,UNIQUE_KEYS验证
     *
     * @param storage
     * @param bean
     * @param uniques
     * @throws Exception
     */
    protected void onValidation(FStorageOperations storage, T bean, String... uniques) throws Exception {
        // Created on first use in each thread and cleared at the start of each transfer call, so
        // duplicates are tracked per request only.
        if (reduceMap.get() == null)
            reduceMap.set(new HashMap<>());

        // Each unique-key group has its own in-request key, led by the group's index. With uniques
        // {"code", "name,spec"}, code "A1", name "X" and an empty spec, the keys are "0-A1" and
        // "1-X-#".
        bean.setFlag("I");
        // Groups are checked in order, and the method returns at the first group that matches a
        // stored row or an earlier row of this request. A group's key is recorded only when it
        // matched neither, so with no match at all the flag stays "I" and every group's key is
        // remembered.
        for (int i = 0; uniques != null && i < uniques.length; i++) {
            String[] uks = uniques[i].split(",");
            if (uks.length > 0) {
                String unionKey = String.valueOf(i);
                String code = null;
                Field fld = null;
                Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id());
                for (String k : uks) {
                    code = k.trim();
                    fld = bean.fetchDeclaredField(code);
                    Object obj = fld.get(bean);
                    // An empty field adds "-#" to unionKey, and the stored row must have that
                    // field empty or missing too.
                    if (StringUtils.isEmpty(obj)) {
                        unionKey += "-#";
                    } else {
                        unionKey += "-" + obj.toString();
                    }
                    criteria = andKey(criteria, code, obj);
                }
                Query query = new Query(criteria);
                T dbBean = storage.selectOne(query, getBeanClass());
                // A matching stored row turns the bean into an update of that row: its id is
                // copied onto the bean, and onRowMerge then receives both beans.
                if (dbBean != null) {
                    getIdField().set(bean, getIdField().get(dbBean));
                    bean.setFlag("U");

                    this.onRowMerge(dbBean, bean);

                    return;
                } else if (reduceMap.get().containsKey(unionKey)) {
                    // The key was seen earlier in this request but has no stored row, so the bean
                    // is flagged "U" and keeps its own id.
                    bean.setFlag("U");
                    return;
                } else {
                    reduceMap.get().put(unionKey, 0);
                }
            }
        }
    }

    /**
     * 作为ONSAVE的补充处理
     *
     * @param dbBean
     * @param currentBean
     */
    protected void onRowMerge(T dbBean, T currentBean) {

    }

    /**
     * 整体处理
     *
     * @param session
     * @param method
     * @param bean
     * @throws Exception
     */
    protected void onAction(ServiceSession session, String method, Long idNumber, T bean) throws Exception {
        if (onBaseValid(session, method, bean)) {
            // Rows coming from the list onAction start with processed false, so onRowAction is
            // skipped only if onBaseValid set processed.
            if (bean.getProcessed() == false) {
                onRowAction(session, method, idNumber, bean);
            }
        } else {
            // The exception carries the message onBaseValid wrote into the bean; the list onAction
            // puts it back on the bean and stops the batch.
            throw new Exception(bean.getMessage());
        }
    }

    /**
     * <p>从国际化资源中取得消息，并予以代入业务参数，返回符合规范的消息内容
     *
     * @param session
     * 业务通信会话
     * @param returncode
     * 业务错误类型代码
     * @param formatmsg
     * 错误信息的描述，字符串格式化规范，用arg1…进行对应
     * @param args
     * 错误信息对应的参数内容
     * @return
     * 返回当前的格式化错误信息
     */
    private String onFailureMessage(ServiceSession session, String returncode, String formatmsg, Object... args) {
        // Looks up returncode with the session's locale, or with a null locale when the session or
        // its locale is missing; formatmsg and args are passed through for the text.
        return MessageSourceHelper.getDefault().getMessage(
                returncode,
                formatmsg,
                (session == null || session.getLocale() == null) ? null : new Locale(session.getLocale()),
                args
        );
    }

    /**
     * Upserts one bean with a single findAndModify. The query matches ent_id plus the first
     * unique-key group, the id is written only on insert, and every other field is set, so an
     * existing row keeps its id. For example, a bean with id 0 gets a generated id, but if a
     * stored row with id 42 already matches the keys, 42 is returned. The storage object must be a
     * MongoTemplate for the cast to succeed.
     */
    public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
        FStorageOperations storage = null;
        try {
            Field idfld = bean.fetchDeclaredField(id);
            if (idfld.getLong(bean) <= 0)
                idfld.set(bean, UniqueID.getUniqueID());

            JSONObject paramsObject = (JSONObject) JSON.toJSON(bean);
            List<String> keyList = new ArrayList<>();
            keyList.add("ent_id");

            Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id());
            // At least one unique-key spec is required. Only the first is used, and its names are
            // split on commas and trimmed.
            if (uniques.length < 1)
                throw new Exception(String.format("请指定保存的Bean【%1$s】的关键字【UNIQUE_KEYS】", bean.getClass().getSimpleName()));

            String[] keys = uniques[0].split(",");
            for (String k : keys) {
                String keyname = k.trim();
                keyList.add(keyname);
                criteria.and(keyname).is(paramsObject.get(keyname));
            }
            Query query = new Query(criteria);

            Update update = new Update();
            update.setOnInsert(id, paramsObject.get(id));
            // The id is kept out of $set because a field in both $setOnInsert and $set is a
            // conflicting update that MongoDB rejects; ent_id and the key fields already equal the
            // query values.
            keyList.add(id);

            Set<String> keySet = paramsObject.keySet();
            for (String keyname : keySet) {
                if (!keyList.contains(keyname)) {
                    update.set(keyname, paramsObject.get(keyname));
                }
            }

            storage = getStorageOperations();
            MongoTemplate template = (MongoTemplate) storage;

            FindAndModifyOptions option = new FindAndModifyOptions();
            option.returnNew(true);
            option.upsert(true);
            // With returnNew set, the result is the stored document after the update, so its id
            // belongs to the surviving row.
            bean = template.findAndModify(query, update, option, getBeanClass(), this.getBeanTable());

            return idfld.getLong(bean);
        } finally {
            if (storage != null)
                storage.destroy();
        }
    }

    /**
     * 通过这个扩张，进行对应的保存处理
     *
     * @param session
     * @param method
     * @param idNumber
     * @param dataList
     * @return
     * @throws Exception
     */
    protected JSONArray onSave(ServiceSession session, String method, Long idNumber, JSONArray dataList) throws Exception {
        // Hands doSave the batch that the list onAction has already rewritten with each row's
        // ent_id, flag and any copied id.
        return this.doSave(session, dataList);
    }

    public ServiceResponse transfer(ServiceSession session, String params) throws Exception {
        return this.transfer(session, "default", params);
    }

    /**
     * 进行数据主体的基本逻辑处理
     *
     * @param session
     * 回话内容
     * @param method
     * 当前操作类型
     * @param dataList
     * 处理的数据
     * @return
     */
    protected List<T> onAction(ServiceSession session, String method, Long idNumber, JSONArray dataList) throws Exception {
        // returnList collects the rows reported back as errors, and successList collects the rows
        // that passed onAction, for a possible rollback.
        List<T> returnList = new ArrayList<>();
        List<T> successList = new ArrayList<>();

        FStorageOperations storage = this.getStorageOperations();

        T bean=null;
        String[]uniques=getUniqueKeys();
        for(int i=0;i<dataList.size();i++){
            bean=dataList.getObject(i, getBeanClass());
            // ent_id always comes from the session and overrides whatever the row supplied, so
            // unique checks stay within the caller's enterprise.
            bean.setEnt_id(session.getEnt_id());
            bean.setProcessed(false);
            try{
                onAction(session, method, idNumber, bean);
                successList.add(bean);
            }catch(Exception e){
                e.printStackTrace();
                super.getLogger().error(e.getMessage());

                bean.setMessage(e.getMessage());
                returnList.add(bean);
                // The first failing row ends the loop, so later rows are neither handled nor
                // checked for uniqueness.
                break;
            }
            // Unique-key flagging runs only for rows that passed onAction.
            onValidation(storage, bean, uniques);
            if(bean.getProcessed()==true){
                returnList.add(bean);
            }
            // The batch entry is replaced with the bean's JSON, so onSave sees what onAction and
            // onValidation changed.
            dataList.set(i, JSON.toJSON(bean));
        }
        storage.destroy();
        // Rollback runs only for a partial batch. For example, 5 rows with a failure at row 3
        // leave 2 beans in successList, and rollback gets those 2; a failure at row 1 leaves none
        // and skips it.
        if(successList.size()!=dataList.size()&&successList.size()>0){
            this.rollback(method, successList);
        }

        return returnList;
    }

    public void rollback(String method, List<T> successList) {
    }

    /**
     * params must be a JSON object holding an array under the key getBeanTable returns, or failure
     * 50003 is returned. Only ServiceException is turned into a 10000 response; other exceptions
     * reach the caller.
     */
    public ServiceResponse transfer(ServiceSession session, String method, String params) throws Exception {
        try {
            if (session == null)
                return ServiceResponse.buildFailure(session, "50001");
            if (StringUtils.isEmpty(params))
                return ServiceResponse.buildFailure(session, "50003");

            // Clearing this thread's key map first keeps an earlier request on the same thread
            // from marking this request's rows as duplicates.
            if (reduceMap.get() != null)
                reduceMap.get().clear();

            JSONObject dataPara = JSON.parseObject(params);
            JSONArray dataList = dataPara.getJSONArray(this.getBeanTable());
            if (dataList == null)
                return ServiceResponse.buildFailure(session, "50003");

            Long idNumber = this.onGetSeiral(session.getEnt_id());
            List<T> returnList = this.onAction(session, method, idNumber, dataList);
            // onSave runs only when no row failed or was left processed.
            JSONArray returnarray = returnList.isEmpty() ? this.onSave(session, method, idNumber, dataList) : null;

            // On errors the detail list carries each reported bean with its message, and
            // returnarray is null. On success the saved array and its size are returned.
            if (returnList.size() > 0) {
                ServiceResponse response = new ServiceResponse();
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("message", "数据请求发生异常，详细见明细!");
                data.put("detailmessage", returnList);
                response.setReturncode("10000");
                response.setData(data);
                return response;
            } else {
                JSONObject response = new JSONObject();
                response.put("total_results", returnarray.size());
                response.put(this.getBeanTable(), returnarray);

                return ServiceResponse.buildSuccess(response);
            }
        } catch (ServiceException ex) {
            ex.printStackTrace();
            getLogger().error(ex.getMessage(), ex);
            // The exception's code, text and arguments are resolved through onFailureMessage with
            // the session's locale.
            String message = onFailureMessage(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());

            ServiceResponse response = new ServiceResponse();
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("message", message);
            response.setReturncode("10000");
            response.setData(data);
            return response;
        }
    }
}
