/*
 * The answer of every service method. buildSuccess sets code "0" with the data, while the failure
 * builders put the code in returncode and a text in data.
 */
package com.calnotor.common.entity;

import com.calnotor.common.language.MessageSourceHelper;

import java.util.Locale;

/**
 * 服务应答: a return code ("0" is success) and its data.
 */
public class ServiceResponse {
	private String returncode;
	private Object data;

	public String getReturncode() {
		return returncode;
	}

	public void setReturncode(String returncode) {
		this.returncode = returncode;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public static ServiceResponse buildSuccess(Object data) {
		ServiceResponse response = new ServiceResponse();
		response.setReturncode("0");
		response.setData(data);
		return response;
	}

	/**
	 * The data is the code's text from the return-code messages, in the session's locale.
	 */
	public static ServiceResponse buildFailure(ServiceSession session, String returncode) {
		// A missing session or locale means the default texts. The code doubles as the default
		// message, so a code with no text, such as "E1", yields "E1". The locale string is taken
		// whole as a language.
		return buildFailure(session, returncode, MessageSourceHelper.getDefault().getMessage(returncode, returncode,
				(session == null || session.getLocale() == null) ? null : new Locale(session.getLocale())));
	}

	public static ServiceResponse buildFailure(ServiceSession session, String returncode, String message) {
		ServiceResponse response = new ServiceResponse();
		response.setReturncode(returncode);
		response.setData(message);
		return response;
	}
}
