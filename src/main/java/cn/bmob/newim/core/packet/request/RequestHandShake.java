/*
 * A HAND_SHAKE request with no listener. Its body is the bytes of "h", one byte under Android's
 * default UTF-8, which gives a 15-byte packet.
 */
package cn.bmob.newim.core.packet.request;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.packet.ISendPacker;
import cn.bmob.newim.core.packet.SendPacketData;

import com.koushikdutta.async.ByteBufferList;

/**
 *  握手请求
 */
public class RequestHandShake extends RequestObject {

    public RequestHandShake(short commandId) {
        super(commandId,CommandType.HAND_SHAKE,null);
    }

    @Override
    public ByteBufferList getRequestPacket() {
        byte[] bytes = "h".getBytes();
        ISendPacker sendPacker = new SendPacketData(getCommandId(),getCommandType(), bytes);
        return sendPacker.buildBTPPacket();
    }

}
