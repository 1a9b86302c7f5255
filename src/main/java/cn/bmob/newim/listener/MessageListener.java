/*
 * Callback for a server reply that carries only an error; the Void result is dropped and done
 * receives just the exception.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 服务端对一次请求的应答，只返回错误
 */
public abstract class MessageListener extends BmobListener1<Void> implements IListener {

    @Override
    protected void postDone(Void t, BmobException e) {
        done(e);
    }

    public abstract void done(BmobException e);
}
