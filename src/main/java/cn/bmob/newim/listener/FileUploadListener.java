/*
 * Callback for uploading a file. done receives the file's url or an error. Progress values
 * reported through internalProgress reach onProgress on the main thread.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.util.Utils;
import cn.bmob.v3.exception.BmobException;

/**
 * 上传文件的回调，成功时返回文件地址
 */
public abstract class FileUploadListener extends BmobListener1<String> {

    @Override
    protected void postDone(String url, BmobException e) {
        done(url, e);
    }

    public abstract void done(String url, BmobException e);

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onProgress(int value) {
    }

    /**
     * Runs onProgress inline when already on the main thread, otherwise posts it there.
     */
    public void internalProgress(final int value) {
        Utils.runOnMainThread(new Runnable() {
            public void run() {
                onProgress(value);
            }
        });
    }
}
