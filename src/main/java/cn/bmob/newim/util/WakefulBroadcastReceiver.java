/*
 * Starts a service while holding a partial wake lock and keeps each lock in a shared id-keyed
 * table, so a later completeWakefulIntent call with the same intent can find and release it. Both
 * methods lock that table, so concurrent starts never get the same id and a release never races a
 * registration.
 */
package cn.bmob.newim.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * 启动服务时持有唤醒锁，服务处理完后调用{@link #completeWakefulIntent(Intent)}释放
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "cn.bmob.newim.wakelockid";
    /**
     * Ids map to held locks; an entry lives from a successful start until its release.
     */
    private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<>();
    /**
     * Starts at 1 because 0 is what completeWakefulIntent reads when the intent carries no id.
     */
    private static int nextId = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (activeWakeLocks) {
            int id = nextId++;
            // The id goes into the intent before startService, so the started service receives it;
            // if the start fails, the id is used up and no lock is recorded.
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp = context.startService(intent);
            if (comp == null) {
                return null;
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bmobim:wake:" + comp.flattenToShortString());
            // Not reference counted, so the single release in completeWakefulIntent frees it; the
            // 60-second timeout frees it anyway if nobody does.
            wl.setReferenceCounted(false);
            wl.acquire(60 * 1000);
            activeWakeLocks.put(id, wl);
            return comp;
        }
    }

    /**
     * @return 该Intent持有的唤醒锁是否被释放
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        // An intent not started through startWakefulService has no id and gets false.
        if (id == 0) {
            return false;
        }
        synchronized (activeWakeLocks) {
            PowerManager.WakeLock wl = activeWakeLocks.get(id);
            if (wl == null) {
                // An unknown or already released id also gives false, so a second call for the
                // same intent is harmless.
                return false;
            }
            wl.release();
            activeWakeLocks.remove(id);
            return true;
        }
    }
}
