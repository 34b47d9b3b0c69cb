/*
 * The three entry points of an interface controller. receive takes the raw request text, query and
 * runtask take parsed JSON, and each answers with a ServiceResponse.
 */
package com.calnotor.daemon.general.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceResponse;
import com.calnotor.common.entity.ServiceSession;

/**
 * 接口服务: what an interface controller offers its callers.
 */
public interface BaseService {
	ServiceResponse receive(ServiceSession session, String params) throws Exception;

	ServiceResponse query(ServiceSession session, JSONObject jsonparam) throws Exception;

	ServiceResponse runtask(ServiceSession session, JSONObject jsonparam) throws Exception;
}
