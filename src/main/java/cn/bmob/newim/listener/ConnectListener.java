/*
 * Callback for connecting to the server; postDone forwards the uid and any error unchanged to
 * done.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 连接服务器的回调，成功时返回uid
 */
public abstract class ConnectListener extends BmobListener1<String> {

    @Override
    protected void postDone(String t, BmobException e) {
        done(t, e);
    }

    public abstract void done(String uid, BmobException e);
}
