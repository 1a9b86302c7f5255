/*
 * Abstract request sent to the server, exposing the command type and id, the bytes to send, the
 * listener for the reply, the reply packet, a state number and related data.
 */
package cn.bmob.newim.core.packet.request;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.packet.IDataPacket;
import cn.bmob.newim.listener.IListener;

import com.koushikdutta.async.ByteBufferList;

/**
 * 发往服务端的请求
 */
public abstract class IRequest {

    public abstract Object getRelationData();

    public abstract IDataPacket getResponseData();

    public abstract int getRequestState();

    public abstract IListener getResponseListener();

    public abstract CommandType getCommandType();

    public abstract short getCommandId();

    public abstract ByteBufferList getRequestPacket();
}
