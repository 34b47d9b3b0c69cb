package com.calnotor.omd.common.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Builds Mongo queries from the JSON of OmdParameter.parseObject: fields, order_field with
 * order_direction, page_no with page_size, and every other key a filter.
 */
public class BaseStorageUtils {
	private boolean pageFlag;
	private boolean ignoreCase;

	/**
	 * @param pageFlag   page by page_no and page_size
	 * @param ignoreCase "like" filters ignore case
	 */
	public BaseStorageUtils(boolean pageFlag, boolean ignoreCase) {
		this.pageFlag = pageFlag;
		this.ignoreCase = ignoreCase;
	}

	/**
	 * A filter is a value to equal, or a map of operators: $gt, $gte, $lt, $lte, $ne, $in, $nin,
	 * and "like", whose % stands for any text (without % the text may stand anywhere). fldsMap
	 * renames fields; either flag set here or in the constructor turns its option on.
	 */
	@SuppressWarnings("unchecked")
	public Query baseCreateQueryFormJson(JSONObject json, Map<String, String> fldsMap, boolean pageFlag,
			boolean ignoreCase) {
		Query query = new Query();
		for (String key : json.keySet()) {
			Object value = json.get(key);
			if ("fields".equals(key)) {
				for (String field : value.toString().split(",")) {
					query.fields().include(realField(fldsMap, field.trim()));
				}
			} else if ("order_field".equals(key)) {
				String[] fields = value.toString().split(",");
				String[] directions = json.containsKey("order_direction")
						? json.getString("order_direction").split(",") : new String[0];
				List<Sort.Order> orders = new ArrayList<Sort.Order>();
				for (int i = 0; i < fields.length; i++) {
					boolean desc = i < directions.length && "desc".equalsIgnoreCase(directions[i].trim());
					orders.add(new Sort.Order(desc ? Sort.Direction.DESC : Sort.Direction.ASC,
							realField(fldsMap, fields[i].trim())));
				}
				query.with(new Sort(orders));
			} else if (!"order_direction".equals(key) && !"page_no".equals(key) && !"page_size".equals(key)) {
				Criteria criteria = Criteria.where(realField(fldsMap, key));
				if (value instanceof Map) {
					for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
						onOperator(criteria, entry.getKey(), entry.getValue(), ignoreCase || this.ignoreCase);
					}
				} else {
					criteria.is(toMongo(value));
				}
				query.addCriteria(criteria);
			}
		}
		if ((pageFlag || this.pageFlag) && json.getIntValue("page_size") > 0) {
			int pageSize = json.getIntValue("page_size");
			query.skip(Math.max(json.getIntValue("page_no") - 1, 0) * pageSize).limit(pageSize);
		}
		return query;
	}

	private String realField(Map<String, String> fldsMap, String field) {
		return fldsMap != null && fldsMap.containsKey(field) ? fldsMap.get(field) : field;
	}

	/** A decimal (fastjson's BigDecimal) goes to Mongo as a double, lists item by item. */
	private Object toMongo(Object value) {
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (Collection<?>) value) {
				list.add(toMongo(item));
			}
			return list;
		}
		return value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : value;
	}

	private void onOperator(Criteria criteria, String operator, Object value, boolean ignoreCase) {
		value = toMongo(value);
		if ("$gt".equals(operator)) {
			criteria.gt(value);
		} else if ("$gte".equals(operator)) {
			criteria.gte(value);
		} else if ("$lt".equals(operator)) {
			criteria.lt(value);
		} else if ("$lte".equals(operator)) {
			criteria.lte(value);
		} else if ("$ne".equals(operator)) {
			criteria.ne(value);
		} else if ("$in".equals(operator)) {
			criteria.in((Collection<?>) value);
		} else if ("$nin".equals(operator)) {
			criteria.nin((Collection<?>) value);
		} else if ("like".equals(operator)) {
			String text = value.toString();
			StringBuilder regex = new StringBuilder(text.startsWith("%") || !text.contains("%") ? "" : "^");
			String[] parts = text.split("%", -1);
			for (int i = 0; i < parts.length; i++) {
				regex.append(i > 0 ? ".*" : "").append(parts[i].isEmpty() ? "" : Pattern.quote(parts[i]));
			}
			regex.append(text.endsWith("%") || !text.contains("%") ? "" : "$");
			criteria.regex(regex.toString(), ignoreCase ? "i" : null);
		} else {
			throw new IllegalArgumentException(String.format("unknown filter operator %1$s", operator));
		}
	}
}
