/*
 * Holds one query request, selected fields, sort order, paging and filters, built up by method
 * calls or from incoming request JSON through parseObject(JSONObject...), and rendered back into
 * request JSON by parseObject(boolean). fldsMap maps request names to real field names;
 * getRealfield applies it as fields, order fields and filters are added or removed, while
 * requestFields keeps names as requested for hasFields and hasRequest. Filters use MongoDB-style
 * operator keys such as $gt and $in. The two onGet...DataList methods fetch page after page by
 * raising page_no until the reported total is covered, appending rows to the caller's list.
 */
package com.dorridex.omni.client.utils;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceResponse;
import com.calnotor.common.entity.ServiceSession;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

public class OmdParameter {
    private Long entid;
    /**
     * Mapped names of the fields to return, without duplicates; rendered as the comma-separated
     * fields entry.
     */
    private List<String> fields;
    /**
     * Field names exactly as requested, before mapping; setQueryFields and removeQueryField never
     * clear or shrink it.
     */
    private List<String> requestFields;
    /**
     * Mapped sort field to direction; a LinkedHashMap, so insertion order is the sort priority.
     */
    private Map<String,String> orderFields;
    private int page_no;
    private int page_size;
    /**
     * Filters keyed by mapped field name; a value is either a plain value to match or an operator
     * map such as {$gte:10}.
     */
    private Map<String,Object> params;

    private String collection;

    /**
     * Request name to real field name; when null or lacking a key, the name stays unchanged.
     */
    private Map<String,String> fldsMap;

    /**
     * Example: with fldsMap {name:cust_name}, "name" gives "cust_name" and "age" gives "age"; null
     * and empty names are returned as they are.
     */
    public String getRealfield(String fieldname) {
        if ( StringUtils.isEmpty(fieldname) ) {
            return fieldname;
        }
        if ( getFldsMap() != null && getFldsMap().containsKey(fieldname) ) {
            return getFldsMap().get(fieldname);
        } else {
            return fieldname;
        }
    }

    public Map<String, String> getFldsMap() {
        return this.fldsMap;
    }

    public void setFldsMap(Map<String,String> fldsMap) {
        this.fldsMap=fldsMap;
    }

    /**
     * Created on first use; the live list is returned, so callers adding to it change this object
     * without going through addQueryField.
     */
    public List<String> getFields() {
        if ( fields == null ) {
            fields=new ArrayList<String>();
        }
        return fields;
    }

    public List<String> getRequestFields() {
        if ( requestFields == null ) {
            requestFields=new ArrayList<String>();
        }
        return requestFields;
    }

    /**
     * Returns true if any of the given fields is requested or used as a filter, else false.
     */
    public boolean hasFields(String... fields) {
       // Names are not mapped here: request fields match names as requested, while filters are
       // keyed by mapped name, so a filter added under an alias is found only by its real name.
       boolean found=false;
       for(String fieldName:fields) {
          if ( getRequestFields().contains(fieldName) ) {
             found=true;
             break;
          }
          if ( getParams().containsKey(fieldName)) {
             found=true;
             break;
          }
       }
       return found;
    }

    public boolean hasParameter(String... fields) {
        boolean found=false;
        for(String fieldName:fields) {
            if ( getParams().containsKey(fieldName)) {
                found=true;
                break;
            }
        }
        return found;
    }

    public boolean hasRequest(String... fields) {
        boolean found=false;
        for(String fieldName:fields) {
            if ( getRequestFields().contains(fieldName) ) {
                found=true;
                break;
            }
        }
        return found;
    }

    public Map<String,Object> getParams() {
        if ( params == null ) {
            params=new HashMap<String,Object>();
        }
        return params;
    }

    public Object getParameter(String field) {
        if ( getParams().containsKey(field) ) {
            return getParams().get(field);
        }
        return null;
    }

    public String getCollection() {
        return this.collection;
    }

    public void setCollection(String collection) {
       this.collection=collection;
    }

    /**
     * Replaces the selected fields while requestFields keeps earlier names. One argument holding
     * ';' is split and handled again, so "a;b" acts like ("a","b"); each name is trimmed and
     * mapped by addQueryField, and no argument leaves the list empty.
     */
    public void setQueryFields(String... queryFields) {
        if ( fields == null ) {
            fields=new ArrayList<String>();
        } else {
            fields.clear();
        }

        if ( queryFields.length > 0 && queryFields.length<2 ) {
            String[] fieldset = queryFields[0].split(";");
            if (fieldset.length < 2) {
                addQueryField(queryFields[0].trim());
            } else {
                setQueryFields(fieldset);
            }
        } else {
            for (String field : queryFields) {
                addQueryField(field.trim());
            }
        }
    }

    private void addRequestField(String field) {
        field=field.trim();
        if ( requestFields == null ) {
            requestFields=new ArrayList<String>();
            requestFields.add(field);
        } else if ( !requestFields.contains(field) ) {
            requestFields.add(field);
        }
    }

    /**
     * Deduplication is by mapped name, so two aliases of one real field add it once to fields but
     * both to requestFields.
     */
    public void addQueryField(String field) {
        //请求的值，不存在别名问题
        addRequestField(field);

        field=field.trim();
        field=getRealfield(field);
        if ( fields == null ) {
            fields=new ArrayList<String>();
            fields.add(field);
        } else if ( !fields.contains(field) ) {
            fields.add(field);
        }
    }

    /**
     * Removes only the mapped name from fields; requestFields keeps it, so hasRequest still finds
     * it.
     */
    public void removeQueryField(String field) {
        field=field.trim();
        field=getRealfield(field);
        if ( fields == null ) {
            fields=new ArrayList<String>();
        } else if (fields.contains(field) ){
            fields.remove(field);
        }
    }

    /**
     * Same splitting as setQueryFields: entries are separated by ';' and each is "field" or
     * "field,direction", e.g. "a,desc;b" gives {a:desc, b:asc}. Entries are not trimmed here.
     */
    public void setOrderFields(String... orderFields) {
        if ( this.orderFields == null ) {
            this.orderFields=new LinkedHashMap<String,String>();
        } else {
            this.orderFields.clear();
        }

        if ( orderFields.length > 0 && orderFields.length<2 ) {
            String[] fieldset = orderFields[0].split(";");
            if (fieldset.length < 2) {
                addOrderField(orderFields[0]);
            } else {
                setOrderFields(fieldset);
            }
        } else {
            for (String field : orderFields) {
                addOrderField(field);
            }
        }
    }

    /**
     * Parts after a second comma are ignored and the direction is stored as given. Re-adding a
     * field updates its direction but keeps its first position, since LinkedHashMap keeps
     * insertion order on replace.
     */
    public void addOrderField(String field) {
        if ( orderFields == null ) {
            orderFields=new LinkedHashMap<String,String>();
        }
        String[] orders=field.split(",");
        if ( orders.length < 2 ) {
            field=getRealfield(field);
            orderFields.put(field,"asc");
        } else {
            orders[0]=getRealfield(orders[0]);
            orderFields.put(orders[0],orders[1]);
        }
    }

    public void removetOrderField(String field) {
        field=getRealfield(field);
        if ( orderFields != null && orderFields.containsKey(field) ) {
            orderFields.remove(field);
        }
    }

    public Long getEntid() {
        return entid;
    }

    /**
     * Also stores an ent_id filter for the value, null included.
     */
    public void setEntid(Long entid) {
        this.entid = entid;
        addFilter("ent_id",entid);
    }

    public int getPageNo() {
        return page_no;
    }

    public void setPageNo(int page_no) {
        this.page_no = page_no;
    }

    public int getPageSize() {
        return page_size;
    }

    public void setPageSize(int page_size) {
        this.page_size = page_size;
    }

    /**
     * With the default onAddFilter each filter helper replaces any earlier filter on the same
     * field, so addGtFilter followed by addLtFilter keeps only the $lt bound.
     */
    public void addInListFilter(String field,List<?> value) {
        Map<String,List<?>> filter=new HashMap<String,List<?>>();
        filter.put("$in",value);
        addFilter(field,filter);
    }

    public void addNinListFilter(String field,List<?> value) {
        Map<String,List<?>> filter=new HashMap<String,List<?>>();
        filter.put("$nin",value);
        addFilter(field,filter);
    }

    public void addNeFilter(String field, Object value)
    {
        Map<String,Object> filter=new HashMap<String,Object>();
        filter.put("$ne",value);
        addFilter(field,filter);
    }

    /**
     * Unlike the other helpers, the operator key here is the plain word like rather than a $
     * operator.
     */
    public void addLikeFilter(String field, Object value)
    {
        Map<String,Object> filter=new HashMap<String,Object>();
        filter.put("like",value);
        addFilter(field,filter);
    }

    public void addGtFilter(String field, Object value)
    {
        Map<String,Object> filter=new HashMap<String,Object>();
        filter.put("$gt",value);
        addFilter(field,filter);
    }

    public void addGteFilter(String field, Object value)
    {
        Map<String,Object> filter=new HashMap<String,Object>();
        filter.put("$gte",value);
        addFilter(field,filter);
    }

    public void addLtFilter(String field, Object value)
    {
        Map<String,Object> filter=new HashMap<String,Object>();
        filter.put("$lt",value);
        addFilter(field,filter);
    }

    public void addLteFilter(String field, Object value)
    {
        Map<String,Object> filter=new HashMap<String,Object>();
        filter.put("$lte",value);
        addFilter(field,filter);
    }

    /**
     * Maps the name, makes sure params exists, then hands off to onAddFilter so a subclass can
     * change how a filter is stored.
     */
    public void addFilter(String field,Object value)
    {
        field=getRealfield(field);
        if ( this.params == null ) {
            this.params=new HashMap<String,Object>();
        }
        onAddFilter(field,value);
    }

    /**
     * Expects params to be non-null, which addFilter ensures; this default overwrites any earlier
     * value for the field.
     */
    protected void onAddFilter(String field,Object value) {
        params.put(field,value);
    }
    public void removeFilter(String field) {
        field=getRealfield(field);
        if ( this.params != null && this.params.containsKey(field) ) {
            this.params.remove(field);
        }
    }

    /**
     * No date fields are given, so every value is stored as received.
     */
    public void parseObject(JSONObject params,String ...excludes)
    {
        List<String> dateFlds=new ArrayList<String>();
        parseObject(params,dateFlds,excludes);
    }

    /**
     * A string with '-' or '/' after its first character is parsed as a date.
     * "yyyy-MM-ddTHH:mm:ssZ" becomes "yyyy-MM-dd HH:mm:ss", with the Z dropped and the default
     * time zone used. Length picks the pattern: up to 10 chars is date only, up to 19 adds
     * seconds, longer adds milliseconds. An unparseable date throws IllegalArgumentException.
     */
    protected Object dateFormat(Object params){
        String source=params.toString();
        if ( source.indexOf("-")>0 || source.indexOf("/")>0 ) { //format string pattern
            if ( source.endsWith("Z") ) {
                source=source.replace("T", " ").replace("Z", "");
            }
            source=source.replace("/","-");

            SimpleDateFormat format=null;
            if ( source.length()<=10 ) { //yyyy-MM-dd
                format = new SimpleDateFormat("yyyy-MM-dd");
            } else if ( source.length()<=19 ){ //yyyy-MM-dd HH:mm:ss
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else {                        //yyyy-MM-dd HH:mm:ss.SSS
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            }
            try {
                params=format.parse(source);
            }catch(ParseException pe){
                throw new IllegalArgumentException(pe.getMessage(), pe);
            }
        } else { //timestamp Integer
            // Any other text must be milliseconds since the epoch; non-numeric text throws
            // NumberFormatException. Only a '-' or '/' after the first character counts, so "-5"
            // is read as a timestamp, not a date.
            params = new Date(Long.parseLong(source));
        }
        return params;
    }

    /**
     * Splits a String on commas without trimming, e.g. "a,b,c" gives [a, b, c]; a value that is
     * not a String throws ClassCastException.
     */
    protected List<?> listFormat(Object params){
        List<Object> response=new ArrayList<Object>();
        String[] values=((String)params).split(",");
        for (String current:values){
            response.add(current);
        }
        return response;
    }

    public void parseObject(JSONObject params,List<String> dateFields,String ...excludes)
    {
        // The key set is a view of params, so removing excludes also removes those entries from
        // the caller's JSONObject. Excludes match the keys as the request gives them.
        Set<String> keys=params.keySet();
        for(String key:excludes) {
            if ( keys.contains(key) ) {
                keys.remove(key);
            }
        }
        // The keys fields, order_field, order_direction, page_no and page_size are matched
        // case-insensitively and set state; every other key becomes a filter.
        for(String key:keys) {
            if ("fields".equalsIgnoreCase(key)) {
                String queryFields = params.getString(key);
                // Commas become ';' so setQueryFields splits them, e.g. "a,b" selects a and b.
                setQueryFields(queryFields.replaceAll(",", ";"));
                continue;
            }
            if ("order_field".equalsIgnoreCase(key)) {
                String sortField = params.getString(key);
                String sortOrder = "";
                // The direction key is found by scanning all keys, whatever its case or position
                // in the request.
                for(String directionKey:keys) {
                    if ( "order_direction".equalsIgnoreCase(directionKey) ) {
                        sortOrder=params.getString(directionKey);
                    }
                }
                if ( StringUtils.isEmpty(sortOrder) ) {
                    setOrderFields(sortField.replaceAll(",", ";"));
                } else {
                    // Directions pair with fields by position and missing ones default to asc:
                    // order_field "a,b,c" with order_direction "desc,asc" gives a desc, b asc, c
                    // asc.
                    String[] sortFields = sortField.split(",");
                    String[] sortOrders = sortOrder.split(",");
                    for (int i = 0; i < sortFields.length; i++) {
                        String field = sortFields[i];
                        field=getRealfield(field);
                        if ( sortOrders.length <= i ) {
                            field += ",asc";
                        } else {
                            field += "," + sortOrders[i].trim();
                        }

                        sortFields[i] = field;
                    }
                    setOrderFields(sortFields);
                }
                continue;
            }
            if ("order_direction".equalsIgnoreCase(key)) {
                // Already used while handling order_field; on its own it sets nothing.
                continue;
            }
            if ("page_no".equalsIgnoreCase(key)) {
                setPageNo(params.getInteger(key));
                continue;
            }
            if ("page_size".equalsIgnoreCase(key)) {
                setPageSize(params.getInteger(key));
                continue;
            }

            Object value = params.get(key);
            boolean processed=false;
            // Each operator key, in MongoDB form ($gt, $gte, $lt, $lte, $ne, $in, $nin) or
            // symbolic form (>, >=, <, <=, <>, in, not in) and in any case, is first turned into
            // the symbolic form, then stored under the MongoDB key. Example: {price:{">=":10,
            // "$lt":20}} becomes the filter price {$gte:10, $lt:20}.
            if ( value instanceof Map ) {
                Map<String, Object> valueMap = (Map<String, Object>) value;
                Map<String,Object> valueObj=new HashMap<String,Object>();
                Set<String>keySet=valueMap.keySet();
                for ( String valueKey:keySet) {
                    Object trueValue=valueMap.get(valueKey);
                    // dateFields is checked against the lower-cased key, so its entries must be
                    // lower case to match.
                    if ( dateFields.contains(key.toLowerCase()) ) {
                        trueValue=dateFormat(trueValue);
                    }
                    if ( valueKey.equalsIgnoreCase("$gt") ) {
                        valueKey=">";
                    } else if ( valueKey.equalsIgnoreCase("$gte") ) {
                        valueKey=">=";
                    } else if ( valueKey.equalsIgnoreCase("$lt") ) {
                        valueKey="<";
                    } else if ( valueKey.equalsIgnoreCase("$lte") ) {
                        valueKey="<=";
                    } else if ( valueKey.equalsIgnoreCase("$ne") ) {
                        valueKey="<>";
                    } else if ( valueKey.equalsIgnoreCase("$in") ) {
                        valueKey="in";
                    } else if ( valueKey.equalsIgnoreCase("$nin") ) {
                        valueKey="not in";
                    }

                    if ( ">".equalsIgnoreCase(valueKey) ) {
                        valueObj.put("$gt",trueValue);
                        processed=true;
                    } else if ( ">=".equalsIgnoreCase(valueKey) ) {
                        valueObj.put("$gte",trueValue);
                        processed=true;
                    } else if ( "<".equalsIgnoreCase(valueKey) ) {
                        valueObj.put("$lt",trueValue);
                        processed=true;
                    } else if ( "<=".equalsIgnoreCase(valueKey) ) {
                        valueObj.put("$lte",trueValue);
                        processed=true;
                    } else if ( "<>".equalsIgnoreCase(valueKey) ) {
                        valueObj.put("$ne",trueValue);
                        processed=true;
                    } else if ( "in".equalsIgnoreCase(valueKey) ) {
                        valueObj.put("$in",trueValue);
                        processed=true;
                    } else if ( "not in".equalsIgnoreCase(valueKey) ) {
                        valueObj.put("$nin",trueValue);
                        processed=true;
                    }
                }
                // Unknown operator keys are dropped when at least one known key is present; a map
                // with none known falls through and is stored unchanged as a plain value.
                if ( processed ) {
                    addFilter(key,valueObj);
                }
            }
            if ( !processed ) {
                if ( dateFields.contains(key.toLowerCase()) ) {
                    value=dateFormat(value);
                }
                addFilter(key,value);
            }
        }
    }

    public JSONObject parseObject()
    {
        return parseObject(true);
    }

    /**
     * Joins fields with commas, and order fields with a parallel list of directions where anything
     * but desc (any case) becomes asc; e.g. fields [a,b] and orders {a:DESC, b:x} give fields
     * "a,b", order_field "a,b", order_direction "desc,asc".
     */
    public JSONObject parseObject(boolean pageFlag)
    {
        JSONObject response=new JSONObject();
        if ( fields != null && fields.size() > 0 ) {
            String value="";
            for(int i=0;i<fields.size();i++) {
                String field=fields.get(i);
                field=getRealfield(field);
                if ( i < 1 ) {
                    value=field;
                } else {
                    value=value+","+field;
                }
            }
            response.put("fields",value);
        }
        if ( orderFields != null && orderFields.size() > 0 ) {
            String orderfields="";
            String directions="";
            Set<String> keySet=orderFields.keySet();
            int i=0;
            for(String field:keySet) {
                field=getRealfield(field);
                String direction=orderFields.get(field);
                if ( StringUtils.isEmpty(direction) || !"desc".equalsIgnoreCase(direction) ) {
                    direction="asc";
                } else {
                    direction="desc";
                }
                if ( i < 1 ) {
                    orderfields=field;
                    directions=direction;
                } else {
                    orderfields=orderfields+","+field;
                    directions=directions+","+direction;
                }
                i++;
            }
            response.put("order_field",orderfields);
            response.put("order_direction",directions);
        }
        // The defaults of page 1 and size 40 are written back into this object, so they also drive
        // the page arithmetic in the onGet...DataList methods.
        if ( pageFlag ) {
            if ( getPageNo() < 1 ) {
                setPageNo(1);
            }
            if ( getPageSize() < 1 ) {
                setPageSize(40);
            }
            response.put("page_no",getPageNo());
            response.put("page_size",getPageSize());
        }


        // Filters are added last, so a filter named fields, order_field or page_no overwrites the
        // entry built above.
        if ( params != null && params.size() > 0 ) {
            response.putAll(params);
        }
        return response;
    }

    @Override
    public String toString() {
        // Goes through parseObject(true), so printing the object also sets the paging defaults.
        return parseObject().toJSONString();
    }

    //请求目标服务，并处理返回数据
    public void onGetDirectDataList(ServiceSession session, DirectCallbackHandler handle,String dataName, List< Map< String, Object > > dataList ) throws Exception 
    {
    	JSONObject params = parseObject();
    	
    	// The handler appends this page's rows to dataList and returns the total row count across
    	// all pages.
    	Long rowCount = handle.onSearch(session, params, dataList);
    	
    	// Example with a total of 95 and size 40: page 1 covers 40, page 2 covers 80, page 3
    	// covers 120, so the calls stop after page 3. page_no is left at the last page fetched,
    	// and each further page adds one level of recursion.
    	if ( rowCount > (getPageNo() * getPageSize() ) ) {
    		//下页继续取得完整数据
            setPageNo(getPageNo() + 1);    
            
            onGetDirectDataList(session,handle,dataName,dataList);
        }
    }
    
    //请求目标服务，并处理返回数据
    public void onGetServiceDataList(ServiceSession session, ServiceCallbackHandler handle,String dataName, List< Map< String, Object > > dataList ) throws Exception {

        JSONObject params=parseObject();
        // A returncode of "0" means success; rows are read from the data object under dataName and
        // the total from total_results.
        ServiceResponse dataResult=handle.onSearch(session,params);
        String returnCode=dataResult.getReturncode();
        if ( "0".equals(returnCode) ) {
            JSONObject response = (JSONObject) dataResult.getData();
            List<Map<String, Object>> rowList = (List<Map<String, Object>>) response.getObject(dataName, List.class);
            if ( rowList.size() > 0 ) {
                dataList.addAll(rowList);
            }

            Long rowCount=response.getLong("total_results");
            if ( rowCount > (getPageNo() * getPageSize()) ) {
                //下页继续取得完整数据
                setPageNo(getPageNo() + 1);
                
                onGetServiceDataList( session, handle, dataName, dataList);
            }
        } else {
            // Any other returncode throws with the response data as the message.
            throw new Exception(dataResult.getData().toString());
        }
    }
}
