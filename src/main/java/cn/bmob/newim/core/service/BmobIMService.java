/*
 * Keeps the IM client alive as a sticky foreground service. On creation it registers a receiver
 * for the once-a-minute time tick and installs a process-wide uncaught-exception handler. On each
 * tick, if the service is found not running, BmobIMClient is initialised again. Each start enters
 * the foreground with a bare notification, first starting NotifyService on JELLY_BEAN_MR2 and
 * later, and returns START_STICKY so the system restarts the service after killing it. Binding
 * hands out a ConnectStub.
 */
package cn.bmob.newim.core.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.handle.BmobIMExceptionHandler;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.Utils;
import cn.bmob.newim.util.WakefulBroadcastReceiver;

/**
 * IMService
 */
public class BmobIMService extends Service {

    /**
     * Created with the service; onDestroy unregisters this same instance, so it must not be
     * replaced after onCreate registers it.
     */
    private MyBroadcastReceiver receiver = new MyBroadcastReceiver();

    /**
     * NotifyService uses the same id, so both startForeground calls use one notification id.
     */
    private static final int IM_SERVICE_ID = 10000;

    @Override
    public void onCreate()
    {
        super.onCreate();
        IMLogger.d("onCreate");
        //服务掉线监听广播
        registerBroadcast();
        //初始化异常处理器
        Thread.setDefaultUncaughtExceptionHandler(new BmobIMExceptionHandler(this));
    }

    private void registerBroadcast()
    {
        //每分钟监听ACTION_TIME_TICK广播
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(receiver,intentFilter);
    }

    private class MyBroadcastReceiver extends WakefulBroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
                boolean isRunning = Utils.isServiceRunning(context);
                IMLogger.d("receive ACTION_TIME_TICK broadcast :"+isRunning);
                if(!isRunning){
                    //服务被杀死了，需要重开
                    BmobIMClient.init(getApplicationContext());
                }
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        IMLogger.d("onBind:"+(intent!=null?intent.toString():""));
        return new ConnectStub(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IMLogger.d("onStartCommand:"+(intent!=null?intent.toString():","+flags+","+startId));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(IM_SERVICE_ID, new Notification());
        } else {
            Intent innerIntent = new Intent(this, NotifyService.class);
            startService(innerIntent);
            startForeground(IM_SERVICE_ID, new Notification());
        }
        Utils.sendWakeBroadcast(this);
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        IMLogger.d("onUnbind");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IMLogger.d("onDestroy, pid=" + android.os.Process.myPid());
        unregisterReceiver(receiver);
    }


}
