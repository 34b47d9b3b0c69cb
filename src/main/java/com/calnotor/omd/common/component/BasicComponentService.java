package com.calnotor.omd.common.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.common.entity.AbstractEntityBean;
import com.calnotor.common.entity.ServiceSession;
import com.calnotor.common.util.SpringBeanFactory;
import com.calnotor.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.MongoStorageOperations;

import java.lang.reflect.Field;

import org.apache.log4j.Logger;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * 基础组件服务: a service over the beans of type T, kept in the collection that the service's
 * MongoTemplate (the bean "mongoTemplate") maps T to.
 */
public abstract class BasicComponentService<T extends AbstractEntityBean> {
	public static final String TEMPLATE_NAME = "mongoTemplate";

	protected Logger logger = Logger.getLogger(getClass());

	private String lastErrMessage;

	public Logger getLogger() {
		return logger;
	}

	public String getLastErrMessage() {
		return lastErrMessage;
	}

	public void setLastErrMessage(String lastErrMessage) {
		this.lastErrMessage = lastErrMessage;
	}

	/**
	 * T as the subclass binds it.
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getBeanClass() {
		return (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), BasicComponentService.class);
	}

	/**
	 * The collection of T; it is also the request key of T's rows.
	 */
	public String getBeanTable() {
		return getTemplate().getCollectionName(getBeanClass());
	}

	public MongoTemplate getTemplate() {
		return getTemplate(TEMPLATE_NAME);
	}

	public MongoTemplate getTemplate(String beanName) {
		return SpringBeanFactory.getBean(beanName, MongoTemplate.class);
	}

	/**
	 * A storage of its own on the service's template; the caller destroys it when done.
	 */
	public FStorageOperations getStorageOperations() {
		return new MongoStorageOperations(getTemplate());
	}

	/**
	 * The id field of T, the one the mapping stores as _id.
	 */
	public Field getIdField() {
		return AbstractEntityBean.fetchDeclaredField(getBeanClass(), getTemplate().getConverter().getMappingContext()
				.getPersistentEntity(getBeanClass()).getIdProperty().getName());
	}

	/**
	 * T's UNIQUE_KEYS, or null when T declares none.
	 */
	public String[] getUniqueKeys() {
		try {
			return getUniqueKeys(getBeanClass());
		} catch (IllegalArgumentException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * The static String[] UNIQUE_KEYS of the class (T when null): each entry one key, its fields
	 * separated by commas.
	 */
	public String[] getUniqueKeys(Class<?> clazz) throws IllegalArgumentException, IllegalAccessException {
		Class<?> beanClass = clazz == null ? getBeanClass() : clazz;
		Field field = AbstractEntityBean.fetchDeclaredField(beanClass, "UNIQUE_KEYS");
		if (field == null) {
			throw new IllegalArgumentException(String.format("%1$s declares no UNIQUE_KEYS", beanClass.getName()));
		}
		return (String[]) field.get(null);
	}

	/**
	 * Adds a unique-key field to a stored-row lookup: an empty value matches a stored field that
	 * is empty or missing.
	 */
	protected Criteria andKey(Criteria criteria, String key, Object value) {
		return StringUtils.isEmpty(value) ? criteria.and(key).in(null, "") : criteria.and(key).is(value);
	}

	/**
	 * Stores the rows flagged "I" (insert) or "U" (update the stored row) and returns them as
	 * stored. A "U" row without an id takes the id of the first row stored under ent_id and one of
	 * its unique keys, tried in order; a row still without one gets a new id.
	 */
	public JSONArray doSave(ServiceSession session, JSONArray dataList) throws Exception {
		JSONArray response = new JSONArray();
		String[] uniques = getUniqueKeys();
		Field idField = getIdField();
		MongoTemplate template = getTemplate();
		String table = getBeanTable();
		for (int i = 0; i < dataList.size(); i++) {
			T bean = TypeUtils.castToJavaBean(dataList.get(i), getBeanClass());
			if (!"I".equals(bean.getFlag()) && !"U".equals(bean.getFlag())) {
				continue;
			}
			for (int u = 0; "U".equals(bean.getFlag()) && idField.getLong(bean) <= 0 && uniques != null
					&& u < uniques.length; u++) {
				Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id());
				for (String key : uniques[u].split(",")) {
					criteria = andKey(criteria, key.trim(), bean.fetchDeclaredField(key.trim()).get(bean));
				}
				T stored = template.findOne(new Query(criteria), getBeanClass(), table);
				if (stored != null) {
					idField.set(bean, idField.get(stored));
				}
			}
			if (idField.getLong(bean) <= 0) {
				idField.set(bean, UniqueID.getUniqueID());
			}
			template.save(bean, table);
			response.add(JSON.toJSON(bean));
		}
		return response;
	}
}
