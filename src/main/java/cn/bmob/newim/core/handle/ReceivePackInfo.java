/*
 * Holds a partly received packet between socket reads until it can be parsed.
 */
package cn.bmob.newim.core.handle;

/**
 * 一个尚未接收完整的数据包：已接收的字节、其个数和解析出的包长度（未解析时为0）
 */
public class ReceivePackInfo {

    private int readLen;
    private int packetLen;
    private byte[] content;

    public int getReadLen() {
        return readLen;
    }

    public void setReadLen(int readLen) {
        this.readLen = readLen;
    }

    public int getPacketLen() {
        return packetLen;
    }

    public void setPacketLen(int packetLen) {
        this.packetLen = packetLen;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /** 一个包解析完后清空 */
    public void clear() {
        // Resets all three fields so the next packet starts from nothing, with packetLen back to
        // 0, meaning its length is not yet parsed.
        readLen = 0;
        packetLen = 0;
        content = null;
    }
}
