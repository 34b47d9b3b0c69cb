package com.calnotor.common.exception;

/**
 * A business failure with a return code whose text comes from the return-code messages, with the
 * args put in.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private String errorCode;
	private Object[] errorArgs;

	public ServiceException(String errorCode, String message, Object... errorArgs) {
		super(message);
		this.errorCode = errorCode;
		this.errorArgs = errorArgs;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Object[] getErrorArgs() {
		return errorArgs;
	}
}
