/*
 * Sends HTTP POST and GET requests through Jersey clients borrowed from one lazily built,
 * process-wide commons-pool2 pool. The shorter doPost and doGet overloads pass null query
 * parameters, a null content type and String as the response type, then delegate to the full
 * forms. Each full form borrows a client, adds any query parameters, sends the request, prints the
 * URL and the outcome, rethrows any failure, and always returns the client in finally.
 */
package com.dorridex.omni.client.utils;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.springframework.util.StringUtils;

public class RestUtils {

	/**
	 * Volatile so a pool built inside initClientPool is visible to threads that read the field in
	 * getClientPool without the lock.
	 */
	public static volatile ObjectPool<Client> poolInstance = null;

	/**
	 * @Description: 创建针对RestClient的对象池
	 */
	private synchronized static void initClientPool() {
		// Checked again under the class lock so that two threads which both saw null create only
		// one pool.
		if (null == poolInstance) {
			// 这里可以在实例化对象池的时候或是使用其create方法创建对象
			poolInstance = new GenericObjectPool<Client>(new RestClientFactory());
		}
	}

	/**
	 * @Description: 获取Rest连接池
	 */
	public static ObjectPool<Client> getClientPool() {
		if (null == poolInstance) {
			initClientPool();
		}
		return poolInstance;
	}

	public static String doPost(String remoteURL, String value) throws Exception {
		return doPost(remoteURL, null, null, value, String.class);
	}

	public static String doPost(String remoteURL, MultivaluedMap<String, String> params, String value)
			throws Exception {
		return doPost(remoteURL, params, null, value, String.class);
	}

	public static <T> T doPost(String remoteURL, MultivaluedMap<String, String> params, String value, Class<T> classzz)
			throws Exception {
		return doPost(remoteURL, params, null, value, classzz);
	}

	public static <T> T doPost(String remoteURL, MultivaluedMap<String, String> params, String type, String value,
			Class<T> classzz) throws Exception {
		// Starts as the raw URL so the error message still has a value if borrowing or building
		// the resource fails.
		String targetURL = remoteURL;
		Client client = null;
		try {
			// With GenericObjectPool defaults, this waits without limit once eight clients are
			// out.
			client = getClientPool().borrowObject();
			WebResource webResource = client.resource(remoteURL);
			if (null != params) {
				// queryParams returns a new WebResource, so the result must be reassigned; for
				// example, base/path with a=1 becomes base/path?a=1.
				webResource = webResource.queryParams(params);
			}

			targetURL = webResource.getURI().toString();
			T response = null;
			if (!StringUtils.isEmpty(type)) {
				response = webResource.type(type).post(classzz, value);
			} else {
				response = webResource.post(classzz, value);
			}
			// 请求完毕后返回的消息主体
			System.out.println(String.format("当前请求URL:%1$s\r\nPOST数据:%2$s\r\n返回结果:%3$s", targetURL, value, response));
			return response;
		} catch (Exception e) {
			System.out.println(String.format("当前请求URL:%1$s\r\nPOST数据:%2$s\r\n返回异常:%3$s", targetURL, value, e.getMessage()));
			e.printStackTrace();
			// The original exception reaches the caller, and finally still returns the client to
			// the pool.
			throw e;
		} finally {
			// client stays null when borrowObject itself threw, and then nothing is handed back.
			if (null != client) {
				try {
					getClientPool().returnObject(client);
				} catch (Exception e) {
					// A failed return is only logged, so it cannot replace the request's result or
					// exception.
					System.out.println(e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	public static String doGet(String remoteURL) throws Exception {
		return doGet(remoteURL, null, String.class);
	}

	public static String doGet(String remoteURL, MultivaluedMap<String, String> params) throws Exception {
		return doGet(remoteURL, params, String.class);
	}

	public static <T> T doGet(String remoteURL, MultivaluedMap<String, String> params, Class<T> classzz)
			throws Exception {
		return doGet(remoteURL, params, null, classzz);
	}

	public static <T> T doGet(String remoteURL, MultivaluedMap<String, String> params, String type, Class<T> classzz)
			throws Exception {
		String targetURL = remoteURL;
		Client client = null;
		try {
			client = getClientPool().borrowObject();
			WebResource webResource = client.resource(remoteURL);
			if (null != params) {
				webResource = webResource.queryParams(params);
			}
			WebResource.Builder builder = webResource.getRequestBuilder();
			if (!StringUtils.isEmpty(type)) {
				builder = builder.type(type);
			}
			// Read from webResource, so the logged URL includes the query parameters added above.
			targetURL = webResource.getURI().toString();
			T response = builder.get(classzz);
			// 请求完毕后返回的消息主体
			System.out.println(String.format("当前请求URL:%1$s\r\n返回数据:%2$s", targetURL, response.toString()));

			return response;
		} catch (Exception e) {
			System.out.println(String.format("当前请求URL:%1$s\r\n返回异常:%2$s", targetURL, e.getMessage()));
			e.printStackTrace();
			throw e;
		} finally {
			if (null != client) {
				try {
					getClientPool().returnObject(client);
				} catch (Exception e) {
					System.out.println(e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
}
