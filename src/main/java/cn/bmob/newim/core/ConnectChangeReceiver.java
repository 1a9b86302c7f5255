/*
 * Routes connection broadcasts: heartbeats are answered here, and every other action starts
 * ReConnectService through startWakefulService.
 */
package cn.bmob.newim.core;

import android.content.Context;
import android.content.Intent;

import cn.bmob.newim.core.service.ReConnectService;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.WakefulBroadcastReceiver;

/**
 * 网络变化、解锁、重连广播：交给ReConnectService重连；心跳广播：发送一次心跳
 */
public class ConnectChangeReceiver extends WakefulBroadcastReceiver {

    public static final String ACTION_HEARTBEAT = "cn.bmob.action.HEARTBEAT";

    @Override
    public void onReceive(Context context, Intent intent) {
        IMLogger.i("ConnectChangeReceiver-->" + intent.getAction());
        if (ACTION_HEARTBEAT.equals(intent.getAction())) {
            // With no client yet, the heartbeat is dropped.
            if (BmobIMClient.getInstance() != null) {
                BmobIMClient.getInstance().sendHeartbeat();
            }
            return;
        }
        // The original action is copied onto the service intent, so the service can tell which
        // broadcast caused it.
        startWakefulService(context, new Intent(context, ReConnectService.class).setAction(intent.getAction()));
    }
}
