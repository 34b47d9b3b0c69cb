/*
 * Base for query-only controllers on BaseServiceController: the constructor forwards the access
 * URL, id and date fields with a fixed "#" argument, and the valid, work and action hooks each
 * return false without reading the session, request or data.
 */
package com.calnotor.daemon.general.component;

import com.calnotor.common.entity.ServiceSession;
import com.dorridex.omni.client.entity.BaseDaemonBean;

/**
 * 基础查询控制器
 * @param <T>
 */
public abstract class BaseQueryController<T extends BaseDaemonBean> extends BaseServiceController<T> {

	public BaseQueryController(String accessURL,Integer id,String... dateFields) {
		super(accessURL, id,"#",dateFields);
	}

	@Override
	protected boolean onValid(ServiceSession session,Long requestID,BaseUserData threadObject,T data) {
		return false;
	}

	@Override
	protected boolean onWork(ServiceSession session,Long requestID,BaseUserData threadObject,T data) {
		return false;
	}

	@Override
	protected boolean onAction(ServiceSession session,Long requestID,BaseUserData threadObject,T data) {
		return false;
	}

}
