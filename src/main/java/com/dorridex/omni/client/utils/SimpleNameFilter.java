/*
 * Renames property keys during fastjson serialization, swapping each key found in the map for its
 * mapped string and leaving other keys unchanged.
 */
package com.dorridex.omni.client.utils;

import com.alibaba.fastjson.serializer.NameFilter;
import com.calnotor.common.util.SimplePropertyFilter;

import java.util.Map;

public class SimpleNameFilter extends SimplePropertyFilter implements NameFilter {

    private Map<String,String> nameMap = null;

    public SimpleNameFilter(Map<String,String> nameMap, String... fields) {
        super(fields);
        this.nameMap = nameMap;
    }

    @Override
    public String process(Object object, String name, Object value) {
        // A key mapped to null returns null, not the original name.
        if(nameMap.containsKey(name))
            return nameMap.get(name);
        else
            return name;
    }
}
