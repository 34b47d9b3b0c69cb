package com.dorridex.omni.client.utils;

import java.util.Map;

public class SimpleDropDownFilter extends SimpleValueFilter {

    private Map<String,Map<Object,Object>> dataMap = null;

    /**
     * dataMap must not be null, since process reads it without a check.
     */
    public SimpleDropDownFilter(Map<String,Map<Object,Object>> dataMap, String... fields) {
        super(fields);
        this.dataMap = dataMap;
    }

    /**
     * A value whose dictionary entry is null comes back as null, because the check uses
     * containsKey rather than get.
     */
    @Override
    public Object process(Object object, String name, Object value) {
        // Nothing to do if data map doesn't contain any correlated loop up dictionary
        if(dataMap.containsKey(name)) {
            // Get the look up dictionary
            Map<Object, Object> dropdownMap = dataMap.get(name);
            // If value found in look up dictionary, return it
            if (dropdownMap.containsKey(value))
                return dropdownMap.get(value);
        }
        // Or keep the original value otherwise
        return value;
    }
}
