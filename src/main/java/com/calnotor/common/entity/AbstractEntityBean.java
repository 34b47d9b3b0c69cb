package com.calnotor.common.entity;

import java.lang.reflect.Field;

/**
 * 业务实体基类: the enterprise a row belongs to and its processing state. flag is "I" for a row
 * to insert and "U" for one that updates a stored row; message carries a row's failure text.
 */
public abstract class AbstractEntityBean {
	private Long ent_id;
	private String flag;
	private Boolean processed;
	private String message;

	public Long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(Long ent_id) {
		this.ent_id = ent_id;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public Boolean getProcessed() {
		return processed;
	}

	public void setProcessed(Boolean processed) {
		this.processed = processed;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The field of this name declared by the class or its nearest superclass, made readable and
	 * writable; null when none declares it.
	 */
	public static Field fetchDeclaredField(Class<?> clazz, String name) {
		for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
			try {
				Field field = current.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	public Field fetchDeclaredField(String name) {
		return fetchDeclaredField(getClass(), name);
	}
}
