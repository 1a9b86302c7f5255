/*
 * Collects the pending notification texts of one sender, kept together with that sender's id and
 * name.
 */
package cn.bmob.newim.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个发送方待通知的消息内容
 */
public class BmobNotificationContainer {

    private String userId;
    private String userName;
    /**
     * getMessages returns this list itself, so callers see later additions and can change it;
     * messages keep the order in which they were added.
     */
    private List<String> messages = new ArrayList<>();

    public BmobNotificationContainer(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
