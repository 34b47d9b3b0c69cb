/*
 * Answers one field-and-filter request across two VirtualTable collections joined on each table's
 * referField. query parses the request into both tables, and onQuery then queries a single table
 * when it covers the whole request or the other side asks for nothing. Otherwise the side with
 * filters is queried first, its join values become an in-list filter on the other side, and the
 * two results are joined in memory. Subclasses call init before query and can hook onBeforeQuery
 * and onAfterQuery around each single-table query.
 */
package com.dorridex.omni.client.query;

import com.calnotor.omd.storage.FStorageOperations;
import com.dorridex.omni.client.utils.OmdParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class VirtualQuery <T extends VirtualTable>{

    private T source;

    private T target;

    private FStorageOperations template;

    private OmdParameter opRequest;

    /**
     * Must run before query; without it source, target and template stay null.
     */
    protected void init(T source, T target, FStorageOperations template){
        this.source = source;
        this.target = target;
        this.template = template;
    }

    public OmdParameter getOpRequest() {
        return opRequest;
    }

    public void setOpRequest(OmdParameter opRequest) {
        this.opRequest = opRequest;
    }

    public T getSource(){
        return this.source;
    }

    public T getTarget(){
        return this.target;
    }

    /**
     * The request is stored first because onRowMerge later reads its field list to trim the joined
     * rows.
     */
    public List<Map<String, Object>> query(OmdParameter op){
        setOpRequest(op);
        this.source.parse(op);
        this.target.parse(op);
        OmdParameter opSource = this.source.generateQuery();
        OmdParameter opTarget = this.target.generateQuery();
        System.out.println(String.format("source:%1$s\r\ntarget:%2$s\r\n",
                opSource, opTarget));
        return onQuery(opSource, opTarget);
    }

    /**
     * Groups rows by their join value and returns those values in row order, duplicates and nulls
     * included. Rows with join values A, A, B give the list [A, A, B] and the map {A: [row1,
     * row2], B: [row3]}.
     */
    private List<Object> onGenerateInData(List<Map<String, Object>> dataSource,
                                          String field, Map<Object, List<Map<String, Object>>> dataMap){
        List<Object> inData = new ArrayList<>();
        for (Map<String, Object> currentRow : dataSource){
            Object data = currentRow.get(field);

            if (dataMap.containsKey(data)){
                List<Map<String, Object>> current = dataMap.get(data);
                current.add(currentRow);
            } else {
                List<Map<String, Object>> current = new ArrayList<>();
                current.add(currentRow);
                dataMap.put(data, current);
            }
            inData.add(data);
        }
        return inData;
    }

    /**
     * Inner join: each row of the second-queried side is paired with every first-side row that
     * shares its join value, and rows with no partner are dropped. With the map above, one row
     * with value A yields two merged rows.
     */
    protected List<Map<String, Object>> onMergeData(Map<Object, List<Map<String, Object>>> dataMap,
                                                    List<Map<String, Object>> dataList, String field){
        List<Map<String, Object>> response = new ArrayList<>();
        for (Map<String, Object> current : dataList){
            Object data = current.get(field);
            if (dataMap.containsKey(data)){
                List<Map<String, Object>> rows = dataMap.get(data);
                for (Map<String, Object> currentRow : rows){
                    // An override of onRowMerge may return null to skip a pair.
                    Map<String, Object> responseRow = onRowMerge(current, currentRow);
                    if(responseRow!=null){
                        response.add(responseRow);
                    }
                }
            }

        }
        return response;
    }


    protected Map<String, Object> onRowMerge(Map<String, Object> rowSource, Map<String, Object> rowTarget){
        Map<String, Object> responseRow = new HashMap<>();
        // Where both rows have a key, the second argument's value wins; onMergeData passes the
        // first-queried side's row second.
        responseRow.putAll(rowSource);
        responseRow.putAll(rowTarget);
        List<String> fieldList = getOpRequest().getFields();
        List<String> fields = new ArrayList<>();
        // Requested names lose their table prefix, so "a.id" and "b.name" keep the keys "id" and
        // "name". A join field added only for matching is removed unless it was requested.
        for (String field : fieldList){
            int pos = field.indexOf(".");
            if (pos >= 0){
                field = field.substring(pos+1);
            }
            fields.add(field);
        }
        Set<String> keySet = responseRow.keySet();
        List<String> ignores = new ArrayList<>();
        for (String field: keySet){
            if (!fields.contains(field)){
                ignores.add(field);
            }
        }
        for(String field:ignores){
            responseRow.remove(field);
        }
        return responseRow;
    }



    protected void onBeforeQuery(T source, OmdParameter opSource){

    }

    protected void onAfterQuery(List<Map<String, Object>> dataList){

    }


    private List<Map<String, Object>> onQuery(T source, OmdParameter opSource){
        onBeforeQuery(source, opSource);
        List<Map<String, Object>> response = source.query(this.template, opSource);
        onAfterQuery(response);
        return response;
    }

    private List<Map<String, Object>> onQuery(OmdParameter opSource, OmdParameter opTarget){
        // A table that owns every requested field and filter answers alone, with no join. This
        // also holds for an empty request, since parse then marks the source fully matched.
        if(getSource().isFullMatched()){
            return onQuery(getSource(), opSource);
        }
        if(getTarget().isFullMatched()){
            return onQuery(getTarget(), opTarget);
        }
        // A side with neither fields nor filters contributes nothing, so only the other side is
        // queried.
        if (opSource.getFields().size()<1 && opSource.getParams().size()<1){
            return onQuery(getTarget(), opTarget);
        }
        if (opTarget.getFields().size()<1 && opTarget.getParams().size()<1){
            return onQuery(getSource(), opSource);
        }
        // The filtered source is read first, so the target's in-list holds only join values from
        // rows that passed those filters.
        if (opSource.getParams().size()>0){
            // 源条件
            opSource.addQueryField(getSource().getReferField());
            List<Map<String, Object>> dataSource = onQuery(getSource(), opSource);
            // 创建数据映射map
            Map<Object, List<Map<String, Object>>> dataMap = new HashMap<>();
            // 生成目标的inlist
            List<Object> inData = onGenerateInData(dataSource, getSource().getReferField(), dataMap);
            opTarget.addInListFilter(getTarget().getReferField(), inData);
            opTarget.addQueryField(getTarget().getReferField());
            List<Map<String, Object>> dataTarget = onQuery(getTarget(), opTarget);
            return onMergeData(dataMap, dataTarget, this.getTarget().getReferField());
        } else if (opTarget.getParams().size()>0){
            opTarget.addQueryField(getTarget().getReferField());
            List<Map<String, Object>> dataTarget = onQuery(getTarget(), opTarget);
            Map<Object, List<Map<String, Object>>> dataMap = new HashMap<>();
            List<Object> inData = onGenerateInData(dataTarget, getTarget().getReferField(), dataMap);
            opSource.addInListFilter(this.getSource().getReferField(), inData);
            opSource.addQueryField(this.getSource().getReferField());
            List<Map<String, Object>> dataSource = onQuery(getSource(), opSource);
            return onMergeData(dataMap, dataSource, this.getSource().getReferField());
        } else {
            opSource.addQueryField(this.getSource().getReferField());
            List<Map<String, Object>> dataSource = onQuery(getSource(), opSource);
            Map<Object, List<Map<String, Object>>> dataMap = new HashMap<>();
            List<Object> inData = onGenerateInData(dataSource, this.getSource().getReferField(), dataMap);
            opTarget.addInListFilter(getTarget().getReferField(), inData);
            opTarget.addQueryField(getTarget().getReferField());
            List<Map<String, Object>> dataTarget = onQuery(getTarget(), opTarget);
            return onMergeData(dataMap, dataTarget, this.getTarget().getReferField());
        }
    }




}
