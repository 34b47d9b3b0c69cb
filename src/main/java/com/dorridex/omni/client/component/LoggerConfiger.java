/*
 * Plain settings holder: each field starts at a default and changes only through its setter, with
 * no validation or connecting done here.
 */
package com.dorridex.omni.client.component;

/**
 * 日志配置, the Spring bean "LoggerConfiger": the RabbitMQ broker and where the messages of
 * LoggerControler go (exchange and routing key, and the queue bound there), and the socket log
 * collector that LoggerSocketControler writes to.
 */
public class LoggerConfiger {
    /**
     * The broker defaults target a local broker on the standard AMQP port 5672 in the root virtual
     * host.
     */
    private String host = "localhost";
    private int port = 5672;
    private String username = "guest";
    private String password = "guest";
    private String virtualHost = "/";
    /**
     * An empty name selects the AMQP default exchange, which delivers a message to the queue whose
     * name equals its routing key. With these defaults, key "omd.logger" lands in queue
     * "omd.logger".
     */
    private String exchange = "";
    private String routingKey = "omd.logger";
    /**
     * Kept equal to routingKey by default; while the default exchange is used, changing one
     * without the other stops messages reaching this queue.
     */
    private String queue = "omd.logger";
    /**
     * The socket collector defaults to port 4560 on the local host.
     */
    private String socketHost = "localhost";
    private int socketPort = 4560;
    private int socketTimeout = 3000;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getSocketHost() {
        return socketHost;
    }

    public void setSocketHost(String socketHost) {
        this.socketHost = socketHost;
    }

    public int getSocketPort() {
        return socketPort;
    }

    public void setSocketPort(int socketPort) {
        this.socketPort = socketPort;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
}
