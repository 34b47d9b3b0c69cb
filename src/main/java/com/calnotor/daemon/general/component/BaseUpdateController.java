/*
 * Keeps a per-enterprise MongoDB cache of item data current and provides helpers that move field
 * values between beans, maps and Update objects. handleCached calls handleReference, which upserts
 * the enterprise's cache_parameter row and one cache_reference row per requested key/value, then
 * runs the scheduled handleRequest(session). That pass picks cache_parameter rows whose lastdate
 * is not after now, groups the cache_reference rows stamped since lastdate into a key-to-values
 * map, and passes it to handleRequest(session, map). That method joins item_base, item_business,
 * organization and position data read through the "omdOperation" template and upserts
 * cached_itembusiness through the default template, which handleCached then queries. onTimeLogger
 * records call timings separately in time_logger.
 */
package com.calnotor.daemon.general.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.calnotor.common.entity.AbstractEntityBean;
import com.calnotor.common.entity.RowMap;
import com.calnotor.common.entity.ServiceSession;
import com.calnotor.common.util.SimplePropertyFilter;
import com.calnotor.common.util.SpringBeanFactory;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.common.util.UniqueID;
import com.calnotor.omd.common.component.BasicComponentService;
import com.dorridex.common.rest.utils.MD5Util;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * 基础更新控制器
 * @param <T>
 */
public class BaseUpdateController <T extends AbstractEntityBean> extends BasicComponentService<T>{
    private String     accessURL;
	private String     callbackURL;
	private String     callbackUser;
	private String     callbackPass;
	private String     callbacklog;
	public String getAccessURL() {
		return accessURL;
	}
	public void setAccessURL(String accessURL) {
		this.accessURL = accessURL;
	}
	public String getCallbackURL() {
		return callbackURL;
	}
	public void setCallbackURL(String callbackURL) {
		this.callbackURL = callbackURL;
	}
	public String getCallbackUser() {
		return callbackUser;
	}
	public void setCallbackUser(String callbackUser) {
		this.callbackUser = callbackUser;
	}
	public String getCallbackPass() {
		return callbackPass;
	}
	public void setCallbackPass(String callbackPass) {
		this.callbackPass = callbackPass;
	}
	public String getCallbacklog() {
		return callbacklog;
	}
	public void setCallbacklog(String callbacklog) {
		this.callbacklog = callbacklog;
	}
	public BaseUpdateController(String accessURL){
		setAccessURL(accessURL);
	}
	
	/**
	 * 获取全部需要展示的字段
	 * 重载此函数，用于初始化默认的缺省值
	 * @return
	 */
	protected Map<String,Object> initDefaultMap(){
		// Subclasses return field-to-value fallbacks here; onConvert uses a fallback only when the
		// field's own value is null or an empty string.
		Map<String,Object> dataMap = new HashMap<String,Object>();
		return dataMap;
	}

	/**
	 * 格式化数据
	 * 转换bean对象为指定格式的map
	 * @param bean
	 * @param fields
	 * @return
	 */
	@SuppressWarnings("unused")
	protected RowMap onConvert(T bean,String... fields){
		// Serializes the bean with a filter built from the requested names, reparses the JSON into
		// a map and hands it to the map overload, so beans and maps get the same defaulting.
		SerializeFilter filter = new SimplePropertyFilter(fields);
		String  response = JSON.toJSONString(bean,filter);
		return onConvert(JSON.parseObject(response),fields);
	}
	
	/**
	 * 格式化数据
	 * 转换map对象为指定格式的map
	 * @param dataMap
	 * @param fields
	 * @return
	 */
	protected RowMap onConvert(Map<String,Object> dataMap,String... fields){
		Map<String,Object> defaultMap = initDefaultMap();
		RowMap responseMap = new RowMap();
		// Every requested field gets an entry even when dataMap lacks it. Example: fields
		// {"status"}, dataMap without status, defaults {status:1} gives {status:1}; with no
		// default the entry is null.
		for (String fieldName:fields){
			Object value = null;	
			if (dataMap.containsKey(fieldName)){
				value = dataMap.get(fieldName);
			}
			if (StringUtils.isEmpty(value)&&defaultMap.containsKey(fieldName)){
				value = defaultMap.get(fieldName);
			}
			responseMap.put(fieldName,value);
		}
		return responseMap;
	}
	
	/**
	 * 动态获取传入的UNFINED中的数据对象
	 * @param dataList
	 * @param index
	 * @param clazz
	 * @return
	 */
	public <T> T getObject(JSONArray dataList, int index, Class<T> clazz) {
		// The element at index is converted with fastjson's TypeUtils; on a JSONException the
		// message and the element's JSON are printed and the exception is rethrown. An index out
		// of range fails in the get call.
		Object result = dataList.get(index);
		try {
			return TypeUtils.castToJavaBean(result, clazz);
		} catch (JSONException je) {
			System.out.println(je.getMessage()+"->"+JSON.toJSONString(result));
			je.printStackTrace();
			throw je;
		}
	}
	
	/**
	 * 动态建立更新条件
	 * 只处理set属性,不为空字符串时才赋值
	 * @param update
	 * @param bean
	 * @param fieldName
	 */
	protected void onAssist(Update update,T bean,String fieldName){
		// Uses the four-argument overload with onInsert false, so a non-empty value becomes a
		// plain set and an empty one is skipped.
		onAssist(update,bean,fieldName,false);
	}
	
	/**
	 * 动态建立更新条件
	 * 只处理set属性,不为空字符串时才赋值
	 * @param update
	 * @param bean
	 * @param fieldName
	 */
	protected void onAssist(Update update,Object bean,String fieldName,boolean onInsert){
		// Maps go straight to the map overload with the same source and target name; any other
		// object is read reflectively, never unsetting empty values.
		if (bean instanceof Map<?,?>){
			@SuppressWarnings("unchecked")
			Map<String,Object> objectMap = (Map<String,Object>)bean;
			onAssist(update, objectMap, fieldName,fieldName, false, onInsert);
			return;
		}
		onAssist(update,bean,fieldName,false,onInsert);
	}
	
	
	/**
	 * 动态建立更新条件
	 * @param update
	 * @param bean
	 * @param fieldName 字段名
	 * @param onUnSet 为ture时,同时处理unset和set属性，否则只处理set,对于空字符串执行unset操作
	 * @param onInsert 为ture时,同时处理insert和set属性，否则只处理set
	 */
	protected void onAssist(Update update,Object bean,String fieldName,boolean onUnSet,boolean onInsert){
		onAssist(update,bean,fieldName,fieldName,onUnSet,onInsert);
	}
	
	
	/**
	 * 动态建立更新条件
	 * @param update
	 * @param bean
	 * @param fieldName 字段名
	 * @param onUnSet 为ture时,同时处理unset和set属性，否则只处理set,对于空字符串执行unset操作
	 * @param onInsert 为ture时,同时处理insert和set属性，否则只处理set
	 */
	protected void onAssist(Update update,Object bean,String fieldName,String targetname,boolean onUnSet,boolean onInsert){
		// The cast gives the static type Map, so this call resolves to the Map overload further
		// down rather than recursing into this one.
		if (bean instanceof Map<?,?>){
			@SuppressWarnings("unchecked")
			Map<String,Object> objectMap = (Map<String,Object>)bean;
			onAssist(update, objectMap,fieldName,targetname,onUnSet,onInsert);
			return;
		}
		
		String setFieldName = targetname;
		String getFieldName = fieldName;
		// Only the part after the first dot is looked up on the bean, while the full targetname is
		// written: "item.code" reads field "code" and sets "item.code".
		int pos = fieldName.indexOf(".");
		if (pos>=0){
			getFieldName = fieldName.substring(pos+1);
		}
		// A field that cannot be found adds nothing; an IllegalAccessException on read counts as
		// null and so as empty.
		Field field = AbstractEntityBean.fetchDeclaredField(bean.getClass(), getFieldName);
		if (field!=null){
			Object value = null;
			try {
				value = field.get(bean);
			} catch (IllegalAccessException e) {
				value = null;
			}
			// Empty means null or "". It becomes an unset only when onUnSet is true; otherwise the
			// stored value is left alone. setOnInsert takes effect only when an upsert inserts a
			// new document.
			if (StringUtils.isEmpty(value)){
				if (onUnSet){
					//setOnInsert(key, value) 在进行改操作时
					// 若记录不存在新增该记录的某个field及值；存在该记录时不会生效
					//unset被查出字段中不存在该key时无任何操作
					update.unset(setFieldName);
				}
			}
			else{
				if (onInsert){
					//setOnInsert(key, value) 在进行改操作时
					// 若记录不存在新增该记录的某个field及值；存在该记录时不会生效
					update.setOnInsert(setFieldName, value);
				}
				else{
					update.set(setFieldName, value);
				}
			}
		}
	}

	/**
	 * 向目标数据中添加指定字段
	 * @param targetRow
	 * @param sourceBean
	 * @param fieldName
	 */
	protected void onAssist(Map<String,Object> targetRow,Object sourceBean,String fieldName){
		onAssist(targetRow,sourceBean,fieldName,fieldName);
	}
	
	/**
	 * 向目标数据中添加指定字段
	 * @param targetRow
	 * @param sourceBean
	 * @param targetFieldName
	 * @param sourceFieldName
	 */
	protected void onAssist(Map<String,Object> targetRow,Object sourceBean,String targetFieldName,String sourceFieldName){
		// Copies one bean field into the map under targetFieldName; a missing field adds no entry,
		// and an inaccessible one stores null.
		Field field = AbstractEntityBean.fetchDeclaredField(sourceBean.getClass(), sourceFieldName);
		if (field!=null){
			Object value = null;
			try {
				value = field.get(sourceBean);
			} catch (IllegalAccessException e) {
				value = null;
			}
			targetRow.put(targetFieldName, value);
		}
	}

	/**
	 * 向目标数据中添加指定字段
	 * @param targetBean
	 * @param sourceRow
	 * @param targetFieldName
	 * @param sourceFieldName
	 */
	protected void onAssist(Object targetBean,Map<String,Object> sourceRow,String targetFieldName,String sourceFieldName){
		// A key missing from sourceRow writes null into the field. An IllegalAccessException is
		// swallowed and the field keeps its value; a type mismatch fails in Field.set.
		Field field = AbstractEntityBean.fetchDeclaredField(targetBean.getClass(), targetFieldName);
		if (field!=null){
			Object value = null;
			if (sourceRow.containsKey(sourceFieldName)){
				value = sourceRow.get(sourceFieldName);
			}
			try {
				field.set(targetBean,value);
			} catch (IllegalAccessException e) {
				value = null;
			}
		}
	}
	
	/**
	 * 动态建立更新条件
	 * 只处理set属性,不为空字符串时才赋值
	 * @param update
	 * @param dataRow
	 * @param fieldName
	 */
	protected void onAssist(Update update,Map<String,Object> dataRow,String fieldName){
		// Resolves to the (Update, Object, String, boolean) overload, which sees the map and ends
		// in the map overload as a set-only assist.
		onAssist(update,dataRow,fieldName,false);
	}
	
	/**
	 * 动态建立更新条件
	 * @param update
	 * @param dataRow
	 * @param srcFieldName 来源字段名
	 * @param dstFieldName 目标字段名
	 * @param onUnSet 为ture时,同时处理unset和set属性，否则只处理set,对于空字符串执行unset操作
	 * @param onInsert 为ture时,同时处理insert和set属性，否则只处理set
	 */
	protected void onAssist(Update update,Map<String,Object> dataRow,String srcFieldName,String dstFieldName,boolean onUnSet,boolean onInsert){
		// An absent key adds nothing; a present but null or empty value is unset only when onUnSet
		// is true.
		if (dataRow.containsKey(srcFieldName)){
			Object value = dataRow.get(srcFieldName);
			if (StringUtils.isEmpty(value)){
				if (onUnSet){
					//setOnInsert(key, value) 在进行改操作时
					// 若记录不存在新增该记录的某个field及值；存在该记录时不会生效
					//unset被查出字段中不存在该key时无任何操作
					update.unset(dstFieldName);
				}
			}
			else{
				if (onInsert){
					//setOnInsert(key, value) 在进行改操作时
					// 若记录不存在新增该记录的某个field及值；存在该记录时不会生效
					update.setOnInsert(dstFieldName, value);
				}
				else{
					update.set(dstFieldName, value);
				}
			}
		}
	}
	
	/**
	 * 根据编码列表批量查询商品基础数据
	 * @param session
	 * @param inList
	 * @return
	 */
	public List<RowMap> getItemByCodeList(ServiceSession session,List<String> inList){
		// Reads item_base through the "omdOperation" template, restricted to the session's
		// enterprise and the given codes, returning only the projected descriptive fields; an
		// empty code list matches nothing.
		MongoTemplate template = getTemplate("omdOperation");
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());
		criteria.and("code").in(inList);
		
		Query query = new Query(criteria);
		query.fields().include("code");
		query.fields().include("brand_code");
		query.fields().include("brand_name");
		query.fields().include("source_cat_code");
		query.fields().include("source_cat_name");
		query.fields().include("name");
		query.fields().include("spec");
		query.fields().include("uom");
		
		List<RowMap> dataList = template.find(query, RowMap.class, "item_base");
		return dataList;
	}
	
	/**
	 * 根据编码列表批量查询商品配置数据
	 * @param session
	 * @param inList
	 * @return
	 */
	public List<RowMap> getItemBusinessByList(ServiceSession session,Map<String,List<String>> inList){
		MongoTemplate template = getTemplate("omdOperation");
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());
		// Each map key becomes an $in condition on the field of the same name, so keys must be
		// item_business field names, e.g. {item_code:[A], org_code:[O1]}.
		Set<String> keySet = inList.keySet();
		for (String keyName:keySet){
			criteria.and(keyName).in(inList.get(keyName));
		}
		
		Query query = new Query(criteria);
		query.fields().include("item_code");
		query.fields().include("org_code");
		query.fields().include("position_code");
		query.fields().include("min_qty");
		query.fields().include("safe_qty");
		query.fields().include("status");
		
		List<RowMap> dataList = template.find(query, RowMap.class, "item_business");
		return dataList;
	}
	
	/**
	 * 根据编码列表批量查询组织
	 * @param session
	 * @param inList
	 * @return
	 */
	public List<RowMap> getOrganizationByList(ServiceSession session,Map<String,List<String>> inList){
		MongoTemplate template = getTemplate("omdOperation");
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());
		Set<String> keySet = inList.keySet();
		// Same key-as-field filtering as for item_business, applied to organization and projecting
		// only code and name.
		for (String keyName:keySet){
			criteria.and(keyName).in(inList.get(keyName));
		}
		
		Query query = new Query(criteria);
		query.fields().include("code");
		query.fields().include("name");
		
		List<RowMap> dataList = template.find(query, RowMap.class, "organization");
		return dataList;
	}
	
	
	/**
	 * 定时接口
	 * 负责根据更新日志表定时更新普通缓存
	 */
	public void handleRequest(){
		// Without a session the pass covers every enterprise in cache_parameter.
		handleRequest(null);
	}
	
	/**
	 * 定时接口
	 * 负责根据更新日志表定时更新普通缓存
	 * @param session
	 */
	public void handleRequest(ServiceSession session){
		String collectionName = "cache_parameter";
		MongoTemplate template = getTemplate();
		Date currentTime = new Date();
		Criteria criteria = Criteria.where("lastdate").lte(currentTime);//最后更新时间<=当前时间
		if (session!=null){
			criteria.and("ent_id").is(session.getEnt_id());
		}
		Query query = new Query(criteria);
		query.fields().include("ent_id");
		
		// The loop bound is counted once, and rows are read one at a time in ent_id order via
		// skip(i); rows that qualify after the count are handled on a later pass.
		long count = template.count(query,collectionName);
		for (int i=0;i<count;i++){
			Query currentQuery = new Query(criteria);
			currentQuery.fields().include("ent_id");
			currentQuery.fields().include("lastdate");
			currentQuery.with(new  Sort(Sort.Direction.ASC,"ent_id"));
			currentQuery.limit(1);
			currentQuery.skip(i);
			List<RowMap> dataList = template.find(currentQuery,RowMap.class,collectionName);
			for (RowMap current:dataList){
				// References stamped at or after this enterprise's lastdate are the ones changed
				// since its last successful refresh.
				Criteria childCriteria = Criteria.where("ent_id").is(current.get("ent_id"));
				childCriteria.and("timestamp").gte(current.get("lastdate"));//更新时间>=最后更新时间
				Query childQuery = new Query(childCriteria);
				List<RowMap> paramsList = template.find(childQuery,RowMap.class,"cache_reference");
				Map<String,List<String>> paramsMap = new HashMap<String,List<String>>();
				// Groups values by keyname with duplicates dropped: rows (item_code,A),
				// (org_code,O1), (item_code,A) give {item_code:[A], org_code:[O1]}. A row lacking
				// keyname or keyvalue fails on toString.
				for (RowMap currentRow:paramsList){
					String keyName = currentRow.get("keyname").toString();
					String keyValue =currentRow.get("keyvalue").toString();
					if(paramsMap.containsKey(keyName)){
						List<String> data = paramsMap.get(keyName);
						if (!data.contains(keyValue)){
							data.add(keyValue);
						}
					}
					else{
						List<String> data = new ArrayList<String>();
						data.add(keyValue);
						paramsMap.put(keyName, data);
						
					}
				}

				// For the unscoped pass, a session is built from the row's ent_id, which must be
				// stored as a Long for the cast.
				ServiceSession rowSession = session;
				if (rowSession==null){
					rowSession = new ServiceSession();
					rowSession.setEnt_id((Long)current.get("ent_id"));
				}
				try{
					handleRequest(rowSession,paramsMap);
					// lastdate takes currentTime captured before the pass, not a fresh date, so
					// references stamped during the pass still satisfy timestamp >= lastdate next
					// time.
					Update update = new Update();
					update.set("lastdate", currentTime);
					update.set("timestamp", new Date());
					// This advances this enterprise's lastdate only after its refresh succeeded. On
					// an exception it stays put, so the next scheduled pass retries the same
					// references. The new value still satisfies lte(currentTime), so rows stay in
					// the filter and skip(i) keeps its place.
					template.updateMulti(new Query(Criteria.where("ent_id").is(current.get("ent_id"))), update, collectionName);
				}
				catch (Exception e){
					// A failing enterprise is logged and the loop moves on to the next row.
					e.printStackTrace();
					getLogger().info(String.format("%1$s handleRequest() called onFaiure:%2$s",
								this.getClass().getSimpleName(),e.getMessage()));
				}
				
			}
		}
	}

	/**
	 * 补充组织名称
	 * @param rowMap
	 */
	protected void onOrgDisplay(ServiceSession session,RowMap rowMap){
		MongoTemplate template = getTemplate("omdOperation");
		// org_code must be present because toString runs before the emptiness check; an empty code
		// skips the lookup and leaves rowMap unchanged.
		String orgCode = rowMap.get("org_code").toString();
		if (StringUtils.isEmpty(orgCode)){
			return;
		}
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());
		criteria.and("code").is(orgCode);
		Query query = new Query(criteria);
		query.fields().include("name");
		RowMap rowOrg = template.findOne(query,RowMap.class, "organization");
		if (rowOrg!=null){
			rowMap.put("org_name", rowOrg.get("name"));
		}
	}
	
	/**
	 * 补充岗位名称
	 * @param rowMap
	 */
	protected void onPosDisplay(ServiceSession session,RowMap rowMap){
		MongoTemplate template = getTemplate("omdOperation");
		Object orgValue = rowMap.get("org_code");
		Object posValue = rowMap.get("position_code");
		// A missing or empty org or position code returns without change; positions are matched by
		// enterprise, org_code and code together.
		if (StringUtils.isEmpty(orgValue)){
			return;
		}
		if (StringUtils.isEmpty(posValue)){
			return;
		}
		String orgCode = orgValue.toString();
		String posCode = posValue.toString();
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());
		criteria.and("org_code").is(orgCode);
		criteria.and("code").is(posCode);
		Query query = new Query(criteria);
		query.fields().include("name");
		RowMap rowPos = template.findOne(query,RowMap.class, "position");
		if (rowPos!=null){
			rowMap.put("position_name", rowPos.get("name"));
		}
	}
	
	/**
	 * 根据条件更新缓存表
	 * @param session
	 * @param inList
	 * @throws Exception
	 */
	public void handleRequest(ServiceSession session,Map<String,List<String>> inList) throws Exception{
		logger.info(String.format("%1$s called", this.getClass().getSimpleName()));
		// Both item_code and org_code keys are required; any extra keys also filter item_business
		// through getItemBusinessByList.
		if (inList==null||!inList.containsKey("item_code")){
			throw new Exception("request params must include item_code.");
		}
		if (!inList.containsKey("org_code")){
			throw new Exception("request params must include org_code.");
		}
		List<String> itemCodeList = inList.get("item_code");
		List<RowMap> itemList = getItemByCodeList(session,itemCodeList);
		List<RowMap> dataList = getItemBusinessByList(session,inList);

		// Items are indexed by code; if item_base held duplicate codes, the last one read wins.
		Map<String,RowMap> itemMap = new HashMap<String,RowMap>();
		for (RowMap current:itemList){
			String itemCode = current.get("code").toString();
			itemMap.put(itemCode, current);
		}
		
		MongoTemplate template = getTemplate();
		for (RowMap current:dataList){
			String itemCode = current.get("item_code").toString();
			String orgCode = current.get("org_code").toString();
			// Business rows whose item has no item_base record are not cached.
			if (itemMap.containsKey(itemCode)){
				onOrgDisplay(session,current);
				onPosDisplay(session,current);
				RowMap itemRowMap = itemMap.get(itemCode);
				// A cache document is identified by enterprise, item_code and org_code; the upsert
				// creates it on first sight and updates it afterwards.
				Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());
				criteria.and("item_code").is(itemCode);
				criteria.and("org_code").is(orgCode);
				Query query = new Query(criteria);
				Update update = new Update();
				// onUnSet false leaves existing cache fields alone when a source value is empty.
				// Several fields are renamed on the way: source_cat_code to cat_code,
				// source_cat_name to cat_name, name to item_name, status to item_status.
				onAssist(update,current,"org_name",false,false);
				onAssist(update,current,"position_name",false,false);
				onAssist(update,itemRowMap,"brand_code",false,false);
				onAssist(update,itemRowMap,"brand_name",false,false);
				//--更新当前存储信息(来源于子层的父节点)
				onAssist(update,itemRowMap,"source_cat_code","cat_code",false,false);
				onAssist(update,itemRowMap,"source_cat_name","cat_name",false,false);
				onAssist(update,itemRowMap,"name","item_name",false,false);
				onAssist(update,itemRowMap,"spec",false,false);
				onAssist(update,itemRowMap,"uom",false,false);
				onAssist(update,current,"status","item_status",false,false);
				// timestamp is always set, so the update is never empty even when every assisted
				// field was skipped.
				update.set("timestamp", new Date());
		        template.upsert(query, update, "cached_itembusiness");
			}
		}
	}
	
	/**
	 * 更新流水表
	 * @param session
	 * @param inList
	 */
	protected void handleReference(ServiceSession session,Map<String,List<String>> inList){
		String collectionName = "cache_reference";
		String collectionPara = "cache_parameter";

		boolean onInsert = true;

		MongoTemplate template = getTemplate();
		
		Criteria entCriteria = Criteria.where("ent_id").is(session.getEnt_id());
		Query entquery = new Query(entCriteria);
		Update entUpdate = new Update();
		Calendar calendar = Calendar.getInstance();
		// lastdate is set only when the enterprise row is first inserted, to a fixed early
		// calendar date, so a new enterprise's first pass sees all its references; later calls
		// only refresh timestamp.
		calendar.set(2015, 0, 1, 0, 0, 0);
		entUpdate.setOnInsert("lastdate", calendar.getTime());
		entUpdate.set("timestamp", new Date());
		template.upsert(entquery, entUpdate, collectionPara);

		//--初始化类型判断
		Set<String> keySet = inList.keySet();
		// If any key has a value not yet stored, count falls below the list size and every
		// requested reference gets a fresh timestamp. Example: item_code [A,B] with only A stored
		// gives count 1 < 2, so A is re-stamped too. A duplicate value in a list also makes count
		// smaller than size.
		for (String keyName:keySet){
			List<String> paramsList = inList.get(keyName);
			Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());
			criteria.and("keyname").is(keyName);
			criteria.and("keyvalue").in(paramsList);
			Query query = new Query(criteria);
			long count = template.count(query,collectionName);
			if (count<paramsList.size()){//--出现新参数
				onInsert = false;
				break;
			}
		}
		
		for (String keyName:keySet){
			List<String> paramsList = inList.get(keyName);
			for (String keyValue:paramsList){
				//--处理参考表
				Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());
				criteria.and("keyname").is(keyName);
				criteria.and("keyvalue").is(keyValue);
				Query query = new Query(criteria);
				Update rowUpdate = new Update();
				// When nothing is new, existing references keep their old timestamps and so
				// trigger no refresh on the next pass.
				if (onInsert){
					rowUpdate.setOnInsert("timestamp", new Date());
				}
				else{
					rowUpdate.set("timestamp", new Date());
				}
		        template.upsert(query, rowUpdate, collectionName);
			}
		}
		// Runs the pass scoped to this enterprise before handleCached reads the cache.
		handleRequest(session);	
	}
	
	/**
	 * 处理普通缓存数据
	 * 先更新参考表并刷新缓存表，再按条件查询缓存表
	 * @param session
	 * @param inList
	 * @return
	 */
	public List<RowMap> handleCached(ServiceSession session,Map<String,List<String>> inList){
		// The same keys that drive the refresh then filter cached_itembusiness as field names.
		handleReference(session,inList);
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());
		Set<String> keySet = inList.keySet();
		for (String keyName:keySet){
			criteria.and(keyName).in(inList.get(keyName));
		}
		Query query = new Query(criteria);
		MongoTemplate template = getTemplate();
		List<RowMap> dataList = template.find(query,RowMap.class,"cached_itembusiness");
		return dataList;
	}
	
	
	/**
	 * onTimeLogger日志记录
	 * @param session
	 * @param startTimeMillis
	 * @param endTimeMillis
	 * @param rowCount
	 * @param params
	 */
	protected void onTimeLogger(ServiceSession session,long startTimeMillis,long endTimeMillis,long rowCount,String params){
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		MongoTemplate template = null;
		try{
			template = SpringBeanFactory.getBean("LoggerOperation", MongoTemplate.class);
			if (template!=null){
				String value = params;
				if (StringUtils.isEmpty(value)){
					 value = "<none>";
				}
				String sign = MD5Util.getInstance().getKeyedDigest(value,"calnotor", "MD5", "UTF-8");
				Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());
				criteria.and("classname").is(this.getClass().getName());
				criteria.and("sign").is(sign);
				Query query = new Query(criteria);
				Update update = new Update();
			    // params are kept only when the integer average exceeds 1000 ms per row: 5000 ms
			    // over 4 rows gives 1250 and keeps them, 4000 over 4 gives 1000 and unsets them,
			    // and a row count of 0 always unsets.
			    if (rowCount>0&&((endTimeMillis-startTimeMillis)/rowCount)>1000){
			    	update.set("params",params);
			    }
			    else{
			    	update.unset("params");
			    }
			    update.set("starttime", formatter.format(new Date(startTimeMillis)));
			    update.set("endtime", formatter.format(new Date(endTimeMillis)));
			    update.set("usetime",endTimeMillis-startTimeMillis);
			    update.set("rowcount",rowCount);
			    update.set("timestamp",new Date());	
			    // tid is written only when the upsert inserts; any RuntimeException from logging
			    // is swallowed so timing never fails the caller.
			    update.setOnInsert("tid", UniqueID.getUniqueID());
				template.upsert(query, update, "time_logger");
			}
		}
		catch (RuntimeException e){
		}
	}
}
