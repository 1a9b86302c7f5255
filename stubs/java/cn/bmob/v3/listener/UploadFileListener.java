package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * Stand-in for the maker's upload callback (not the real SDK).
 */
public abstract class UploadFileListener {

    public abstract void done(BmobException e);

    /** @param value percent of the file's bytes written so far */
    public void onProgress(Integer value) {
    }
}
