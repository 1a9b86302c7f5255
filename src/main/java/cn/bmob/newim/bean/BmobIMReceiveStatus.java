/*
 * Read state of a message, stored as 0 for unread and 1 for read.
 */
package cn.bmob.newim.bean;

/**
 * 消息的接收状态：新建的消息默认为未读
 */
public enum BmobIMReceiveStatus {
    UNREAD(0), READ(1);

    private int status;

    BmobIMReceiveStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
