/*
 * Static helpers the IM client uses for its process, service and connection. Callbacks move to the
 * main thread through runOnMainThread. Command results travel as in-process broadcasts whose
 * action is the command id. Heartbeats come from a repeating alarm that starts BmobIMService. Both
 * the install id and the heartbeat interval are read from the preference file named by
 * BmobIMClient.PREF_NAME.
 */
package cn.bmob.newim.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.ConnectChangeReceiver;
import cn.bmob.newim.core.service.BmobIMService;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.v3.exception.BmobException;

import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class Utils {

    /**
     * Preference key under which getInstallationId stores the generated id.
     */
    private static final String SP_INSTALLATION_ID = "installationId";

    /**
     * @return AndroidManifest.xml中meta-data的Bmob_APP_KEY，未设置时为null
     */
    public static String getAppkey(Context context) {
        try {
            // metaData is null when the application declares no meta-data at all, which is handled
            // as a missing key.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(BmobIMClient.BMOB_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if this package's own info can't be found; the caller gets null, just
            // as for a missing key.
            IMLogger.e(e);
            return null;
        }
    }

    /**
     * 当前进程的名称
     */
    public static String getMyProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the platform returns the name directly, so the file read below is only
            // for older systems.
            return Application.getProcessName();
        }
        // cmdline holds the process's arguments separated by zero bytes, and the first argument is
        // the process name.
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buf = new byte[256];
            // At most 256 bytes are read, so a longer name would be cut off there.
            int len = in.read(buf);
            int end = 0;
            // Stops at the first zero byte; for example, the bytes of "app:im" followed by 0 give
            // end 6 and the name "app:im".
            while (end < len && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end).trim();
        } catch (Exception e) {
            IMLogger.e(e);
            return null;
        }
    }

    /**
     * 指定名称的进程是否在运行
     */
    public static boolean isAppProcessesRunning(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, which is treated as no process running.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Names must match exactly, including any ":suffix" of a separate process.
                if (processName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * BmobIMService是否在运行
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every service the system will report, so none is lost to a
        // count limit.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // Matches on the service's class name only, so BmobIMService counts as running no
                // matter which process hosts it.
                if (BmobIMService.class.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 在主线程执行：已在主线程时直接执行，否则投递到主线程
     */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            // On the main thread the runnable finishes before this returns; otherwise it runs
            // later, after work already queued on the main looper.
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * 按会话Id分组，保持原有顺序
     */
    public static Map<String, List<MessageEvent>> list2Map(List<MessageEvent> list) {
        // LinkedHashMap keeps conversations in the order they first appear; for example, events
        // for conversations A, B, A give {A=[1st, 3rd], B=[2nd]}.
        Map<String, List<MessageEvent>> map = new LinkedHashMap<>();
        for (MessageEvent event : list) {
            String id = event.getConversation().getConversationId();
            List<MessageEvent> events = map.get(id);
            if (events == null) {
                events = new ArrayList<>();
                map.put(id, events);
            }
            events.add(event);
        }
        return map;
    }

    /**
     * 以指令id为action发送进程内广播，出错时错误放在extra的object中
     */
    public static void sendLocalBroadcast(int commandId, BmobException e) {
        // The command id becomes the action as decimal text, so 3 gives "3", and receivers must
        // register a filter for that string.
        Intent intent = new Intent(String.valueOf(commandId));
        if (e != null) {
            // On success no "object" extra is set, so receivers can recognise success by its
            // absence.
            intent.putExtra("object", e);
        }
        LocalBroadcastManager.getInstance(BmobIMClient.getContext()).sendBroadcast(intent);
    }

    /**
     * 本次安装的唯一Id，首次调用时生成并保存
     */
    public static synchronized String getInstallationId(Context context) {
        PreferenceHelper sp = PreferenceHelper.getInstance(BmobIMClient.PREF_NAME);
        // The method is synchronized so two first calls at the same moment can't create and save
        // two different ids.
        String id = sp.getStringValue(SP_INSTALLATION_ID);
        if (TextUtils.isEmpty(id)) {
            // A random UUID, which every later call reuses until the preferences are cleared.
            id = UUID.randomUUID().toString();
            sp.saveValue(SP_INSTALLATION_ID, id);
        }
        return id;
    }

    /**
     * 按getServer返回的心跳间隔（秒）定时启动BmobIMService，由它发出心跳广播
     */
    public static void startHeartbeatTask(Context context) {
        // The saved interval is in seconds, so 30 becomes 30000 ms. The first alarm fires one
        // interval from now, then every interval after that.
        long interval = PreferenceHelper.getInstance(BmobIMClient.PREF_NAME).getLongValue(BmobIMClient.SP_HANDSHAKE) * 1000;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device
        // when the alarm is due. setRepeating replaces any earlier alarm set with the same
        // PendingIntent.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, getHeartbeatIntent(context));
    }

    public static void cancelHeartbeatTask(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This works because getHeartbeatIntent builds an equal PendingIntent (same service,
        // request code 0), which AlarmManager matches to the scheduled alarm.
        am.cancel(getHeartbeatIntent(context));
    }

    private static PendingIntent getHeartbeatIntent(Context context) {
        Intent intent = new Intent(context, BmobIMService.class);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent. FLAG_IMMUTABLE stops the sender
        // from altering its intent, and API 31 and above require every PendingIntent to declare
        // itself immutable or mutable.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 通知ConnectChangeReceiver发送一次心跳
     */
    public static void sendWakeBroadcast(Context context) {
        // An explicit intent naming the receiver class, so only ConnectChangeReceiver in this app
        // gets it; the action tells it this is a heartbeat request.
        Intent intent = new Intent(context, ConnectChangeReceiver.class);
        intent.setAction(ConnectChangeReceiver.ACTION_HEARTBEAT);
        context.sendBroadcast(intent);
    }
}
