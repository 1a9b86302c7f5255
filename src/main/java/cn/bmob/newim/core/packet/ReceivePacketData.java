/*
 * Holds one received packet's id, command type and body, filled either through the constructor or
 * through the setters, and hands them out through the IDataPacket getters. The total length comes
 * from setPacketLen, or is computed from the body if it was never set.
 */
package cn.bmob.newim.core.packet;

import cn.bmob.newim.core.command.CommandType;

public class ReceivePacketData implements IDataPacket {
    private short packetLen;
    private short id;
    private CommandType cmdType;
    private byte[] contentData;

    public void setCmdType(CommandType cmdType) {
        this.cmdType = cmdType;
    }

    public void setPacketLen(short packetLen) {
        this.packetLen = packetLen;
    }

    public void setPacketID(short id) {
        this.id = id;
    }

    public byte[] getContentBuf(){
        return contentData;
    }

    public void setContentBuf(byte[] data){
        this.contentData = data;
    }

    public ReceivePacketData(){

    }

    public ReceivePacketData(short id, CommandType cmdType, byte[] contentBuf) {
        this.id = id;
        this.cmdType = cmdType;
        this.contentData = contentBuf;
    }

    @Override
    public byte[] contentData() {
        return contentData;
    }

    @Override
    public CommandType commandType() {
        return cmdType;
    }

    @Override
    public short commandID() {
        return id;
    }

    @Override
    public short packetLen() {
        // 14-byte header plus content
        if (0 == packetLen) {
            // Zero means unset, so the length is computed once and then kept; a body set
            // afterwards does not change it. A 10-byte body gives 24, and a null body gives 14.
            packetLen = (short) (contentData != null ?
                    14 + contentData.length : 14);
        }
        return packetLen;
    }
}
