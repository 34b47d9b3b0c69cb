/*
 * Per-page search callback whose returned total tells OmdParameter.onGetDirectDataList whether to
 * fetch another page into the shared list.
 */
package com.dorridex.omni.client.utils;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceSession;

import java.util.List;
import java.util.Map;

public interface DirectCallbackHandler {
	public Long onSearch(ServiceSession session,JSONObject params,List<Map<String, Object>> dataList) throws Exception;
}
