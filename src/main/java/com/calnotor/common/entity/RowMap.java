package com.calnotor.common.entity;

import java.util.HashMap;

/**
 * 数据行: one row read from storage or built for a response, field name to value.
 */
public class RowMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
