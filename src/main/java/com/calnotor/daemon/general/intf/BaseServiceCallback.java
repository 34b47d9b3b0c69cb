package com.calnotor.daemon.general.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceResponse;
import com.calnotor.common.entity.ServiceSession;
import com.calnotor.daemon.general.component.BaseUserData;

/**
 * The work of one request, run between its start and finish logging.
 */
public interface BaseServiceCallback {
	ServiceResponse onCallback(ServiceSession session, Long requestID, BaseUserData threadObject, JSONObject data);

	/**
	 * The rows the request carried, for the time log.
	 */
	long getRowCount();
}
