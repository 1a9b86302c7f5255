/*
 * Callback for connecting and authenticating; postDone passes the socket and any error straight to
 * done. It also implements IListener, marking it as a listener held by a request.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncSocket;

/**
 * 连接并认证的回调，成功时返回已认证的socket
 */
public abstract class AuthListener extends BmobListener1<AsyncSocket> implements IListener {

    @Override
    protected void postDone(AsyncSocket t, BmobException e) {
        done(t, e);
    }

    public abstract void done(AsyncSocket socket, BmobException e);
}
