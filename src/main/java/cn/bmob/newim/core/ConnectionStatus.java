/*
 * Connection states, each with the text that getMsg returns, such as the status line the example
 * prints after disconnecting.
 */
package cn.bmob.newim.core;

/**
 * 与聊天服务器的连接状态
 */
public enum ConnectionStatus {
    DISCONNECT("disconnect"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    NETWORK_UNAVAILABLE("network is unavailable");

    private String msg;

    ConnectionStatus(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
