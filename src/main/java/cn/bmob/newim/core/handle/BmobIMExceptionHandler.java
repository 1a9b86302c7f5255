/*
 * Logs uncaught exceptions with the thread name and package, then passes them on.
 */
package cn.bmob.newim.core.handle;

import android.content.Context;

import cn.bmob.newim.util.IMLogger;

/**
 * 记录未捕获的异常，再交给之前的默认处理器
 */
public class BmobIMExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public BmobIMExceptionHandler(Context context) {
        this.context = context.getApplicationContext();
        // The handler in place at construction is captured, so this must be built before it is
        // installed as the default; built afterwards, it would capture itself and recurse.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        IMLogger.e("uncaught exception in " + thread.getName() + " of " + context.getPackageName());
        IMLogger.e(ex);
        // With no earlier handler, the exception is only logged.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
