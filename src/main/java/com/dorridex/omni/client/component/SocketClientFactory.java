/*
 * Commons-pool2 factory that builds SocketClient instances for an object pool. The pool calls
 * create for a new client, wrap to track it, and destroyObject when it removes it. Every client
 * gets the host, port and timeout given to the constructor, plus keep-alive and an SO timeout of
 * 10.
 */
package com.dorridex.omni.client.component;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class SocketClientFactory extends BasePooledObjectFactory<SocketClient>  {
    private String remoteHost;
    private int remotePort;
    private int timeOut;
    public SocketClientFactory(String host, int port, int timeout){
        remoteHost = host;
        remotePort = port;
        timeOut = timeout;
    }

    @Override
    public SocketClient create() throws Exception {
        SocketClient client = new SocketClient();
        client.setRemoteHost(remoteHost);
        client.setRemotePort(remotePort);
        client.setTimeOut(timeOut);
        client.setKeepAlive(true);
        client.setSoTimeout(10);
        return client;
    }

    @Override
    public PooledObject<SocketClient> wrap(SocketClient socketClient) {
        return new DefaultPooledObject<SocketClient>(socketClient);
    }

    @Override
    public void destroyObject(PooledObject<SocketClient> pooledObject) throws Exception {
        // A failure to close is only printed, so super.destroyObject still runs.
        try {
            pooledObject.getObject().close();
        } catch (Exception e){
            System.out.println(String.format("on destroy SocketClientFactory error:%1$s", e.getMessage()+""));
        }
        super.destroyObject(pooledObject);
    }
}
