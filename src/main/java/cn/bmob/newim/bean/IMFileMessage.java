/*
 * Abstract base for messages that carry a file. It keeps the local path, the remote address and
 * metadata, and subclasses supply the upload. parse lets a subclass rebuild itself from a plain
 * message read from the database.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.listener.FileUploadListener;

import java.io.File;
import java.util.Map;

/**
 * 文件类消息：localPath为本地文件路径，remoteUrl为上传后的地址
 */
public abstract class IMFileMessage extends BmobIMExtraMessage {

    protected String localPath;
    protected String remoteUrl;
    /** 文件的元数据，由子类在发送前填充 */
    protected Map<String, Object> attr;

    public IMFileMessage() {
    }

    /**
     * Stores the absolute path, so a relative File is resolved against the working directory at
     * construction time.
     */
    public IMFileMessage(File file) {
        this.localPath = file.getAbsolutePath();
    }

    /**
     * 从本地数据库读出的消息复制各字段
     */
    protected void parse(BmobIMMessage msg) {
        setId(msg.getId());
        setConversationId(msg.getConversationId());
        setConversationType(msg.getConversationType());
        setFromId(msg.getFromId());
        setToId(msg.getToId());
        setContent(msg.getContent());
        setMsgType(msg.getMsgType());
        setExtra(msg.getExtra());
        setCreateTime(msg.getCreateTime());
        setUpdateTime(msg.getUpdateTime());
        setSendStatus(msg.getSendStatus());
        setReceiveStatus(msg.getReceiveStatus());
        setCkeyId(msg.getCkeyId());
        setUKeyId(msg.getUKeyId());
    }

    public abstract void upload(FileUploadListener listener);

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }
}
