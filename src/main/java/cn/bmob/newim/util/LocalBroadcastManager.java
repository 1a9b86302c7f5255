/*
 * Delivers intents inside the process to receivers registered by action, with every onReceive call
 * made on the main thread. Receivers and their filters sit in two parallel lists. One lock on the
 * receivers list guards both lists during registration and matching.
 */
package cn.bmob.newim.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 进程内广播：按action把Intent交给已注册的接收者，在主线程回调
 */
public class LocalBroadcastManager {

    /**
     * Created on the first getInstance call and kept for the life of the process; later calls
     * ignore their context argument.
     */
    private static LocalBroadcastManager INSTANCE;

    private final Context appContext;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (INSTANCE == null) {
            // Holding the application context means this singleton keeps no activity alive.
            INSTANCE = new LocalBroadcastManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.add(receiver);
            // Index i of filters belongs to index i of receivers. Registering the same receiver
            // twice makes it receive each matching broadcast twice.
            filters.add(filter);
        }
    }

    public void sendBroadcast(final Intent intent) {
        // Matches are copied under the lock and delivered after it is released, so receivers
        // registered during delivery do not disturb the matching loop.
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (receivers) {
            for (int i = 0; i < receivers.size(); i++) {
                // An intent with no action matches no receiver.
                if (intent.getAction() != null && filters.get(i).hasAction(intent.getAction())) {
                    matched.add(receivers.get(i));
                }
            }
        }
        for (final BroadcastReceiver receiver : matched) {
            Utils.runOnMainThread(new Runnable() {
                public void run() {
                    receiver.onReceive(appContext, intent);
                }
            });
        }
    }
}
