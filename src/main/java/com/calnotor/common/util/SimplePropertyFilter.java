package com.calnotor.common.util;

import com.alibaba.fastjson.serializer.PropertyFilter;

import java.util.Arrays;
import java.util.List;

/**
 * Serializes only the listed properties; with none listed every property is kept.
 */
public class SimplePropertyFilter implements PropertyFilter {
	private List<String> fields;

	public SimplePropertyFilter(String... fields) {
		this.fields = Arrays.asList(fields);
	}

	@Override
	public boolean apply(Object object, String name, Object value) {
		return fields.isEmpty() || fields.contains(name);
	}
}
