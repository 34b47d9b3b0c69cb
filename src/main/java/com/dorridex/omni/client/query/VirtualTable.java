/*
 * Describes one storage collection that takes part in a VirtualQuery: its name, the fields it
 * owns, and the referField used to join it with another table. parse splits a request into the
 * fields and filters this table owns, and generateQuery turns them into a new OmdParameter. query
 * runs that parameter against the collection, using a Spring Data MongoDB Query built by a
 * BaseStorageUtils instance that all tables share.
 */
package com.dorridex.omni.client.query;

import com.calnotor.omd.common.util.BaseStorageUtils;
import com.calnotor.omd.storage.FStorageOperations;
import com.dorridex.omni.client.utils.OmdParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Query;

public class VirtualTable {

    /**
     * Shared by every table; the volatile field together with the synchronized recheck means only
     * one instance is built.
     */
    private static volatile BaseStorageUtils storageUtils;

    private String tabname;

    private List<String> tablefields;

    private List<String> listFields;

    private Map<String, Object> listParams;

    private String referField;

    private boolean fullMatched = false;

    private static synchronized void initStorageUtils(){
        if(storageUtils == null){
            storageUtils = new BaseStorageUtils(false, false);
        }
    }

    public static BaseStorageUtils getStorageUtils(){
        if(storageUtils == null){
            initStorageUtils();
        }
        return storageUtils;
    }

    public VirtualTable(String referField){
        this.tablefields = new ArrayList<>();
        this.listFields = new ArrayList<>();
        this.listParams = new HashMap<>();
        this.referField = referField;
    }


    public String getTabname() {
        return tabname;
    }

    public void setTabname(String tabname) {
        this.tabname = tabname;
    }

    public String getReferField() {
        return referField;
    }

    public void setReferField(String referField) {
        this.referField = referField;
    }

    public List<String> getTablefields() {
        return tablefields;
    }

    /**
     * Ignores duplicates, so repeated declarations leave a single entry.
     */
    protected void addField(String field){
        if (!tablefields.contains(field)){
            tablefields.add(field);
        }
    }

    public void setTablefields(List<String> tablefields) {
        this.tablefields = tablefields;
    }


    public List<String> getListFields() {
        return listFields;
    }

    public void setListFields(List<String> listFields) {
        this.listFields = listFields;
    }

    /**
     * Clears listFields, then keeps each requested field this table owns, once. "orders.id"
     * matches only when the table name equals "orders" ignoring case and "id" is a known field; an
     * unprefixed "id" is checked against this table alone. Any other field clears the full-match
     * flag.
     */
    private boolean matchList(List<String> fields){
        boolean fullMatched = true;
        listFields.clear();
        for (String field : fields){
            int pos = field.indexOf(".");
            String tabCurrent;
            String fieldCurrent;
            if (pos >= 0){
                tabCurrent = field.substring(0, pos);
                fieldCurrent = field.substring(pos+1);
            } else {
                tabCurrent = getTabname();
                fieldCurrent = field;
            }
            if (tabCurrent.equalsIgnoreCase(getTabname()) && tablefields.contains(fieldCurrent)){
                if (!listFields.contains(fieldCurrent)){
                    listFields.add(fieldCurrent);
                }
            } else {
                fullMatched = false;
            }
        }
        return fullMatched;
    }


    private boolean matchParams(Map<String, Object> params){
        boolean fullMatched = true;
        // Only listParams is cleared here. listFields still holds matchList's result and gains
        // each owned filter field, so matchList must run first.
        listParams.clear();
        Set<String> keySet = params.keySet();
        for (String field : keySet){
            int pos = field.indexOf(".");
            String tabCurrent;
            String fieldCurrent;
            if (pos >= 0){
                tabCurrent = field.substring(0, pos);
                fieldCurrent = field.substring(pos+1);
            } else {
                tabCurrent = getTabname();
                fieldCurrent = field;
            }
            if (tabCurrent.equalsIgnoreCase(getTabname()) && tablefields.contains(fieldCurrent)){
                // The filter is keyed by its bare field name, so a prefixed and an unprefixed
                // filter on the same field share one key and one value overwrites the other.
                listParams.put(fieldCurrent, params.get(field));
                if (!listFields.contains(fieldCurrent)){
                    listFields.add(fieldCurrent);
                }
            } else {
                fullMatched = false;
            }
        }
        return fullMatched;
    }

    /**
     * The table is marked fully matched when every requested field and every filter of this
     * request belongs to it, and not fully matched otherwise.
     */
    public void parse(OmdParameter op){
        List<String> fields = op.getFields();
        Map<String, Object> params = op.getParams();

        // tabname must be set before this runs. An empty request leaves both checks true, so the
        // table is marked fully matched.
        boolean fullMatchFields = matchList(fields);
        boolean fullMatchParams = matchParams(params);
        setFullMatched(fullMatchFields && fullMatchParams);
    }

    public boolean isFullMatched() {
        return fullMatched;
    }

    public void setFullMatched(boolean fullMatched) {
        this.fullMatched = fullMatched;
    }

    public OmdParameter generateQuery() {
        // A new parameter is built on each call, so the in-list filters and join fields that
        // VirtualQuery adds to it leave this table's lists unchanged.
        OmdParameter op = new OmdParameter();
        op.setQueryFields(this.listFields.toArray(new String[this.listFields.size()]));
        Set<String> keySet = this.listParams.keySet();
        for (String field : keySet ){
            op.addFilter(field, this.listParams.get(field));
        }
        return op;
    }

    public List<Map<String, Object>> query(FStorageOperations template,
                                           OmdParameter op){
        // The parameter is converted by parseObject(false) into a Mongo Query, which is run
        // against the collection named tabname.
        Query query =
                getStorageUtils().baseCreateQueryFormJson(op.parseObject(false),
                        null, false, false);
        return template.select(query, this.getTabname());
    }
}
