/*
 * Search callback returning a ServiceResponse whose returncode, dataName rows and total_results
 * drive OmdParameter.onGetServiceDataList paging.
 */
package com.dorridex.omni.client.utils;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceResponse;
import com.calnotor.common.entity.ServiceSession;

public interface ServiceCallbackHandler {
	public ServiceResponse onSearch(ServiceSession session,JSONObject params) throws Exception;
}
