/*
 * Contract for the handler of one server command. The handler is identified by command id and
 * type, runs against a socket with the request it answers, and is dropped once finished.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.packet.request.RequestObject;

import com.koushikdutta.async.AsyncNetworkSocket;

/**
 * 处理服务端发来的一个指令
 */
public interface ICommand {

    short commandID();

    CommandType commandType();

    void executeCommand(Context context, AsyncNetworkSocket socket, RequestObject mRequestObject);

    void relationData(Object packet);

    /** 为true时执行后即移除 */
    boolean isFinished();

    void channelClose();

    void clear();
}
