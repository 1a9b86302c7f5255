/*
 * Send states stored as sendStatus: 1 sending, 2 sent, 3 send failed, 4 upload failed.
 */
package cn.bmob.newim.bean;

/**
 * 消息的发送状态
 */
public enum BmobIMSendStatus {
    SENDING(1), SENT(2), SEND_FAILED(3), UPLOAD_FAILED(4);

    private int status;

    BmobIMSendStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
