/*
 * Message record used both for the local message table and for messages built from server data.
 * The full constructor restores every stored field. The ReceiveData and JSONObject constructors
 * fill only what the server sends and mark the message unread, leaving local keys and the
 * conversation id to be set later. setBmobIMConversation links a message to its stored
 * conversation by copying that conversation's database id.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.core.packet.entity.ReceiveData;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 消息，对应本地数据库的message表
 */
public class BmobIMMessage implements Serializable {

    /**
     * Local database row id, left null by the server-data constructors.
     */
    private Long id;
    private String conversationId;
    /**
     * Holds a BmobIMConversationType value, taken from subType for server messages.
     */
    private int conversationType;
    private String fromId;
    private String toId;
    private String content;
    /**
     * Type name such as txt or image; the typed subclasses override getMsgType and do not read
     * this field.
     */
    private String msgType;
    /**
     * Raw extra JSON text; BmobIMExtraMessage may return a string built from its map instead.
     */
    private String extra;
    private long createTime;
    private long updateTime;
    private int sendStatus;
    private int receiveStatus;
    /** 所属会话在本地数据库中的Id */
    private Long cKeyId;
    /** 发送方在本地数据库中的用户Id */
    private Long uKeyId;

    /**
     * 暂态消息不保存到本地，由自定义消息在构造时设置，接收时从extra的isTransient读取
     */
    protected boolean isTransient;

    public BmobIMMessage() {
    }

    /**
     * Restores a message with every stored field given explicitly, including both local keys.
     */
    public BmobIMMessage(Long id, String conversationId, int conversationType, String fromId, String toId, String content, String msgType, String extra, long createTime, long updateTime, int sendStatus, int receiveStatus, Long cKeyId, Long uKeyId) {
        this.id = id;
        this.conversationId = conversationId;
        this.conversationType = conversationType;
        this.fromId = fromId;
        this.toId = toId;
        this.content = content;
        this.msgType = msgType;
        this.extra = extra;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.sendStatus = sendStatus;
        this.receiveStatus = receiveStatus;
        this.cKeyId = cKeyId;
        this.uKeyId = uKeyId;
    }

    /**
     * 服务端推送过来的消息
     */
    public BmobIMMessage(ReceiveData data) {
        // Only server-sent fields are copied; id, conversationId, sendStatus, cKeyId and uKeyId
        // keep their defaults.
        this.fromId = data.getFromId();
        this.toId = data.getToId();
        this.msgType = data.getType();
        this.conversationType = data.getSubType();
        this.content = data.getContent();
        this.extra = data.getExtra();
        this.createTime = data.getCreateTime();
        // No update has happened yet, so updateTime starts equal to createTime.
        this.updateTime = data.getCreateTime();
        // Every received message starts unread, status 0.
        this.receiveStatus = BmobIMReceiveStatus.UNREAD.getStatus();
        this.isTransient = data.isTransient();
    }

    /**
     * 离线消息查询返回的消息
     */
    public BmobIMMessage(JSONObject object) {
        // Offline results go through ReceiveData, so both paths parse the same JSON keys and apply
        // the same isTransient rule.
        this(new ReceiveData(object));
    }

    public void setBmobIMConversation(BmobIMConversation conversation) {
        // Only the conversation's database id is copied, none of its other fields.
        this.cKeyId = conversation.getId();
    }

    public boolean isTransient() {
        return isTransient;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public int getReceiveStatus() {
        return receiveStatus;
    }

    public void setReceiveStatus(int receiveStatus) {
        this.receiveStatus = receiveStatus;
    }

    public Long getCkeyId() {
        return cKeyId;
    }

    public void setCkeyId(Long cKeyId) {
        this.cKeyId = cKeyId;
    }

    public Long getUKeyId() {
        return uKeyId;
    }

    public void setUKeyId(Long uKeyId) {
        this.uKeyId = uKeyId;
    }
}
