/*
 * Callback for sending a message. The internal methods are the entry points for the sender; they
 * move to the main thread before calling the hooks onStart, onProgress and onFinish, which do
 * nothing by default. done receives the message and any error.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.util.Utils;
import cn.bmob.v3.exception.BmobException;

/**
 * 发送消息的回调：开始、文件上传进度、结果、结束，均在主线程回调
 */
public abstract class MessageSendListener extends BmobListener1<BmobIMMessage> {

    @Override
    protected void postDone(BmobIMMessage msg, BmobException e) {
        done(msg, e);
    }

    public abstract void done(BmobIMMessage msg, BmobException e);

    public void onStart(BmobIMMessage msg) {
    }

    public void onProgress(int value) {
    }

    public void onFinish() {
    }

    /**
     * Calls made from one background thread are posted to the main looper in order, so onStart,
     * onProgress and onFinish run in the order they were triggered.
     */
    public void internalStart(final BmobIMMessage msg) {
        Utils.runOnMainThread(new Runnable() {
            public void run() {
                onStart(msg);
            }
        });
    }

    public void internalProgress(final int value) {
        Utils.runOnMainThread(new Runnable() {
            public void run() {
                onProgress(value);
            }
        });
    }

    public void internalFinish() {
        Utils.runOnMainThread(new Runnable() {
            public void run() {
                onFinish();
            }
        });
    }
}
