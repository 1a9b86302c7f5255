/*
 * An AUTH request that builds its packet only when asked. Each getRequestPacket call creates fresh
 * AuthData from the stored key and objectId, keeps it as the relation data, and frames its JSON
 * bytes with this request's command id.
 */
package cn.bmob.newim.core.packet.request;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.packet.ISendPacker;
import cn.bmob.newim.core.packet.SendPacketData;
import cn.bmob.newim.core.packet.entity.AuthData;
import cn.bmob.newim.listener.AuthListener;

import com.koushikdutta.async.ByteBufferList;

/**
 * 与服务端交互的数据对象类
 */
public class RequestAuth extends RequestObject{
    String appKey;
    String objectId;
    public RequestAuth(short commandId,String appKey,String objectId,AuthListener listener){
        super(commandId, CommandType.AUTH,listener);
        this.appKey = appKey;
        this.objectId = objectId;
    }

    @Override
    public ByteBufferList getRequestPacket() {
        AuthData authData = new AuthData(appKey,objectId);
        // Replaced on every call, so the relation data always matches the most recently built
        // packet.
        setRelationData(authData);
        byte[] authBuf = authData.toByte();
        ISendPacker sendPacker = new SendPacketData(getCommandId(),getCommandType(), authBuf);
        return sendPacker.buildBTPPacket();
    }
}
