/*
 * Callback for querying offline messages; each result arrives as a MessageEvent, and postDone
 * forwards the list and any error unchanged to done.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.event.MessageEvent;
import cn.bmob.v3.exception.BmobException;

import java.util.List;

/**
 * 查询离线消息的回调
 */
public abstract class OfflineMessagesQueryListener extends BmobListener1<List<MessageEvent>> {

    @Override
    protected void postDone(List<MessageEvent> t, BmobException e) {
        done(t, e);
    }

    public abstract void done(List<MessageEvent> list, BmobException e);
}
