/*
 * Binder handed out by BmobIMService.onBind; a remote init call initialises BmobIMClient with the
 * service context only when no instance exists, so repeated calls just log.
 */
package cn.bmob.newim.core.service;

import android.content.Context;
import android.os.RemoteException;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.aidl.IConnect;
import cn.bmob.newim.util.IMLogger;

/**
 * 连接Stub
 */
public class ConnectStub extends IConnect.Stub {

    Context mContext;

    public ConnectStub(Context context){
        this.mContext = context;
    }

    @Override
    public void init() throws RemoteException {
        if(BmobIMClient.getInstance()==null){
            IMLogger.i("ConnectStub-->BmobIMClient is null,Initializing");
            BmobIMClient.init(mContext);
        }else{
            IMLogger.i("ConnectStub-->Initialized");
        }
    }
}
