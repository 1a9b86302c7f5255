/*
 * Callback for querying locally stored chat history; postDone passes the list of messages and any
 * error unchanged to done.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.v3.exception.BmobException;

import java.util.List;

/**
 * 查询本地聊天记录的回调
 */
public abstract class MessagesQueryListener extends BmobListener1<List<BmobIMMessage>> {

    @Override
    protected void postDone(List<BmobIMMessage> t, BmobException e) {
        done(t, e);
    }

    public abstract void done(List<BmobIMMessage> list, BmobException e);
}
