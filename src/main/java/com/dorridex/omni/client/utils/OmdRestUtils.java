/*
 * Posts a body to a remote URL through RestUtils, prints the raw reply to standard output, and
 * unwraps the ServiceResponse envelope, returning its data object when returncode is "0". The
 * shorter overloads pass null for the parameters and content type.
 */
package com.dorridex.omni.client.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.ServiceResponse;

import javax.ws.rs.core.MultivaluedMap;

public class OmdRestUtils {

	public static JSONObject doPost(String remoteURL, String value) throws Exception
	{
		return doPost(remoteURL,null,value);
	}
	
	public static JSONObject doPost(String remoteURL, MultivaluedMap<String,String> params,String value) throws Exception
	{
		return doPost(remoteURL,params,null,value);
	}
	
	public static JSONObject doPost(String remoteURL, MultivaluedMap<String,String> params, String type, String value) throws Exception
	{
	
		String result=RestUtils.doPost(remoteURL, params, type, value, String.class);
		System.out.println(result);
		
		// Every failure inside, including a non-zero returncode, a parse error or data that is not
		// a JSONObject, is rethrown with the raw reply text as its message.
		try {
			ServiceResponse response=JSON.parseObject(result, ServiceResponse.class);
			if ( !"0".equals(response.getReturncode())) {
	        	throw new Exception(response.getData().toString());
			}
			JSONObject data = (JSONObject) response.getData();
			return data;
		}catch(Exception e) {
			throw new Exception(result);
		}
	}
}
