package com.dorridex.omni.client.utils;

import com.alibaba.fastjson.serializer.ValueFilter;
import com.calnotor.common.util.SimplePropertyFilter;

/*
  Combination of PropertyFilter and ValueFilter, combining them in one place
 */
public abstract class SimpleValueFilter extends SimplePropertyFilter implements ValueFilter {

    /**
     * Passes fields to SimplePropertyFilter. Subclasses supply the ValueFilter process method.
     */
    public SimpleValueFilter(String... fields) {
        super(fields);
    }

}
