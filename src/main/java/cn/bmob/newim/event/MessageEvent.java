/*
 * Bundles one received message with its conversation and the sender's user info so they reach the
 * app together as one IMEvent. The fields are set only in the constructor and have no setters.
 */
package cn.bmob.newim.event;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;

import java.io.Serializable;

/**
 * 接收事件：一条消息及其所属会话、发送方的用户信息
 */
public class MessageEvent implements IMEvent, Serializable {

    /**
     * Serializing this event also serializes these three objects, so each of their types must be
     * serializable too.
     */
    private BmobIMMessage message;
    private BmobIMConversation conversation;
    private BmobIMUserInfo fromUserInfo;

    public MessageEvent(BmobIMMessage message, BmobIMConversation conversation, BmobIMUserInfo fromUserInfo) {
        this.message = message;
        this.conversation = conversation;
        this.fromUserInfo = fromUserInfo;
    }

    public BmobIMMessage getMessage() {
        return message;
    }

    public BmobIMConversation getConversation() {
        return conversation;
    }

    public BmobIMUserInfo getFromUserInfo() {
        return fromUserInfo;
    }
}
