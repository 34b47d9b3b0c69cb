/*
 * Holds one remote service address as a read-write property and has no other behavior.
 */
package com.dorridex.omni.client.component;

public class BaseClient {
    /**
     * 远程服务地址
     */
    private String remoteURL;

    public String getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteURL(String remoteURL) {
        this.remoteURL = remoteURL;
    }
}
