/*
 * Receiver base that hands each broadcast's intent to execute.
 */
package cn.bmob.newim.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到广播后交给{@link #execute(Intent)}处理
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {

    protected Context context;

    public BaseBroadcastReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        execute(intent);
    }

    public abstract void execute(Intent intent);
}
