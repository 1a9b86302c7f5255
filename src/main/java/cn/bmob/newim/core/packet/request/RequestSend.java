/*
 * A SEND_MESSAGE request that wraps one chat message. Each getRequestPacket call turns the message
 * into fresh SendData, records that as relation data, and frames its JSON bytes with this
 * request's command id.
 */
package cn.bmob.newim.core.packet.request;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.packet.ISendPacker;
import cn.bmob.newim.core.packet.SendPacketData;
import cn.bmob.newim.core.packet.entity.SendData;
import cn.bmob.newim.listener.MessageListener;

import com.koushikdutta.async.ByteBufferList;

public class RequestSend extends RequestObject{
    BmobIMMessage msg;
    public RequestSend(short commandId, BmobIMMessage msg, MessageListener listener) {
        super(commandId, CommandType.SEND_MESSAGE,listener);
        this.msg = msg;
    }

    @Override
    public ByteBufferList getRequestPacket() {
        // Built when the packet is made, not in the constructor, so edits to the message made
        // before sending are included.
        SendData data = new SendData(msg);
        setRelationData(data);
        byte[] contentBuf = data.toByte();
        ISendPacker sendPacker = new SendPacketData(getCommandId(),getCommandType(), contentBuf);
        return sendPacker.buildBTPPacket();
    }
}
