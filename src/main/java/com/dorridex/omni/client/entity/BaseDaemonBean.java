package com.dorridex.omni.client.entity;

import com.calnotor.common.entity.AbstractEntityBean;

/**
 * 接口数据基类: a row received by an interface controller, with the request that brought it.
 */
public abstract class BaseDaemonBean extends AbstractEntityBean {
	private Long requestID;

	public Long getRequestID() {
		return requestID;
	}

	public void setRequestID(Long requestID) {
		this.requestID = requestID;
	}
}
