/*
 * Turns a sequence id, a command type and a body into an outgoing packet. buildBTPPacket lays out
 * a 14-byte header (length, version, type, id) followed by the body and wraps the bytes for the
 * async socket layer. packetLen reports the full size including the header, and keeps it after the
 * first call.
 */
package cn.bmob.newim.core.packet;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.util.ByteUnits;

import com.koushikdutta.async.ByteBufferList;

public class SendPacketData implements ISendPacker {
    private short packetLen;
    private short sequenceId;
    private CommandType cmdType;
    private byte[] contentBuf;

    @Override
    public byte[] contentData() {
        return contentBuf;
    }

    @Override
    public CommandType commandType() {
        return cmdType;
    }

    @Override
    public short commandID() {
        return sequenceId;
    }

    public SendPacketData(short sequenceId, CommandType cmdType, byte[] contentBuf) {
        this.sequenceId = sequenceId;
        this.cmdType = cmdType;
        this.contentBuf = contentBuf;
    }

    @Override
    public short packetLen() {
        // 14-byte header plus content
        if (0 == packetLen) {
            packetLen = (short) (contentBuf != null ? 14 +
                    contentBuf.length : 14);
        }
        return packetLen;
    }

    @Override
    public ByteBufferList buildBTPPacket() {
        // Example: a 20-byte body gives a length field of 30 and a 34-byte array, matching
        // packetLen() of 34. A null body leaves len at 0, so only the 14-byte header is sent.
        int len = 0;
        if (contentBuf != null) len = contentBuf.length;
        // length field counts version, type, id and content, not itself
        byte[] lenBuf = ByteUnits.int2BytesBE(len + 2 + 4 + 4);// 4
        byte[] versionBuf = ByteUnits.short2BytesBE(1);// 2
        byte[] uniType = ByteUnits.int2BytesBE(cmdType.getValue());//4
        // The short id is widened to int with its sign, so a negative id after wrap-around fills
        // the top two bytes with ones.
        byte[] idBuf = ByteUnits.int2BytesBE(sequenceId);// 4
        byte[] pduBuf = new byte[14 + len];// packetLen() is a short, too small for large content
        pduBuf[0] = lenBuf[0];
        pduBuf[1] = lenBuf[1];
        pduBuf[2] = lenBuf[2];
        pduBuf[3] = lenBuf[3];
        pduBuf[4] = versionBuf[0];
        pduBuf[5] = versionBuf[1];
        pduBuf[6] = uniType[0];
        pduBuf[7] = uniType[1];
        pduBuf[8] = uniType[2];
        pduBuf[9] = uniType[3];
        pduBuf[10] = idBuf[0];
        pduBuf[11] = idBuf[1];
        pduBuf[12] = idBuf[2];
        pduBuf[13] = idBuf[3];
        if (null != contentBuf) {
            for (int i = 0; i < len; ++i) {
                pduBuf[14 + i] = contentBuf[i];
            }
        }
        return new ByteBufferList(pduBuf);
    }
}
