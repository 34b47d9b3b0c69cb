package com.calnotor.common.entity;

/**
 * 服务会话: the enterprise and user a request runs for, and the locale of its messages.
 */
public class ServiceSession {
	private Long ent_id;
	private Long user_id;
	private String user_name;
	private String locale;

	public Long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(Long ent_id) {
		this.ent_id = ent_id;
	}

	public Long getUser_id() {
		return user_id;
	}

	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
