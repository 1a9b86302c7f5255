/*
 * Callback for looking up the chat server address; postDone forwards the address and any error
 * unchanged to done.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 获取聊天服务器地址的回调
 */
public abstract class QueryListener extends BmobListener1<String> {

    @Override
    protected void postDone(String t, BmobException e) {
        done(t, e);
    }

    public abstract void done(String address, BmobException e);
}
