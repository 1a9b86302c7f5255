/*
 * Tracks whether the app has a resumed activity by counting resume and pause callbacks in one
 * shared instance. Only those two callbacks change state; the rest are empty.
 */
package cn.bmob.newim.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 应用是否在前台：有处于resumed状态的Activity即为前台，由BmobIM.init注册到Application
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static final Foreground INSTANCE = new Foreground();

    /**
     * Number of activities currently resumed. Switching from A to B pauses A (1 to 0) before
     * resuming B (0 to 1), so isForeground is briefly false in between.
     */
    private int resumed;

    public static Foreground get() {
        return INSTANCE;
    }

    public boolean isForeground() {
        return resumed > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Keeps the count from going negative when a pause arrives for an activity that resumed
        // before this listener was registered.
        if (resumed > 0) {
            resumed--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
