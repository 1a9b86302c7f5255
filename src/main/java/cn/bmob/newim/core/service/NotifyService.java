/*
 * Short-lived helper that BmobIMService starts on JELLY_BEAN_MR2 and later: each start puts it in
 * the foreground with a bare notification under the same id 10000 that BmobIMService uses, then it
 * asks itself to stop.
 */
package cn.bmob.newim.core.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.bmob.newim.util.IMLogger;

/**
 * 通知开启服务
 */
public class NotifyService extends Service {
    private static final int IM_SERVICE_ID = 10000;

    @Override
    public void onCreate() {
        IMLogger.d("NotifyService -> onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IMLogger.d("NotifyService -> onStartCommand");
        startForeground(IM_SERVICE_ID, new Notification());
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        IMLogger.d("NotifyService -> onDestroy");
        super.onDestroy();
    }
}
