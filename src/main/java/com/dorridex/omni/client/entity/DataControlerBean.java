/*
 * Mutable bean for one sync-control record, with no behaviour beyond its getters and setters.
 */
package com.dorridex.omni.client.entity;

import com.calnotor.common.entity.AbstractEntityBean;

import java.util.Date;
import java.util.List;

/**
 * 数据同步控制: which tables a data name syncs, where to, and how far it has got.
 */
public class DataControlerBean extends AbstractEntityBean {
	private String id;
	private String dataname;
	private String method;
	private String remoteURL;
	private String timestampfield;
	private String status;
	private String note;
	/**
	 * Stored and returned as the same list reference, so changes the caller makes to the list show
	 * up here too.
	 */
	private List<String> tables;
	/**
	 * Date is mutable and kept by reference, so changing the passed object changes this field.
	 */
	private Date currentStamp;
	/**
	 * A wrapper type, so it can be null as well as true or false; unboxing a null value in a
	 * condition throws NullPointerException.
	 */
	private Boolean running;
	private Date startTime;
	/**
	 * May be null, like the other wrapper fields; an unset value is not 0.
	 */
	private Long timeout;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDataname() {
		return dataname;
	}

	public void setDataname(String dataname) {
		this.dataname = dataname;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getRemoteURL() {
		return remoteURL;
	}

	public void setRemoteURL(String remoteURL) {
		this.remoteURL = remoteURL;
	}

	public String getTimestampfield() {
		return timestampfield;
	}

	public void setTimestampfield(String timestampfield) {
		this.timestampfield = timestampfield;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public List<String> getTables() {
		return tables;
	}

	public void setTables(List<String> tables) {
		this.tables = tables;
	}

	public Date getCurrentStamp() {
		return currentStamp;
	}

	public void setCurrentStamp(Date currentStamp) {
		this.currentStamp = currentStamp;
	}

	public Boolean getRunning() {
		return running;
	}

	public void setRunning(Boolean running) {
		this.running = running;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Long getTimeout() {
		return timeout;
	}

	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}
}
