/*
 * Conversation kinds, with the numbers stored as conversationType: 1 for private and 2 for group.
 */
package cn.bmob.newim.bean;

/**
 * 会话类型：私聊、群聊
 */
public enum BmobIMConversationType {
    PRIVATE(1), GROUP(2);

    private int value;

    BmobIMConversationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
