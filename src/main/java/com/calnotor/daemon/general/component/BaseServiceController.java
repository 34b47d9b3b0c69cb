/*
 * Receives JSON requests, turns the rows under the identify key into beans of type T, runs each
 * through subclass hooks and answers with per-row errors. It also serves query, paged query,
 * last-record, task and Solr lookup endpoints, and writes error, timing and Solr-usage records to
 * Mongo collections. A receive call goes through onAction(session, params, ...), then
 * onStartLogger to parse the request, then the callback, then the JSONArray onAction and the
 * per-row onAction; a finally block always ends in onFinishLogger. Per-request state lives in the
 * inherited last error message and in resultData, both held on the instance across calls.
 */
package com.calnotor.daemon.general.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.common.entity.RowMap;
import com.calnotor.common.entity.ServiceResponse;
import com.calnotor.common.entity.ServiceSession;
import com.calnotor.common.util.SpringBeanFactory;
import com.calnotor.common.util.UniqueID;
import com.calnotor.daemon.general.intf.BaseService;
import com.calnotor.daemon.general.intf.BaseServiceCallback;
import com.dorridex.omni.client.utils.DumpMsg;
import com.dorridex.common.rest.utils.MD5Util;
import com.dorridex.common.rest.utils.RestApacheUtils;
import com.dorridex.omni.client.component.LoggerControler;
import com.dorridex.omni.client.entity.BaseDaemonBean;
import com.dorridex.omni.client.query.VirtualTable;
import com.dorridex.omni.client.utils.OmdParameter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * Generic over the bean type T that each incoming row is converted to through getBeanClass();
 * subclasses supply the per-row action and the query hooks.
 */
public abstract class BaseServiceController<T extends BaseDaemonBean> extends BaseUpdateController<T> implements
		BaseService {
	/**
	 * 接口标识
	 */
	private String identify;
	/**
	 * 接口搜索引擎
	 */
	private String engineURL;
	
	public String getIdentify() {
		return identify;
	}

	/**
	 * identify has three uses below: the JSON key whose value holds the rows in receive, part of
	 * the dump file path, and the key of the result list in onEngineQuery.
	 */
	public void setIdentify(String identify) {
		this.identify = identify;
	}
	
	public String getEngineURL() {
		return engineURL;
	}

	/**
	 * Each onEngineQuery call opens a new Solr client on this URL, and the URL is also hashed into
	 * the solr_logger signature.
	 */
	public void setEngineURL(String engineURL) {
		this.engineURL = engineURL;
	}
    /**
     * 时间字段
     */
    private List<String> dateFields;
	/**
	 * Returns the list built in the constructor itself, so changes made by a caller alter the date
	 * fields given to every later parseObject call.
	 */
	public List<String> getDateFields() {
		return dateFields;
	}
	/**
	 * 返回值
	 */
	private List<Object> resultData;
	
	/**
	 * Keeps the list object and only empties it; neither receive nor runtask calls this, so
	 * clearing between requests is left to subclasses.
	 */
	public void clearResultData(){
		if(resultData != null){
			resultData.clear();
		}
	}
	
	/**
	 * The list is created on the first add, so getResultData stays null until something is added.
	 */
	public void addResultData(Object data){
		if(resultData == null){
			resultData = new ArrayList<Object>();
		}
		resultData.add(data);
	}

	/**
	 * receive and runtask return this list as the response data when it holds entries, and
	 * otherwise an empty JSON object.
	 */
	public List<Object> getResultData() {
		return resultData;
	}

	public void setResultData(List<Object> resultData) {
		this.resultData = resultData;
	}

	/**
	 * Passes accessURL to the superclass and copies the date field names into a new list; a null
	 * varargs array leaves an empty list rather than null, so parseObject is never handed a null
	 * list.
	 */
	public BaseServiceController(String accessURL,Integer id,String identify,String... dateFields) {
		super(accessURL);
		setIdentify(identify);
		this.dateFields = new ArrayList<String>();
		if(dateFields != null){
			for(String field : dateFields){
				this.dateFields.add(field);
			}
		}
	}
	
	protected abstract boolean onValid(ServiceSession session,Long requestID, BaseUserData userData,T row);
    /**
     * onTask calls this for each bean loaded from the bean table, and any false return makes
     * runtask answer with code 10000.
     */
    protected abstract  boolean  onWork(ServiceSession session,Long requestID, BaseUserData userData,T row);

	/**
     * 数据处理之前
     * @param session
     * @param requestID
     * @param userData
     */
    protected void onBeforeAction(ServiceSession session, Long requestID, BaseUserData userData){
    }
    /**
     * 数据处理之后
     * @param session
     * @param requestID
     * @param userData
     */
    protected void onAfterAction(ServiceSession session, Long requestID, BaseUserData userData){
    }
    /**
     * 数据处理之提交
     * @param session
     * @param requestID
     * @param userData
     */
    protected void onSubmit(ServiceSession session, Long requestID, BaseUserData userData){
    }
    
    /**
     * 单据行处理
     * @param session
     * @param requestID
     * @param userData
     * @param row
     * @return
     */
    protected abstract boolean onAction(ServiceSession session, Long requestID, BaseUserData userData,T row);
    
    /**
     * 构造错误行数据
     * @param rowIndex
     * @param dataMap
     * @return
     */
    protected Map<String, Object> getRowErrorMessage(int rowIndex, Map<String, Object> dataMap){
    	// Passes a null class through to the inherited getUniqueKeys.
    	return getRowErrorMessage(null,rowIndex,dataMap);
    }
    
    /**
     * 构造错误行数据
     * @param rowIndex
     * @param dataMap
     * @return
     */
    protected Map<String, Object> getRowErrorMessage(Class<?> classzz,int rowIndex, Map<String, Object> dataMap){
    	// Builds the error entry from the unique keys, falling back to a row label when the key
    	// lookup throws; entries put before an exception stay in the map.
    	Map<String, Object> rowMap = new HashMap<String, Object>();
		try {
			String[] uniquekeys = getUniqueKeys(classzz);
			for (String key : uniquekeys) {
				// A key entry may list several fields joined by commas, and each field becomes its
				// own map key; with keys {"code,shop"} and row {code:A1} the map is {code:A1,
				// shop:None}.
				String[] subKeys = key.split(",");
				for (String subKey : subKeys) {
					rowMap.put(subKey,dataMap.containsKey(subKey)?dataMap.get(subKey):"None");
				}
			}
		} catch (IllegalArgumentException e) {
			// rowIndex is the loop index from the JSONArray onAction, so it counts from zero and
			// the first row is labelled with 0.
			rowMap.put("key", String.format("第%1$d行", rowIndex));
		} catch (IllegalAccessException e) {
			rowMap.put("key", String.format("第%1$d行", rowIndex));					
		}
		return rowMap;
    }
    
    /**
     * 单据行数据跟踪处理
     * @param session
     * @param requestID
     * @param value
     */
    protected void onRowTrace(ServiceSession session, Long requestID,Object value){
    }
    
    protected void onDataDump(ServiceSession session,Long requestID,Object value){
        // The dump path is built from identify, so identify "order" writes to /opt/order_dump.log.
        String filename = String.format("/opt/%1$s_dump.log",getIdentify());
    	onDataDump(session,filename,requestID,value);
    }
    
    protected void onDataDump(ServiceSession session,String filename,Long requestID,Object value){
        // A new formatter is made on each call; timestamps carry milliseconds after a colon.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        String current = formatter.format(new Date());
        
        StringBuffer buffer = new StringBuffer();
        buffer.append("-----------------------------------\r\n");        
        // With a null session or requestID, %d prints the text null instead of throwing.
        buffer.append(String.format("ent_id=%1$d requestID=%2$d current:%3$s\r\n", session == null ? null : session.getEnt_id(),requestID,current));
        buffer.append("data:\r\n");
        buffer.append("===================================\r\n");
        buffer.append(value);
        buffer.append("\r\n===================================\r\n");
        
        DumpMsg.dump(filename,buffer.toString(),true);
    }
    
	/**
     * 数据处理主程序
     * @param session
     * @param requestID
     * @param userData
     * @param dataList
     * @return
     */
    protected List<Map<String,Object>> onAction(ServiceSession session, Long requestID, BaseUserData userData,JSONArray dataList){
    	// Only failed rows are added to the result, so an empty list means every row succeeded;
    	// rows keep being processed after a failure.
    	List<Map<String,Object>> response = new ArrayList<Map<String,Object>>();
    	for(int i=0;i < dataList.size();i++){
    		onRowTrace(session,requestID,dataList.get(i));
    		boolean success = true;
    		try{
	    		// A null conversion result is treated as a failure with a fixed message.
	    		T row = getObject(dataList,i,this.getBeanClass());
	    		if(row != null){
	    			// ent_id always comes from the session and replaces any value in the incoming
	    			// row; the session must be non-null here, which the receive path ensures
	    			// because onStartLogger rejects a null session first.
	    			row.setEnt_id(session.getEnt_id());
	    			row.setProcessed(Boolean.FALSE);
	    			success = onAction(session,requestID,userData,row);
	    			if(!success){
	    				// The row's own message becomes the last error message, which is then
	    				// copied into that row's error entry.
	    				setLastErrMessage(row.getMessage());
	    			}
	    		} else{
	    			success = false;
	    			setLastErrMessage("转换数据行为对象失败!");
	    		}
    		} catch (RuntimeException re){
    			re.printStackTrace();
    			success = false;
    			setLastErrMessage(String.format("转换数据行为对象失败:%1$s",re.getMessage()));
    		}
    		if(!success){
    			/**
    			 * 构造错误数据行
    			 */
    			Map<String, Object> dataMap = getObject(dataList, i, Map.class);
    			// The row is read again as a Map to pick its unique-key values; if the third row
    			// fails with message M, the entry holds those keys plus message M and uses row
    			// index 2 when keys cannot be read.
    			Map<String, Object> rowMap = getRowErrorMessage(i,dataMap);
    			rowMap.put("message", getLastErrMessage());
    			response.add(rowMap);
    		}
    	}
    	return response;
    }
    /**
	 * 单据状态修改
	 * @param identify
	 * @param status
	 * @param count
	 */
    protected void onStatusChange(String identify,String status, int count) {
    	
    }

    /**
     * receive calls this with the requestID as undoID, after onSubmit, and only when at least one
     * row failed.
     */
    protected void onUndo(ServiceSession session,long undoID, BaseUserData userData) {
    	
    }
    
    /**
     * 错误日志
     * @param session
     * @param params
     */
    protected void onLogger(ServiceSession session,String params){
    	// Upserts into error_logger keyed by ent_id, concrete class name and a keyed MD5 of
    	// params, so repeated identical failures from one class and enterprise update a single
    	// document instead of adding new ones.
    	MongoTemplate template = SpringBeanFactory.getBean("LoggerOperation",MongoTemplate.class);
    	if(template != null){
    		String value = params;
    		if(StringUtils.isEmpty(value)){
    			value = "<none>";
    		}
			String sign = MD5Util.getInstance().getKeyedDigest(value, "calnotor", "MD5", "UTF-8");
			Criteria criteria = Criteria.where("ent_id").is(session == null ? null : session.getEnt_id());
			criteria.and("classname").is(this.getClass().getName());
			criteria.and("sign").is(sign);
			Query query = new Query(criteria);

			Update update = new Update();

			StringBuffer buffer = new StringBuffer();
			StackTraceElement [] stacks = Thread.currentThread().getStackTrace();

			boolean success = false;
			// Skips frames up to and including the first onLogger frame in a class whose name ends
			// with BaseServiceController; only the frames after it, which are its callers, can be
			// written to the stack text.
			for(StackTraceElement current:stacks){
				if(!success){
					if(current.getClassName().endsWith("BaseServiceController")
							&& current.getMethodName().startsWith("onLogger")){
						success = true;
					}
				} else{
					String message = String.format("file:%1$s class:%2$s method:%3$s line:%4$d\r\n", current.getFileName(),current.getClassName(),current.getMethodName(),current.getLineNumber());
					// Only frames from the com.dorridex and com.calnotor packages are kept, so
					// framework and JDK frames don't fill the stored stack.
					if(current.getClassName().startsWith("com.dorridex")
					        || current.getClassName().startsWith("com.calnotor")){
						buffer.append(message);
					}
				}
			}
					
			// The stored message is whatever the last error message holds at this moment, and
			// params is stored raw even though the key uses its hash.
			update.set("stack", buffer.toString());
			update.set("message", getLastErrMessage());
			update.set("params",params);
			update.set("timestamp",new Date());
			
			// lid is written only when the document is first inserted, so it stays the same across
			// later upserts.
			update.setOnInsert("lid",UniqueID.getUniqueID());

			template.upsert(query, update, "error_logger");
    	}
    }
    
    /**
     * 耗时日志
     * @param session
     * @param startTimeMillis
     * @param endTimeMillis
     * @param rowCount
     * @param params
     */
    protected void onTimeLogger(ServiceSession session,long startTimeMillis,long endTimeMillis,long rowCount,String params){
    	// Writes timing to time_logger with the same key scheme as onLogger; every runtime
    	// exception, including the one a null session raises, is swallowed so timing never affects
    	// the response.
    	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");		

    	try{
    		MongoTemplate template = SpringBeanFactory.getBean("LoggerOperation",MongoTemplate.class);
    		if(template != null){
    			String value = params;
    			if(StringUtils.isEmpty(value)){
        			value = "<none>";
        		}
    			String sign = MD5Util.getInstance().getKeyedDigest(value, "calnotor", "MD5", "UTF-8");
    			Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id());
    			criteria.and("classname").is(this.getClass().getName());
    			criteria.and("sign").is(sign);
    			Query query = new Query(criteria);

    			Update update = new Update();
    			// Params are kept only when the average time per row is over 1000 ms: 5 rows in
    			// 6000 ms gives 1200 and keeps them, while 5 rows in 5004 ms gives 1000 by integer
    			// division and removes them. A zero rowCount skips the division.
    			if(rowCount > 0 && (endTimeMillis - startTimeMillis) / rowCount > 1000){
    				update.set("params", params);
    			} else{
    				update.unset("params");
    			}
    			update.set("starttime", formatter.format(new Date(startTimeMillis)));
    			update.set("endtime", formatter.format(new Date(endTimeMillis)));
    			update.set("usetime", (endTimeMillis - startTimeMillis));
    			update.set("rowcount", rowCount);
    			update.set("timestamp",new Date());
    			
    			// tid is set only on insert, like lid in the error log.
    			update.setOnInsert("tid",UniqueID.getUniqueID());

    			template.upsert(query, update, "time_logger");
    		}
    	}catch(RuntimeException e){
    		
    	}
    }
    /**
     * 接口处理完记日志
     * @param session
     * @param infoName
     * @param requestID
     * @param successful
     */
    protected void onFinishLogger(ServiceSession session,String infoName,Long requestID,String params,boolean successful,long startTimeMillis,long rowCount,String callBackGuid){
    	/**
    	 * 数据请求失败
    	 */
    	if(!successful){
    		// The error record is written before the end time is taken, so the reported duration
    		// includes this write.
    		onLogger(session,params);
    	}
    	long endTimeMillis = System.currentTimeMillis();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");		
        // The entry level is error on failure, and the closing text then carries the last error
        // message.
        LoggerControler.loggerInfo(successful?"info":"error", "OMD", infoName,String.format("requestID=%1$d", requestID),getAccessURL(),
                String.format("开始时间：%1$s 结束时间：%2$s 耗费时间：%3$d", 
                		formatter.format(new Date(startTimeMillis)),
                		formatter.format(new Date(endTimeMillis)),
                		endTimeMillis - startTimeMillis),
                successful?"结束":"异常：" + getLastErrMessage());
    	onTimeLogger(session, startTimeMillis, endTimeMillis,rowCount,params);
    	// The callback POST runs only when the request carried a guid node.
    	if(!StringUtils.isEmpty(callBackGuid)){
    		/**
    		 * zt2对照
    		 */
	        String dataURL = getCallbackURL();
	        String dataUser = getCallbackUser();
	        String dataPass = getCallbackPass();
	        RestApacheUtils tools = new RestApacheUtils(dataUser,dataPass);
    		
	        String message = getLastErrMessage();
	        // Long messages are cut to their first 255 characters, so a 300-character message
	        // loses its last 45; a null or empty message is sent as it is.
	        if(!StringUtils.isEmpty(message) && message.length() > 255){
	        	message = message.substring(0,255);
	        }
    		
	        // The posted body has the form {"row":[{"GUID":...,"SourceSystem":...,"Status":"S" or
	        // "E","Message":...}]}, with Status taken from successful.
	        Map<String,Object> dataMap = new HashMap<String,Object>();
	        dataMap.put("GUID", callBackGuid);
	        dataMap.put("SourceSystem", "ZT2");
	        dataMap.put("Status", successful?"S":"E");
	        dataMap.put("Message", message);

			List<Map<String,Object>> dataArray = new ArrayList<Map<String,Object>>();
			dataArray.add(dataMap);
			
	        Map<String,Object> callBackParams = new HashMap<String,Object>();
	        callBackParams.put("row", dataArray);
	        String postData = JSON.toJSONStringWithDateFormat(callBackParams,"yyyy-MM-dd HH:mm:ss");
	        
	        String loggerFile = getCallbacklog();
			try {
				// The response and the masked credentials go to stdout and to the callback log; an
				// exception is only written to the log and not rethrown, so the response already
				// chosen does not change.
				String response = tools.doPost(dataURL, null,
					"application/json", postData, String.class);
				StringBuffer buffer = new StringBuffer();
				buffer.append(String.format("RemoteURL:%1$s Username:%2$s Password:%3$s\r\n",
						dataURL,dataUser,"******"));
				buffer.append(String.format("PostData:%1$s Response:%2$s\r\n",
						postData,response));
				System.out.println(buffer.toString());
				DumpMsg.dump(loggerFile, buffer.toString(), true);					
			 } catch (Exception e) {
				 DumpMsg.dump(loggerFile, e.getMessage(), true);					
			} finally{
				// The HTTP client is closed whether or not the POST succeeded.
				tools.close();
			}
    	}
    }
    
    /**
     * 接口处理记日志
     * @param session
     * @param infoName
     * @param requestID
     * @param params
     * @return
     */
    protected ServiceResponse onStartLogger(ServiceSession session,String infoName,Long requestID,String params) throws Exception{
        // The raw params are logged and dumped before any check, so empty or malformed requests
        // are still recorded.
        LoggerControler.loggerInfo("info", "OMD", infoName,String.format("requestID=%1$d", requestID),getAccessURL(),params,"开始");
        /**
         * dump数据存文件
         */
        onDataDump(session,requestID,params);
        if(StringUtils.isEmpty(params)){
            setLastErrMessage(String.format("请求数据参数为空:%1$s", params + ""));
            getLogger().debug(getLastErrMessage());
            // Empty params give failure code 50003; malformed JSON throws instead, and the caller
            // turns that into return code 10000.
            return ServiceResponse.buildFailure(session,"50003"); 
        }
        JSONObject data = null;
        try{
        	data = JSON.parseObject(params);
        } catch(JSONException e){
            setLastErrMessage(String.format("请求数据格式错误:%1$s", params + ""));
            getLogger().debug(getLastErrMessage());
            throw new Exception(String.format("接收数据格式错误:%1$s",e.getMessage()));
        }
        
        /**
         * 判断是否需要单据对照：是否存在guid节点
         */
        String callBackGuid = data.getString("guid");
        // guid is optional; its presence is what later turns on the callback POST in
        // onFinishLogger.
        if(!StringUtils.isEmpty(callBackGuid)){
            LoggerControler.loggerInfo("info", "OMD", infoName,String.format("requestID=%1$d", requestID),getAccessURL(),String.format("GUID=%1$s", callBackGuid),"开始对照");
        }
        // The session check comes after parsing, so a null session with malformed JSON ends in the
        // exception path rather than in code 50001.
        if (session == null){
            setLastErrMessage(String.format("请求数据会话为空:%1$s", params + ""));
            getLogger().debug(getLastErrMessage());
        	return ServiceResponse.buildFailure(session, "50001"); 
        }
        // The caller reads these two keys back: callback holds the guid and jsondata holds the
        // parsed object.
        RowMap response = new RowMap();
        response.put("callback", callBackGuid);
        response.put("jsondata", data);
        return ServiceResponse.buildSuccess(response);
    }
    /**
     * 统一接口处理,应用专用接口可通过重载该方法实现
     * @param session 请求会话
     * @param params 数据请求参数,采用JSON格式
     * @param infoName 接口名称
     * @param userData 业务上下文
     * @param callback 回调接口实现
     * @return
     */
    protected ServiceResponse onAction(ServiceSession session, String params,
    		String infoName,BaseUserData userData,BaseServiceCallback callback){
    	/**
    	 * 未设置回调
    	 */
    	if(callback == null){
    		// A null callback returns before the try block, so no start, finish, error or time log
    		// is written for it.
    		return ServiceResponse.buildFailure(session,"50003"); 
    	}
    	// The new requestID is passed to every hook, the dump and the log entries of this request.
    	Long requestID = UniqueID.getUniqueID();
    	// Each request starts without the error message of an earlier one.
    	setLastErrMessage(null);
        
        String callBackGuid = "";
        long startTimeMillis = System.currentTimeMillis();
        // rowCount stays 0 unless the callback returns normally, so requests refused at the start
        // or ended by an exception never keep params in the time log.
        long rowCount = 0;
        boolean successful = true;
    	JSONObject data = null;
    	try {
    		ServiceResponse result = onStartLogger(session,infoName,requestID,params);
    		// Return code "0" from onStartLogger is taken as success; any other code is passed
    		// back as it is, with successful set to false.
    		if("0".equals(result.getReturncode())){
    			RowMap resultObject = (RowMap)result.getData();
    			callBackGuid = TypeUtils.castToString(resultObject.get("callback"));
    			data = (JSONObject)resultObject.get("jsondata");
    			ServiceResponse callbackResponse = callback.onCallback(session, requestID, userData, data);
    			// rowCount is read only after onCallback returns, so an exception inside the
    			// callback leaves it at 0.
    			rowCount = callback.getRowCount();
    			successful = "0".equals(callbackResponse.getReturncode());
    			// The finally block still runs after this return, logging with the success flag
    			// taken from the callback's return code.
    			return callbackResponse;
    		}
    		successful = false;
    		return result;
    	} catch (Exception e) {
    		successful = false;
            setLastErrMessage(String.format("请求数据发生异常:%1$s --->%2$s", params + "",e.getMessage()));
            getLogger().debug(getLastErrMessage());
            System.out.println(e.getMessage());
            e.printStackTrace();
            
            // The exception response has the same shape as the row-failure response in receive,
            // with message and detailmessage but an empty detail list.
            ServiceResponse response = new ServiceResponse();
            Map<String, Object> dataMessage = new HashMap<String, Object>();
            dataMessage.put("message", e.getMessage());
            dataMessage.put("detailmessage", new ArrayList<Object>());
            response.setData(dataMessage);
            response.setReturncode("10000");
            return response;
    	} finally{
        	// Runs on every path after the callback check, including returns and caught
        	// exceptions.
        	onFinishLogger(session, infoName, requestID, params, successful, startTimeMillis,rowCount,callBackGuid);
    	}
    }
    
    /**
     * 数据接收
     * @param session 请求会话
     * @param params 数据请求参数,采用JSON格式
     * @return
     * @throws Exception
     */
	public ServiceResponse receive(ServiceSession session,String params) throws Exception{
		// infoName is the concrete subclass name with .receive added, for example
		// OrderController.receive.
		String infoName = this.getClass().getSimpleName() + ".receive";
		BaseUserData userData = new BaseUserData();
		// The anonymous callback keeps its own rowCount, which onAction reads through getRowCount
		// after onCallback returns.
		return onAction(session, params, infoName, userData, new BaseServiceCallback() {
			private long rowCount = 0;
			@Override		
			public ServiceResponse onCallback(ServiceSession session, Long requestID,
					BaseUserData threadObject,JSONObject data) {
		    	JSONArray dataList = null;
		    	// The node under identify may be an array or a single object; {"orders":{...}}
		    	// with identify orders becomes a one-element array, and a missing key leaves
		    	// dataList null.
		    	Object dataObject = data.get(getIdentify());//判断返回数据是数组还是对象
        		if(dataObject instanceof List<?>){
        			dataList = data.getJSONArray(getIdentify());
        		}else{
        			getLogger().debug("请求数据无行数据,尝试使用对象形式访问...!");
        			// getClass() here is the anonymous callback's class, so the logged name ends
        			// in a $ suffix.
        			getLogger().debug(getClass().getName()+"请求数据对象转数组!");
        			if(dataObject != null){
        				dataList = new JSONArray();
        				dataList.add(dataObject);
        			}
        		}
		        if(dataList != null && dataList.size() != 0){
		        	rowCount = dataList.size();
		        	// onStatusChange, onBeforeAction, the row loop, onAfterAction and onSubmit all
		        	// run in this order even when some rows fail; onUndo runs only after all of
		        	// them.
		        	onStatusChange(getIdentify(),"receive",dataList.size());
		        	onBeforeAction(session, requestID, threadObject);
		        	List<Map<String,Object>> returnList = onAction(session,requestID, threadObject,dataList);
		        	onAfterAction(session, requestID, threadObject);
		        	onSubmit(session, requestID, threadObject);
			        // A single failed row makes the whole response code 10000, with the list of
			        // failed-row entries under detailmessage.
			        if(returnList.size() > 0){
			            onUndo(session,requestID, threadObject);
	                    setLastErrMessage("数据请求发生异常，详细见明细!");
	                    
	                    ServiceResponse response = new ServiceResponse();
	                    Map<String, Object> dataMessage = new HashMap<String, Object>();
	                    dataMessage.put("message", getLastErrMessage());
	                    dataMessage.put("detailmessage", returnList);
	                    response.setData(dataMessage);
	                    response.setReturncode("10000");
	                    return response;
			        } else{
			        	/**
			        	 * 返回数据
			        	 */
			        	if(getResultData() != null && getResultData().size() > 0){
			        		return ServiceResponse.buildSuccess(getResultData()); 
			        	} else{
			        		JSONObject response = new JSONObject();
			        		return ServiceResponse.buildSuccess(response); 
			        	}
			        }
		        } else{
		        	// A missing or empty row node gives failure code 50003, and rowCount stays 0.
		        	setLastErrMessage("请求数据无数据行!");
		            getLogger().debug(getLastErrMessage());
		        	return ServiceResponse.buildFailure(session,"50003"); 
		        }
			}
			
			@Override
			public long getRowCount() {
				return rowCount;
			}
		});
	}
	
    /**
     * 数据查询
     * @param session
     * @param param
     * @return
     */
    protected abstract JSONObject onQuery(ServiceSession session,OmdParameter param);	
    protected abstract JSONObject onExtQuery(ServiceSession session,OmdParameter param);
    /**
     * The default returns null, which lastQuery wraps as the success data.
     */
    protected JSONObject onLastQuery(ServiceSession session,OmdParameter param){
    	return null;
    }
    /**
     * 数据请求预处理
     * @param op
     */
    protected void onBeforeQuery(OmdParameter op){
    	
    }
    /**
     * The default passes to the two-argument onQuery; queryWithCount hands its withCount flag in
     * here as pageFlag.
     */
    protected JSONObject onQuery(ServiceSession session,OmdParameter param,boolean pageFlag){
    	return onQuery(session,param);
    }
    /**
     * 执行数据处理任务
     * @param session
     * @param op
     * @return
     */
    protected boolean onTask(ServiceSession session, OmdParameter op) {
        // Loads every bean matching the parameters from the bean table and calls onWork on each
        // with that bean's own requestID; all beans are processed even after a failure, and an
        // empty match returns true.
        MongoTemplate template = getTemplate();
        BaseUserData threadObject = new BaseUserData();
        Query query = VirtualTable.getStorageUtils().baseCreateQueryFormJson(op.parseObject(false),null,false,false);
        List<T> dataList = template.find(query, this.getBeanClass(), this.getBeanTable());
        boolean successful = true;
        for(T current:dataList){
            boolean successRow = onWork(session, current.getRequestID(), threadObject, current);
            if(!successRow){
                successful = false;
            }
        }
        return successful;
    }
    
	/**
     * 数据查询
     * @param session
     * @param jsonparam 接口调用传入json格式字符串参数
     * @return
     * @throws Exception
     */
	public ServiceResponse query(ServiceSession session,JSONObject jsonparam) throws Exception {
		// Always asks for the total count.
		return queryWithCount(session,jsonparam,true);
	}
	
	/**
     * 带总数查询
     * @param session
     * @param jsonparam
     * @param withCount
     * @return
     * @throws Exception
     */
	public ServiceResponse queryWithCount(ServiceSession session,JSONObject jsonparam,boolean withCount) throws Exception {
		try{
			// Spring's StringUtils.isEmpty on an object is true only for null or "", so an empty
			// JSONObject {} passes this check.
			if (session == null){
				return ServiceResponse.buildFailure(session,"50001"); 
			}
			
			if (StringUtils.isEmpty(jsonparam)){
				return ServiceResponse.buildFailure(session,"50003"); 
			}
				
			OmdParameter op = new OmdParameter();
			// The subclass pre-query hook works on a fresh parameter object before the request is
			// parsed into it.
			onBeforeQuery(op);
			op.parseObject(jsonparam,this.dateFields);
			JSONObject response = onQuery(session, op,withCount);
			return ServiceResponse.buildSuccess(response); 
		}catch (Exception ex){
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session,"50000",ex.getMessage()); 
		}
	}
	/**
	 * 查询预处理
	 * @param session
	 * @param jsonparam
	 * @param dateFields
	 * @return
	 */
	protected OmdParameter onBeforeExtQuery(ServiceSession session,JSONObject jsonparam,List<String> dateFields){
		// Same preparation as queryWithCount, kept as its own method so subclasses can change it
		// for extQuery alone.
		OmdParameter op = new OmdParameter();
		onBeforeQuery(op);
		op.parseObject(jsonparam,dateFields);
		return op;
	}
	/**
	 * 查询预处理
	 * @param session
	 * @param jsonparam
	 * @param dateFields
	 * @return
	 */
	protected OmdParameter onBeforeLastQuery(ServiceSession session,JSONObject jsonparam,List<String> dateFields){
		// Same preparation again, overridable for lastQuery alone.
		OmdParameter op = new OmdParameter();
		onBeforeQuery(op);
		op.parseObject(jsonparam,dateFields);
		return op;
	}
	/**
	 * 数据查询（带回分页信息）	 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse extQuery(ServiceSession session,JSONObject jsonparam) throws Exception {
		try{
			if (session == null){
				return ServiceResponse.buildFailure(session,"50001"); 
			}
			
			if (StringUtils.isEmpty(jsonparam)){
				return ServiceResponse.buildFailure(session,"50003"); 
			}

			OmdParameter op = onBeforeExtQuery(session,jsonparam,this.dateFields);
			JSONObject response = onExtQuery(session, op);
			return ServiceResponse.buildSuccess(response); 
		}catch (Exception ex){
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session,"50000",ex.getMessage()); 
		}
	}
	/**
	 * 取最后一笔
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse lastQuery(ServiceSession session,JSONObject jsonparam) throws Exception {
		try{
			if (session == null){
				return ServiceResponse.buildFailure(session,"50001"); 
			}
			
			if (StringUtils.isEmpty(jsonparam)){
				return ServiceResponse.buildFailure(session,"50003"); 
			}

			OmdParameter op = onBeforeLastQuery(session,jsonparam,this.dateFields);
			JSONObject response = onLastQuery(session, op);
			return ServiceResponse.buildSuccess(response); 
		}catch (Exception ex){
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session,"50000",ex.getMessage()); 
		}
	}
	
	/**
     * 配置任务
     * @param session
     * @param jsonparam
     * @return
     * @throws Exception
     */
	public ServiceResponse runtask(ServiceSession session,JSONObject jsonparam) throws Exception {
		try{
			if (session == null){
				return ServiceResponse.buildFailure(session,"50001"); 
			}
			
			if (StringUtils.isEmpty(jsonparam)){
				return ServiceResponse.buildFailure(session,"50003"); 
			}
				
			// Unlike the query endpoints, runtask does not call onBeforeQuery before parsing.
			OmdParameter op = new OmdParameter();
			op.parseObject(jsonparam,this.dateFields);
			boolean successful = onTask(session, op);
			
			// This failure response has no detailmessage entry, unlike the row-failure response of
			// receive.
			if(!successful){
				setLastErrMessage("数据请求发生异常，详细见明细!");
				
				ServiceResponse response = new ServiceResponse();
				Map<String, Object> dataMessage = new HashMap<String, Object>();
				dataMessage.put("message", getLastErrMessage());
				response.setData(dataMessage);
				response.setReturncode("10000");
				return response;
			} else{
				/**
				 * 返回数据
				 */
				if(getResultData() != null && getResultData().size() > 0){
					return ServiceResponse.buildSuccess(getResultData()); 
				} else{
					JSONObject response = new JSONObject();
					return ServiceResponse.buildSuccess(response); 
				}
			}
		}catch (Exception ex){
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session,"50000",ex.getMessage()); 
		}
	}
	
	/**
	 * 记录超大SOLR数据查询日志
	 * @param remoteURL
	 * @param queryText
	 * @param rowCount
	 */
	private void onBigSolrData(String remoteURL,String queryText,long rowCount){
		// Upserts into solr_logger keyed only by a hash of URL and query text and increments
		// totalCount, so each distinct query gets one document counting its runs; it is called for
		// every successful Solr query whatever the row count.
		MongoTemplate template = SpringBeanFactory.getBean("LoggerOperation",MongoTemplate.class);
		if(template != null){
			if(StringUtils.isEmpty(queryText)){
				queryText = "<none>";
			}
			
			String sign = MD5Util.getInstance().getKeyedDigest(remoteURL + ":" + queryText, "calnotor", "MD5", "UTF-8");		
			Criteria criteria = Criteria.where("sign").is(sign);
			Query query = new Query(criteria);
			
			Update update = new Update();
			update.inc("totalCount", 1);
			update.set("remoteURL", remoteURL);
			update.set("queryText", queryText);
			update.set("rowCount",rowCount);
			update.set("timestamp",new Date());
			
			template.upsert(query, update, "solr_logger");
		}
	}
	
	/**
	 * 通过搜索引擎查询数据
	 * @param session
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse onEngineQuery(ServiceSession session,JSONObject params) throws Exception {
		try{
			if (session == null){
				return ServiceResponse.buildFailure(session,"50001"); 
			}
			
			if (StringUtils.isEmpty(params)){
				return ServiceResponse.buildFailure(session,"50003"); 
			}
				
			OmdParameter op = new OmdParameter();
			op.parseObject(params);

			// The request must name code or name and hold no other parameter, so {code:A100} is
			// accepted while {code:A100,name:X} is rejected.
			if(!op.hasParameter("code") && !op.hasParameter("name")){
				return ServiceResponse.buildFailure(session,"50000","基于搜索引擎查找必须是条件编码[code]或名称[name]之一"); 
			}
			
			if(op.getParams().size() > 1){
				return ServiceResponse.buildFailure(session,"50000","基于搜索引擎查找必须是条件编码[code]或名称[name]之一"); 
			}
			
			/**
			 * 构建查询条件
			 */
			Set<String> keySet = op.getParams().keySet();
			boolean successful = true;
			String queryText = "";
			for(String keyName:keySet){
				// Builds a field:value query, for example code:A100; with one parameter the loop
				// runs once.
				queryText = String.format("%1$s:%2$s", keyName,op.getParameter(keyName).toString());
				if("code".equals(keyName) 
						|| "name".equals(keyName)){
					
				} else{
					successful = false;
				}
			}
			if(!successful){
				return ServiceResponse.buildFailure(session,"50000","基于搜索引擎查找仅允许条件编码[code]或名称[name]"); 
			}

			SolrQuery query = new SolrQuery(); 
			query.setQuery(queryText); 
			query.setFields("code","name"); 
			
			// Pages count from 1: pageNo 3 with pageSize 50 starts at 100 and returns 50 rows,
			// while pageNo 0 and pageSize 0 fall back to start 0 and 20 rows.
			query.setStart((op.getPageNo() < 1 ? 0 : op.getPageNo() - 1 ) 
	                * (op.getPageSize() < 1 ? 20 : op.getPageSize())); 
	        query.setRows(op.getPageSize() < 1 ? 20 : op.getPageSize()); 

	        JSONObject response = new JSONObject();
	        QueryResponse queryResponse = null;
	        SolrServer server = null;
	        try {
				// A new Solr client is created for each call, using the configured engineURL, and
				// shut down when the call ends.
				server = new HttpSolrServer(getEngineURL());
				queryResponse = server.query(query);
				
				SolrDocumentList queryData = queryResponse.getResults(); 
				// numFound is the total match count, not the number of rows in this page.
				long rowCount = queryData.getNumFound();
				response.put("total_results", rowCount);
				
				onBigSolrData(getEngineURL(),queryText,rowCount);
	            
	            List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
				Iterator<SolrDocument> queryRow = queryData.iterator(); 
				while(queryRow.hasNext()){
					Map<String,Object> rowMap = new HashMap<String,Object>();
					SolrDocument rowItem = queryRow.next();
					
					// Copies every returned field; setFields above limits these to code and name.
					for(String fieldname:rowItem.getFieldNames()){
						rowMap.put(fieldname, rowItem.getFieldValue(fieldname));
					}
					data.add(rowMap);
				}
				response.put(getIdentify(), data);
			} catch (SolrServerException sse) {
				System.out.println(sse.getMessage());
				sse.printStackTrace();
				return ServiceResponse.buildFailure(session,"50000","请求搜索数据服务器异常"); 
			} catch(Exception e){
				System.out.println(e.getMessage());
				e.printStackTrace();
				return ServiceResponse.buildFailure(session,"50000","请求搜索数据发生异常"); 
			} finally {
				// The client is shut down on every path, including the early failure returns.
				if (server != null)
					server.shutdown();
			}
			return ServiceResponse.buildSuccess(response); 
		}catch (Exception ex){
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session,"50000",ex.getMessage()); 
		}
	}
	
	public ServiceResponse infoConfig(ServiceSession session,String param) throws Exception{
		// The password is always shown masked; the other callback settings are returned as plain
		// text.
		String message = String.format("identify=%1$s\r\n"
				+ "callbackURL=%2$s\r\n"
				+ "callbackUser=%3$s\r\n"
				+ "callbackPass=%4$s\r\n"
				+ "callbacklog=%5$s",
				identify
				,getCallbackURL()
				,getCallbackUser()
				,"******"
				,getCallbacklog());
		return ServiceResponse.buildSuccess(message); 
	}
}
