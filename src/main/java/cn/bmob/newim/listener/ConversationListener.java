/*
 * Callback for creating a conversation; postDone forwards the resulting BmobIMConversation and any
 * error unchanged to done, where the subclass handles them.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.v3.exception.BmobException;

/**
 * 创建会话的回调
 */
public abstract class ConversationListener extends BmobListener1<BmobIMConversation> {

    @Override
    protected void postDone(BmobIMConversation t, BmobException e) {
        done(t, e);
    }

    public abstract void done(BmobIMConversation conversation, BmobException e);
}
