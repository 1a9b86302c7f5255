/*
 * Packet contract; packetLen returns a short, so lengths above 32767 cannot be represented.
 */
package cn.bmob.newim.core.packet;

import cn.bmob.newim.core.command.CommandType;

/**
 * 数据包：消息体、指令类型、指令id和包长度
 */
public interface IDataPacket {

    byte[] contentData();

    CommandType commandType();

    short commandID();

    short packetLen();
}
