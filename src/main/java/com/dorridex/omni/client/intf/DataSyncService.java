/*
 * Single-call contract: given a session and a request string, return a ServiceResponse or throw.
 */
package com.dorridex.omni.client.intf;

import com.calnotor.common.entity.ServiceResponse;
import com.calnotor.common.entity.ServiceSession;

public interface DataSyncService {
    //接口服务
    ServiceResponse transfer(ServiceSession ss, String op_request) throws Exception;
}
