/*
 * Mutable holder of one remote URL string, with a getter and setter.
 */
package com.dorridex.omni.client.entity;

/**
 * 地址配置
 * 
 *
 */
public class UrlConfigBean {

	String remoteURL;

	public String getRemoteURL() {
		return remoteURL;
	}

	public void setRemoteURL(String remoteURL) {
		this.remoteURL = remoteURL;
	}
}
