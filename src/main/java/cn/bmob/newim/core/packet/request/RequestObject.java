/*
 * Base request record shared by RequestManager and the concrete requests. It keeps the command id
 * and type that the manager looks it up by, the listener, the request data, the response packet
 * and a state number. Subclasses override getRequestPacket to frame their own body; this base
 * version returns null.
 */
package cn.bmob.newim.core.packet.request;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.packet.IDataPacket;
import cn.bmob.newim.listener.IListener;

import com.koushikdutta.async.ByteBufferList;

/**
 *  与服务端交互的数据对象
 */
public class RequestObject extends IRequest {

    /** 请求数据 */
    private Object relationData;

    /**
     * Holds one of the RequestState numbers; the no-argument constructor leaves it at 0, which
     * equals INIT.
     */
    private int requestState;

    /** 应答数据包 */
    private IDataPacket responseData;

    /** 命令编号 */
    private short commandId;
    /** 命令类型 */
    private CommandType type;

    private IListener listener;
    
    public RequestObject(){

    }

    public RequestObject(short cmdId,CommandType type,IListener listener){
        this.commandId = cmdId;
        this.type = type;
        this.listener = listener;
        setRequestState(RequestState.INIT);
    }

    @Override
    public Object getRelationData() {
        return relationData;
    }

    /**
     * Returns this so calls can be chained, as setRequestState does.
     */
    public RequestObject setRelationData(Object data){
        this.relationData = data;
        return this;
    }

    @Override
    public IDataPacket getResponseData() {
        return responseData;
    }

    public void setResponseData(IDataPacket data) {
        responseData = data;
    }

    public RequestObject setRequestState(int nState) {
        requestState = nState;
        return this;
    }

    @Override
    public int getRequestState() {
        return requestState;
    }

    @Override
    public IListener getResponseListener() {
        return listener;
    }

    @Override
    public CommandType getCommandType() {
        return type;
    }

    @Override
    public short getCommandId() {
        return commandId;
    }

    @Override
    public ByteBufferList getRequestPacket() {
        return null;
    }
}
