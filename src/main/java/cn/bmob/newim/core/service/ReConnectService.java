/*
 * Handles reconnection requests, delivered as wakeful intents, on the IntentService worker thread.
 * If no BmobIMClient exists it initialises one and completes the wakeful intent at once. Otherwise
 * it asks the existing client to reconnect and completes the intent only in the callback, after
 * logging success or the error. A null intent does nothing.
 */
package cn.bmob.newim.core.service;

import android.app.IntentService;
import android.content.Intent;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.ConnectChangeReceiver;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

/**
 * 断线重连
 */
public class ReConnectService extends IntentService {

    public ReConnectService() {
        // Names the worker thread.
        super("BMOB_RECONNECT_SERVICE");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            IMLogger.i("---ReConnectService--->RECONNECT" + intent.toString());
            if (BmobIMClient.getInstance() == null) {
                IMLogger.i("BmobIMClient is null");
                BmobIMClient.init(getApplicationContext());
                ConnectChangeReceiver.completeWakefulIntent(intent);
            } else {
                BmobIMClient.getInstance().reConnect(new ConnectListener() {
                    @Override
                    public void done(String uid, BmobException e) {
                        if (e == null) {
                            IMLogger.i("---ReConnectService--->reConnect(" + uid + ")success");
                        } else {
                            IMLogger.e(e);
                        }
                        // Runs for both outcomes, so the wakeful intent is completed even when
                        // reconnecting fails.
                        ConnectChangeReceiver.completeWakefulIntent(intent);
                    }
                });
            }
        }
    }
}
