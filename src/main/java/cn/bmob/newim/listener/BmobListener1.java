/*
 * Callback base that hands a result and an error to postDone on the Android main thread:
 * internalDone calls postDone directly when already on the main thread, and otherwise posts it to
 * the main looper, so postDone then runs later rather than before internalDone returns.
 */
package cn.bmob.newim.listener;

import android.os.Handler;
import android.os.Looper;

import cn.bmob.newim.util.Utils;
import cn.bmob.v3.exception.BmobException;

/** 
 * BmobListener
*/
public abstract class BmobListener1<T> {

    /**
     * Error-only form; passes a null result.
     */
    public void internalDone(final BmobException e){
        internalDone(null,e);
    }

    @SuppressWarnings("unchecked")
    public void internalDone(final T t,final BmobException e){
        if (Utils.isMainThread()) {
            postDone(t,e);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    postDone(t,e);
                }
            });
        }
    }

    protected abstract void postDone(T t,BmobException e);

}
