package cn.bmob.newim.core.packet;

import com.koushikdutta.async.ByteBufferList;

/**
 * 待发送的数据包
 */
public interface ISendPacker extends IDataPacket {

    /** 按协议组装成要写入socket的字节 */
    ByteBufferList buildBTPPacket();
}
