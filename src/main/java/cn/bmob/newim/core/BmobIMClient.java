/*
 * Keeps one process-wide instant messaging client. In the app's main process it binds a background
 * service, fetches a chat server address through RequestManager, opens a TCP socket, authenticates
 * with the app key and user id, and then pulls offline messages. Connection state lives in
 * mCurrentStatus and is changed by setConnectStatus, which also notifies a listener and may
 * schedule delayed reconnect broadcasts. Heartbeat and message writes are posted to one worker
 * thread. Once connected, conversations and user info for the current uid are cached in concurrent
 * maps backed by that uid's BmobIMDBManager. So init must come before connect, and connect must
 * succeed before the conversation methods that throw on a null uid.
 */
package cn.bmob.newim.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMConversationType;
import cn.bmob.newim.bean.BmobIMGroup;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.aidl.IConnect;
import cn.bmob.newim.core.command.CommandAuthReply;
import cn.bmob.newim.core.command.CommandFactory;
import cn.bmob.newim.core.command.CommandHandShakeReply;
import cn.bmob.newim.core.command.CommandReceiveMessage;
import cn.bmob.newim.core.command.CommandSendMessageReply;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.handle.ReceiveDataHandler;
import cn.bmob.newim.core.packet.request.RequestManager;
import cn.bmob.newim.core.packet.request.RequestObject;
import cn.bmob.newim.core.service.BmobIMService;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.listener.BmobListener1;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.ConnectStatusChangeListener;
import cn.bmob.newim.listener.ConversationListener;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.OfflineMessagesQueryListener;
import cn.bmob.newim.listener.QueryListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.LocalBroadcastManager;
import cn.bmob.newim.util.PreferenceHelper;
import cn.bmob.newim.util.Utils;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BmobIMClient {

    public static final String PREF_NAME = "bmobim";//preference name
    /**
     * Key for the connected uid in preferences; getCurrentUid reads it when mCurrentUid is empty,
     * and resetCurrentUid writes an empty string here.
     */
    private final String SP_UID = "uid";//preference key
    public static final String SP_VERSION = "version";//preference key
    public static final String SP_HANDSHAKE = "handshake";//preference key
    public static final String BMOB_KEY = "Bmob_APP_KEY";

    /**
     * Uid of the user whose socket is authenticated. Only connectSuccess sets it and
     * resetCurrentUid clears it. Several methods below throw when it is null, even if
     * getCurrentUid could still find a uid in preferences.
     */
    private String mCurrentUid;

    /**
     * Both names are filled once per process by init. The client is created, or the service
     * rebound, only when the two are equal or the main name is null.
     */
    private static String mCurrentProcessName;
    private static String mMainProcessName;

    /**
     * Binder proxy to BmobIMService, set in onServiceConnected and nulled in
     * onServiceDisconnected.
     */
    IConnect mAidlService;
    ConnectStatusChangeListener mStatusChangeListener;

    /**
     * Main-thread handler, used only to post and cancel ReConnectRunnable.
     */
    private Handler mMainHandler;

    /**
     * Error codes for which checkReconnectByCode schedules a reconnect after a failed send. Filled
     * once in the static block below; only contains is used, so order does not matter.
     */
    private static List<Integer> mReconnectCodes;
    /**
     * Pending reconnect task, or null. checkReconnectByCode clears it before making a new one, and
     * setConnectStatus schedules only when it is null, so at most one task is referenced at a
     * time.
     */
    private ReConnectRunnable mReconnectRunnable;

    Context mContext;
    private String appKey;

    // volatile用于多线程场景下的缓存同步
    private static volatile BmobIMClient INSTANCE;
    /**
     * Socket of the current authenticated connection. Worker-thread tasks copy it into a local
     * before use, because reset on another thread may null the field in the meantime.
     */
    AsyncNetworkSocket mSocket;
    private BmobIMDBManager dbManager;

    /**
     * Set true when the service connection arrives and false when it drops. bindService does
     * nothing while it is true.
     */
    private boolean isBound = false;//是否已经绑定
    /**
     * Written only in setConnectStatus, through INSTANCE, which is this same object once create
     * has run.
     */
    ConnectionStatus mCurrentStatus = ConnectionStatus.DISCONNECT;

    /**
     * Single background thread. Heartbeats, message writes and the disconnect teardown are posted
     * to it through mWorkHandler, so they run in the order they were posted.
     */
    private HandlerThread mWorkThread;

    /**
     * Caches keyed by conversation id, user id and group id. connectSuccess fills the first two
     * from the current user's database and empties all three when a different user connects;
     * disconnect empties only the conversation map.
     */
    ConcurrentHashMap<String, BmobIMConversation> conversationCacheMap = new ConcurrentHashMap<>();
    ConcurrentHashMap<String, BmobIMUserInfo> uIdCacheMap = new ConcurrentHashMap<>();
    ConcurrentHashMap<String, BmobIMGroup> uGroupCacheMap = new ConcurrentHashMap<>();

    /**
     * Counts automatic reconnects that setConnectStatus schedules after network loss, capped at 6.
     * It goes back to 0 on service connection, on a successful connect and on disconnect.
     */
    private int mCurrentReconnectCount = 0;

    private Handler mWorkHandler;

    static {
        mReconnectCodes = new ArrayList<>();
        mReconnectCodes.add(ResponseCode.ERROR_SDK_AUTH_ERROR.getValue());
        mReconnectCodes.add(ResponseCode.ERROR_SDK_CONNECT_ERROR.getValue());
        mReconnectCodes.add(ResponseCode.ERROR_SDK_NO_NETWORK.getValue());
        mReconnectCodes.add(ResponseCode.ERROR_SDK_SOCKET_CLOSE.getValue());
    }

    /**
     * On binder death only the status-change listener is dropped; the binding flag and status are
     * handled in onServiceDisconnected.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            IMLogger.e("----binderDied----");
            clear();
        }
    };
    private ConnectChangeReceiver mConnectChangeReceiver;
    public RequestManager requestManager;
    /**
     * Decides whether the socket's closed callback calls reConnect. It is true after construction
     * and after each connectSuccess, and false once disconnect starts tearing the connection down.
     */
    private boolean isReboot = true;

    /**
     * @param context
     */
    private BmobIMClient(Context context, String appKey) {
        // The application context is kept so the singleton does not hold on to an Activity. The
        // worker thread is started before anything can post to mWorkHandler.
        mContext = context.getApplicationContext();
        mMainHandler = new Handler(Looper.getMainLooper());
        mWorkThread = new HandlerThread("BMOB_WORK");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());

        requestManager = RequestManager.getInstance(mContext);
        mConnectChangeReceiver = new ConnectChangeReceiver();
        this.appKey = appKey;
        isReboot = true;
        // Reply decoders are registered with CommandFactory before the service is bound, so they
        // are in place before onServiceConnected can start a connect.
        registerCommand();
        bindService();
        // Bmob.initialize receives the caller's context, not the application context stored above.
        Bmob.initialize(context, appKey);
    }

    /**
     * @return 单例，未调用init时为null
     */
    public static BmobIMClient getInstance() {
        // Null until init has run in the main process. In any other process init never creates the
        // client, so it stays null there.
        return INSTANCE;
    }

    /**
     * 创建单例
     */
    private static BmobIMClient create(Context context, String appKey) {
        // Double-checked locking on the class. Because INSTANCE is volatile, a second thread sees
        // a fully built client. A later call with a different appKey returns the existing client
        // unchanged.
        if (INSTANCE == null) {
            synchronized (BmobIMClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BmobIMClient(context, appKey);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 在需要使用IM服务时调用此方法
     *
     * @param context
     */
    public static void init(Context context) {
        String appKey = Utils.getAppkey(context);
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // A service restarted by the system, or its time-tick receiver, reaches here without
        // BmobIM.init, and the local store and preferences read BmobIM.appContext.
        BmobIM.appContext = context.getApplicationContext();
        if (TextUtils.isEmpty(appKey)) {
            RuntimeException noKeyException = new RuntimeException("Bmob_APP_KEY not defined. You must write Bmob_APP_KEY in AndroidManifest.xml.\n<meta-data\n    android:name=\"Bmob_APP_KEY\"\n    android:value=\"<Your Bmob Application ID>\" />");
            throw noKeyException;
        }
        //当前进程名称
        if (mCurrentProcessName == null)
            mCurrentProcessName = Utils.getMyProcessName();
        //主进程名称
        if (mMainProcessName == null)
            mMainProcessName = context.getPackageName();

        IMLogger.e("current:" + mCurrentProcessName + "\nmain:" + mMainProcessName);
        // The first call in the main process creates the client. Later calls, for example when the
        // app returns, ask to rebind, which bindService skips while isBound is true. Outside the
        // main process the call ends after logging.
        if (mMainProcessName == null || mMainProcessName.equals(mCurrentProcessName)) {//多进程中，只需要在主进程中绑定服务就行了
            if (INSTANCE == null) {
                INSTANCE = create(context, appKey);
            } else {
                // when back to main app,should be rebind service
                INSTANCE.bindService();
            }
        }
    }

    /**
     * Maps each of four reply command types to the class that decodes it.
     */
    private void registerCommand() {
        CommandFactory.initClass(CommandType.AUTH_REPLY, CommandAuthReply.class);
        CommandFactory.initClass(CommandType.HAND_SHAKE_REPLY, CommandHandShakeReply.class);
        CommandFactory.initClass(CommandType.MESSAGE_REPLY, CommandSendMessageReply.class);
        CommandFactory.initClass(CommandType.RECEIVE_MESSAGE, CommandReceiveMessage.class);
    }

    /**
     * 封装一个绑定服务的方法
     */
    private void bindService() {
        // A new ServiceConnection is created for each bind, and its callbacks update isBound. A
        // bind failure is only printed, so isBound stays false and a later init tries again.
        if (!isBound) {
            try {
                Intent intent = new Intent(mContext, BmobIMService.class);
                mContext.bindService(intent, new IMServiceConnect(), Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 监听手机网络状态的变化
     */
    private void registerConnectChangeReceiver() {
        // Connectivity changes, user unlock and the reconnect action all go to one receiver. The
        // reconnect action is the one that ReConnectRunnable broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("cn.bmob.action.RECONNECT");
        mContext.registerReceiver(mConnectChangeReceiver, intentFilter);
    }

    private void unRegisterConnectChangeReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example after a second service drop with no connection in between; that case is only
        // printed.
        try {
            if (mConnectChangeReceiver != null)
                mContext.unregisterReceiver(mConnectChangeReceiver);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callbacks for the binding made in bindService, delivered on the main thread.
     */
    class IMServiceConnect implements ServiceConnection {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Marks the client bound, resets the retry count and starts listening for network
            // changes, then initialises the remote service. A connect is started only when the
            // client is neither connected nor connecting. It uses the stored uid; with no uid,
            // checkContext only logs and cancels the heartbeat.
            mAidlService = IConnect.Stub.asInterface(service);
            isBound = true;
            mCurrentReconnectCount = 0;
            registerConnectChangeReceiver();
            try {
                mAidlService.init();
            } catch (RemoteException e) {
                IMLogger.e("onServiceConnected-->init error：" + e.getMessage());
                e.printStackTrace();
            }
            if (mCurrentStatus != ConnectionStatus.CONNECTED && mCurrentStatus != ConnectionStatus.CONNECTING) {
                reConnect(null);
            }
            try {
                // linkToDeath throws if the service has already died; that is only printed.
                service.linkToDeath(mDeathRecipient, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Marks the client unbound and disconnected and removes the network receiver. If the app's
         * processes are still running, init is called again, which rebinds because isBound is now
         * false.
         */
        public void onServiceDisconnected(ComponentName className) {
            IMLogger.e("onServiceDisconnected:" + mCurrentStatus);
            mAidlService = null;
            isBound = false;
            setConnectStatus(ConnectionStatus.DISCONNECT);
            unRegisterConnectChangeReceiver();
            if (Utils.isAppProcessesRunning(mContext, mContext.getPackageName())) {
                init(mContext);
            }
        }
    }

    /**
     * Entry point for connect and reConnect. Any pending scheduled reconnect is cancelled first so
     * it cannot run on top of this call. A uid different from the current one tears down the old
     * connection and connects fresh; example: "a" connected, connect("b") leads to reset, then
     * connectServer("b"). For the same uid, an open socket reports success at once without
     * contacting the server; otherwise the status is forced to DISCONNECT and a new connect
     * begins.
     */
    private void checkConnect(final String uId, ConnectListener listener) {
        if (!checkContext(uId, listener)) return;
        clearReconnectRunnable();
        if (!uId.equals(getCurrentUid())) {
            reset();//类似注销当前连接一样
            connectServer(uId, listener);
            return;
        }
        if (mSocket != null && mSocket.isOpen()) {//判断socket是否连接
            IMLogger.i("BmobClient-->socket is connected");
            if (listener != null) {
                listener.internalDone(uId, null);
            }
        } else {
            if (mCurrentStatus != ConnectionStatus.DISCONNECT)
                setConnectStatus(ConnectionStatus.DISCONNECT);//主动设置为断开
            IMLogger.i("BmobClient-->socket is closed，do reConnect:" + mCurrentStatus);
            if (mCurrentStatus == ConnectionStatus.CONNECTED || mCurrentStatus == ConnectionStatus.CONNECTING) {//已经连接上了或者已经处于正在获取socket的过程中
                IMLogger.i("BmobClient-->reConnecting...");
                return;
            }
            connectServer(uId, listener);
        }
    }

    /**
     * 连接前校验context、uid和网络是否可用
     */
    private boolean checkContext(String uId, ConnectListener listener) {
        // Each failure goes to the listener when there is one and is otherwise only logged;
        // returning false means no connect is tried. An empty uid and a missing network both
        // cancel the heartbeat. A missing network also sets NETWORK_UNAVAILABLE, which
        // setConnectStatus may turn into a scheduled retry.
        if (mContext == null) {
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getValue(), "context is null,You must call BmobIM.init(context) before using BmobIM library."));
            } else {
                IMLogger.e("Context is null");
            }
            return false;
        }
        if (TextUtils.isEmpty(uId)) {
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getValue(), "uId is null，can`t reconnect server"));
            } else {
                IMLogger.e("uId is null，can`t reconnect server");
            }
            Utils.cancelHeartbeatTask(mContext);// 取消心跳任务
            return false;
        }
        // 判断是否有可用网络
        if (!Utils.isNetworkAvailable(mContext)) {
            Utils.cancelHeartbeatTask(mContext);// 取消心跳任务
            setConnectStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_NO_NETWORK.getValue(), ResponseCode.ERROR_SDK_NO_NETWORK.getMsg()));
            } else {
                IMLogger.e("no network");
            }
            return false;
        }
        return true;
    }

    /**
     * 连接聊天服务器，并且向服务器发送auth
     *
     * @param listener
     */
    public static BmobIMClient connect(final String uId, final ConnectListener listener) {
        // Requires init to have created INSTANCE in this process.
        INSTANCE.checkConnect(uId, listener);
        return INSTANCE;
    }

    /**
     * 连接服务器，appKey需要在manifest.xml中设置
     * 该方法里面不含网络和连接状态的校验
     *
     * @param uId
     * @param listener
     * @return
     */
    public static BmobIMClient connectWithoutCheck(
            final String uId, final ConnectListener listener) {
        // Skips the network check and the same-uid shortcut. Any non-empty uid starts a fresh
        // server connect unless a connect is already CONNECTING; in that case the call returns
        // without calling the listener.
        if (INSTANCE == null) {
            throw new RuntimeException(
                    "you must be call BmobIM.init(context) method before connect");
        }
        if (TextUtils.isEmpty(uId)) {
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getValue(), "uId is null，can`t connect server"));
            }
            return INSTANCE;
        }
        if (INSTANCE.mCurrentStatus == ConnectionStatus.CONNECTING) {
            IMLogger.d("BmobIMClient is connecting");
            return INSTANCE;
        }
        INSTANCE.connectServer(uId, listener);
        return INSTANCE;
    }

    /**
     * 开始连接自定义的socket服务器
     *
     * @param uId
     * @param listener
     */
    private void connectServer(final String uId, final ConnectListener listener) {
        //建立连接
        connectAndAuth(uId, new AuthListener() {
            @Override
            public void done(final AsyncSocket socket, final BmobException e) {
                // On success the socket and uid are installed first, then offline messages are
                // fetched, and the listener is called only after that fetch. On failure reset
                // clears the uid and any socket, leaving the status at DISCONNECT, and then the
                // error is reported.
                if (e == null) {
                    connectSuccess(uId, socket);
                    syncMsg(uId, listener);
                } else {//认证失败,则通知所有监听该服务的地方
                    reset();
                    if (listener != null) {
                        listener.internalDone(e);
                    } else {
                        IMLogger.e(e);
                    }
                }
            }
        });
    }

    /**
     * 同步离线消息
     *
     * @param uId
     * @param listener
     */
    private void syncMsg(final String uId, final ConnectListener listener) {
        // The connect listener gets success whether or not the offline fetch worked; a fetch error
        // is only logged. Offline messages are grouped by Utils.list2Map and handed to BmobIM as
        // one OfflineMessageEvent carrying the total count, e.g. 5 messages from 2 senders give a
        // count of 5 and a map with 2 keys.
        RequestManager.getInstance(mContext).getOfflineMsg(uId, new OfflineMessagesQueryListener() {
            @Override
            public void done(List<MessageEvent> list, BmobException e) {
                if (e == null) {
                    if (list != null && list.size() > 0) {
                        IMLogger.i("offline size:" + list.size());
                        Map<String, List<MessageEvent>> msgMap = Utils.list2Map(list);
                        BmobIM.handlerMessage(new OfflineMessageEvent(list.size(), msgMap));
                        Intent intent = new Intent();
                        intent.putExtra("", "");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    } else {
                        IMLogger.e("no offline");
                    }
                } else {
                    try {
                        IMLogger.e("msg:" + e.getMessage() + ",code:" + e.getErrorCode());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.internalDone(uId, null);
                } else {
                    IMLogger.i("BmobIMClient-->connect:成功");
                }
            }
        });
    }

    /**
     * 连接成功
     *
     * @param uId
     * @param asyncSocket
     */
    private void connectSuccess(String uId, AsyncSocket asyncSocket) {
        // The uid is stored and the socket installed before CONNECTED is announced, so a status
        // listener that reads them sees the new connection. Resetting the retry count and
        // re-arming isReboot makes a later unexpected close reconnect from a fresh count.
        this.mCurrentUid = uId;
        PreferenceHelper.getInstance(PREF_NAME).saveValue(SP_UID, uId);
        mSocket = (AsyncNetworkSocket) asyncSocket;
        mCurrentReconnectCount = 0;
        isReboot = true;
        setConnectStatus(ConnectionStatus.CONNECTED);
        // 设置客户端是否掉线监听
        mSocket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex == null) {
                    IMLogger.e("setClosedCallback");
                } else {
                    IMLogger.e(ex);
                }
                IMLogger.i("need reconnect：" + isReboot);
                // isReboot is set false in disconnect and true again by the next connectSuccess,
                // so only a socket that the user disconnected is not reconnected.
                if (isReboot) {
                    reConnect(null);
                }
            }
        });
        // The caches are filled from this user's database. Those of another user are emptied
        // first; for the same user, entries with the same id are overwritten.
        if (dbManager != null && !uId.equals(dbManager.getUid())) {
            conversationCacheMap.clear();
            uIdCacheMap.clear();
            uGroupCacheMap.clear();
        }
        // The database manager is switched to this uid, then every stored conversation and user
        // info is loaded into the caches; groups are not loaded here.
        dbManager = BmobIMDBManager.getInstance(uId);
        List<BmobIMConversation> conversations = dbManager.getAllConversation();
        for (BmobIMConversation c : conversations) {
            conversationCacheMap.put(c.getConversationId(), c);
        }
        List<BmobIMUserInfo> infos = dbManager.getAllUserInfo();
        for (BmobIMUserInfo i : infos) {
            uIdCacheMap.put(i.getUserId(), i);
        }
        // The heartbeat starts only after a successful connect. Any reconnect task left over is
        // cleared last.
        Utils.startHeartbeatTask(mContext);
        clearReconnectRunnable();
    }

    /**
     * 连接并且认证
     *
     * @param uId
     * @param authListener
     */
    private void connectAndAuth(final String uId, final AuthListener authListener) {
        // The status becomes CONNECTING before the address lookup; this is what makes
        // connectWithoutCheck ignore overlapping calls. The address must be host:port:
        // "im.host:5000" gives host im.host and port 5000. A string without a colon fails with
        // ERROR_SDK_CONNECT_ERROR. A non-numeric port makes parseInt throw, and that is caught and
        // reported with the same code.
        clearReconnectRunnable();
        setConnectStatus(ConnectionStatus.CONNECTING);
        RequestManager.getInstance(mContext).getServiceAddress(uId, new QueryListener() {
            @Override
            public void done(String address, BmobException e) {
                if (e == null) {
                    try {
                        String[] addr = address.split(":");
                        if (addr != null && addr.length > 1) {
                            String host = addr[0];
                            int port = Integer.parseInt(addr[1]);
                            connectAuth(host, port, uId, authListener);
                        } else {
                            authListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getValue(), "invalid service address:" + address));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        authListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getValue(), ex.getMessage()));
                    }
                } else {
                    authListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getValue(), e.getMessage()));
                }
            }
        });
    }

    /**
     * Runs after the TCP connect completes. An AUTH request still held by RequestManager is
     * reused, so its earlier packet and listener stay in effect. Only when none exists is a new
     * one made with this call's listener. The auth packet is written before the data callback is
     * set.
     */
    private void connectAuth(String host, int port, final String uId, final AuthListener authListener) {
        AsyncServer.getDefault().connectSocket(host, port, new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket socket) {
                if (ex == null) {
                    IMLogger.i("socket服务器连接成功，正在发送auth请求...");
                    RequestObject requestObject = INSTANCE.requestManager.getRequestByCommandType(CommandType.AUTH);
                    if (requestObject == null) {//没有才发
                        requestObject = INSTANCE.requestManager.createAuthRequest(INSTANCE.appKey, uId, authListener);
                    }
                    socket.write(requestObject.getRequestPacket());
                    // Replies on this socket are parsed by ReceiveDataHandler. The later write
                    // paths keep it, so a frame that is partly received is not lost.
                    socket.setDataCallback(new ReceiveDataHandler(INSTANCE.mContext, (AsyncNetworkSocket) socket));
                } else {
                    IMLogger.e(ex);
                    // A socket-level connect failure reaches the auth listener with
                    // ERROR_SDK_CONNECT_ERROR, and connectServer then resets.
                    authListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getValue(), ex.getMessage()));
                }
            }
        });
    }

    /**
     * 发送心跳
     */
    public void sendHeartbeat() {
        // With a missing or closed socket the heartbeat becomes a reconnect attempt for the stored
        // uid instead of a write. Otherwise the handshake is built and written on the worker
        // thread, after any sends queued before it.
        if (mContext == null) {
            IMLogger.e("context is null");
            return;
        }
        if (mSocket == null || !mSocket.isOpen()) {
            IMLogger.e("sendHeartbeat，socket is closed");
            reConnect(null);
            return;
        }
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                IMLogger.i("BmobIMClient-->sendHeartbeat...");
                AsyncNetworkSocket socket = mSocket;
                if (socket == null) {
                    return;
                }
                // A handshake request still held by RequestManager is reused, as for auth;
                // otherwise a new one is created.
                RequestObject requestObject = requestManager.getRequestByCommandType(CommandType.HAND_SHAKE);
                if (requestObject == null) {
                    requestObject = getInstance().requestManager.createHandShakeRequest();
                }
                // Only logs the outcome. An "object" extra carries the BmobException of a failed
                // handshake; without it the reply counts as a success.
                BaseBroadcastReceiver receiver = new BaseBroadcastReceiver(null) {
                    @Override
                    public void execute(Intent intent) {
                        if (intent.hasExtra("object")) {
                            BmobException e = (BmobException) intent.getSerializableExtra("object");
                            IMLogger.i("handshakeReply error" + e.getErrorCode() + "," + e.getMessage());
                        } else {
                            IMLogger.i("handshakeReply success");
                        }
                    }
                };
                // The handshake reply is matched by a local broadcast whose action is the
                // request's command id. A new receiver is registered on every heartbeat, before
                // the write, so that a fast reply finds it.
                LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, new IntentFilter(String.valueOf(requestObject.getCommandId())));
                socket.write(requestObject.getRequestPacket());
                // The instanceof check leaves an installed ReceiveDataHandler in place and adds
                // one only when the socket has another callback or none.
                if (!(socket.getDataCallback() instanceof ReceiveDataHandler)) {
                    socket.setDataCallback(new ReceiveDataHandler(mContext, socket));
                }
            }
        });
    }

    /**
     * 重连，这里允许没有listener，因为此处可能是假连接，即已经和socket断开连接了，而客户端自己还保留着连接状态时异常；
     * 如果传入了listener，则直接回调出去，保证连接状态和socket状态的统一
     *
     * @param listener
     */
    public void reConnect(ConnectListener listener) {
        // Uses the in-memory uid or, failing that, the one in preferences. An empty result makes
        // checkContext reject the call.
        checkConnect(getCurrentUid(), listener);
    }

    /**
     * 断开连接
     */
    public void disConnect() {
        // Does nothing unless the socket is open, so a call made while the socket is not yet open
        // changes nothing.
        if (mSocket != null && mSocket.isOpen()) {
            disconnect();
        }
    }

    /**
     * socket关闭是异步回调的，当前状态需要看是不是处于已连接到会话服务器的情况下，如果是未连接成功或者已经在断开连接的情况下则直接置为断开连接
     */
    private void disconnect() {
        // Any status other than CONNECTED or CONNECTING means there is no live connection. In that
        // case the status is set to DISCONNECT and the uid cleared right away, unless the status
        // is already DISCONNECT, and nothing is posted. Otherwise the teardown runs on the worker
        // thread after any queued sends and heartbeats.
        clearReconnectRunnable();
        mCurrentReconnectCount = 0;
        IMLogger.i("current status：" + mCurrentStatus);
        if (mCurrentStatus != ConnectionStatus.CONNECTED && mCurrentStatus != ConnectionStatus.CONNECTING) {
            if (mCurrentStatus != ConnectionStatus.DISCONNECT) {
                setConnectStatus(ConnectionStatus.DISCONNECT);
                resetCurrentUid();
            }
            return;
        }
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                // isReboot must be false before reset closes the socket, or the closed callback
                // set in connectSuccess would start a reconnect. The next connectSuccess sets it
                // back to true.
                isReboot = false;
                reset();//执行断开操作
                Utils.cancelHeartbeatTask(mContext);// 取消心跳任务
                conversationCacheMap.clear();
            }
        });
    }

    /**
     * 重置
     */
    private void reset() {
        // The status and both uid copies are cleared before the socket closes, so a reconnect
        // started by the close callback does not find the old uid in memory or in preferences.
        setConnectStatus(ConnectionStatus.DISCONNECT);
        resetCurrentUid();
        closeSocket();
    }

    private void closeSocket() {
        // mSocket is nulled only when it was open. A socket that already closed by itself stays
        // referenced until the next connectSuccess replaces it.
        if (mSocket != null && mSocket.isOpen()) {
            mSocket.close();
            mSocket = null;
        }
    }

    /**
     * 单纯设置当前状态
     *
     * @param status
     */
    private void setConnectStatus(ConnectionStatus status) {
        // A null status is logged and ignored, with no listener call and no state change.
        if (status == null) {
            IMLogger.e("setConnectStatus--->status is null");
            return;
        }
        //执行状态监听
        if (INSTANCE.mStatusChangeListener != null && (mCurrentStatus != status || status == ConnectionStatus.CONNECTED)) {
            INSTANCE.mStatusChangeListener.internalDone(status, null);
        }
        //1、当重连接成功时，则取消即将执行的重连任务
        if (status.equals(ConnectionStatus.CONNECTED) && mReconnectRunnable != null) {
            IMLogger.d("setConnectStatus--->server is connected ,just remove ReconnectRunnable");
            mMainHandler.removeCallbacks(mReconnectRunnable);
            mReconnectRunnable = null;
        }
        //2、判断是否需要重连
        if (mReconnectRunnable != null) {
            IMLogger.d("setConnectStatus--->ReconnectRunnable is continue");
        } else {
            // Example: starting at count 0, six separate changes into NETWORK_UNAVAILABLE from
            // another status, each while the device reports a network, schedule attempts 1 to 6,
            // each 3 s later. A seventh finds the count at 6 and schedules nothing until a connect
            // or disconnect resets it to 0.
            if (status == ConnectionStatus.NETWORK_UNAVAILABLE && mCurrentReconnectCount < 6 && mCurrentStatus != status) {
                // 判断网络是否可用
                if (Utils.isNetworkAvailable(mContext)) {
                    mReconnectRunnable = new ReConnectRunnable();
                    if (mCurrentReconnectCount < 6) {
                        mCurrentReconnectCount++;
                    }
                    IMLogger.d("setConnectStatus--->mReconnectCount + " + mCurrentReconnectCount + "+, will reconnect.");
                    mMainHandler.postDelayed(mReconnectRunnable, 3000);//3s后重试，最多6次
                }
            }
            INSTANCE.mCurrentStatus = status;
            IMLogger.i("setConnectStatus--->mCurrentReconnectCount=" + mCurrentReconnectCount + ",status=" + status.getMsg() + ",mCurrentStatus=" + mCurrentStatus.getMsg());
        }
    }

    /**
     * 发送一次重连广播
     */
    private class ReConnectRunnable implements Runnable {
        /**
         * Runs on the main thread after its delay. It broadcasts the reconnect action addressed to
         * ConnectChangeReceiver, then clears the field so the next setConnectStatus or
         * checkReconnectByCode may schedule another.
         */
        @Override
        public void run() {
            IMLogger.d("ReconnectRunnable--->send reconnecting broadcast...");
            Intent i = new Intent(mContext, ConnectChangeReceiver.class);//这里只需要发送一个广播就ok
            i.setAction("cn.bmob.action.RECONNECT");
            mContext.sendBroadcast(i);
            mReconnectRunnable = null;
        }
    }

    /**
     * 设置连接状态变化的监听
     *
     * @param listener
     */
    public void setOnConnectStatusChangeListener(
            ConnectStatusChangeListener listener) {
        // Replaces any previous listener. clear() and binder death set it back to null.
        this.mStatusChangeListener = listener;
    }

    // -------------------------
    // 会话
    // -------------------------

    /**
     * 获取当前的连接状态
     *
     * @return
     */
    public ConnectionStatus getCurrentConnectStatus() {
        return mCurrentStatus;
    }

    /**
     * 当前本地保存的用户uid
     *
     * @return
     */
    public String getCurrentUid() {
        // Prefers the uid of the live connection. When that is empty it falls back to the one
        // connectSuccess saved in preferences; after reset both are empty.
        if (TextUtils.isEmpty(mCurrentUid)) {
            IMLogger.e("current preference uid" + getPreferenceUId());
            return getPreferenceUId();
        } else {
            IMLogger.e("current uid" + mCurrentUid);
            return mCurrentUid;
        }
    }

    private String getPreferenceUId() {
        return PreferenceHelper.getInstance(PREF_NAME).getStringValue(SP_UID);
    }

    /**
     * Both copies are cleared. The preference is set to an empty string rather than removed, and
     * getCurrentUid treats that as absent through TextUtils.isEmpty.
     */
    private void resetCurrentUid() {
        mCurrentUid = null;
        PreferenceHelper.getInstance(PREF_NAME).saveValue(SP_UID, "");
    }

    /**
     * Requires INSTANCE to exist; it throws when the client has no context.
     */
    public static Context getContext() {
        if (INSTANCE.mContext == null)
            throw new IllegalArgumentException("Context is null");
        return INSTANCE.mContext;
    }

    // ---------------------------
    // 清除连接状态监听
    // --------------------------
    public void clear() {
        // Only the status listener is dropped; the socket, caches and uid are left as they are.
        if (mStatusChangeListener != null) {
            mStatusChangeListener = null;
        }
    }

    /**
     * Callbacks are removed before the field is nulled, because once the reference is gone a
     * queued task could no longer be cancelled.
     */
    private void clearReconnectRunnable() {
        if (mReconnectRunnable != null) {//清空之前可能的重连
            mMainHandler.removeCallbacks(mReconnectRunnable);
            mReconnectRunnable = null;
        }
    }

    /**
     * 校验服务器返回的错误以便于重连
     *
     * @param code
     */
    private void checkReconnectByCode(int code) {
        // Example: a send failing with ERROR_SDK_SOCKET_CLOSE replaces any pending reconnect with
        // one that broadcasts after 1 s. This path neither checks nor changes the 6-attempt count.
        // A code not in the list, such as ERROR_SDK_PARAMS_NULL, is only logged.
        if (mReconnectCodes != null && mReconnectCodes.contains(code)) {
            clearReconnectRunnable();
            mReconnectRunnable = new ReConnectRunnable();
            mMainHandler.postDelayed(mReconnectRunnable, 1000L);
        } else {
            IMLogger.e("this error(" + code + ") cannot notify ReconnectRunnable.");
        }
    }

    /**
     * 拼装MessageEvent，该MessageEvent包括本地会话、用户信息、消息内容等
     *
     * @param message
     * @return
     */
    public MessageEvent getOrCreateMessageEvent(String currentUid, BmobIMMessage message) {
        // Treats the message as incoming: the sender becomes the conversation id and the given uid
        // the receiver, so private conversations are keyed by the other party's id. Sender info
        // comes from getCacheUserInfo, which inserts an empty-name placeholder for an unknown
        // sender and needs mCurrentUid set. A transient message gets an in-memory conversation and
        // is not written.
        String uid = message.getFromId();//消息接收方只能是当前用户
        message.setConversationId(uid);
        message.setToId(currentUid);
        BmobIMUserInfo info = getCacheUserInfo(uid, new BmobIMUserInfo(uid, "", ""));//获取缓存或者本地数据库的用户信息
        BmobIMConversation conversation = new BmobIMConversation(BmobIMConversationType.PRIVATE.getValue(), uid, uid, "", message.isTransient());
        if (!message.isTransient()) {//判断该消息是否需要存储
            conversation = BmobIMDBManager.getInstance(currentUid).getOrCreateConversation(conversation, null);//执行数据库查询操作，有可能耗时
            message.setUKeyId(info.getId());//本地数据库的Id
            message.setBmobIMConversation(conversation);
            // The containment check keeps a message that was already stored, for example one
            // delivered again, from being written a second time.
            if (!BmobIMDBManager.getInstance(currentUid).containMessage(message)) {//消息表中不包含该消息时才保存
                BmobIMDBManager.getInstance(currentUid).insertOrUpdateMessage(message);//更新保存
            }
        } else {
            IMLogger.i("this msg is transient");
        }
        return new MessageEvent(message, conversation, info);
    }

    /**
     * 发送消息，该消息将会有回调反馈发送结果
     *
     * @param message
     * @param listener
     */
    public void sendMessage(BmobIMMessage message, MessageListener listener) {
        // Wraps the caller's listener so that any failure is first checked for a code that
        // warrants a delayed reconnect; the caller then gets the same exception. A null listener
        // is allowed.
        internalSendMessage(message, new MessageListener() {
            @Override
            public void done(BmobException e) {
                //判断是否需要重连
                if (e != null) {
                    checkReconnectByCode(e.getErrorCode());
                }
                if (listener != null) {
                    listener.done(e);//通知事件
                }
            }
        });
    }

    /**
     * 发送消息
     *
     * @param msg
     * @param listener
     */
    private void internalSendMessage(final BmobIMMessage msg, final MessageListener listener) {
        // With no network the failure is reported at once with ERROR_SDK_NO_NETWORK. That is one
        // of the reconnect codes, so sendMessage schedules a reconnect in this case too.
        if (!Utils.isNetworkAvailable(mContext)) {
            listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_NO_NETWORK.getValue(), ResponseCode.ERROR_SDK_NO_NETWORK.getMsg()));
            return;
        }
        executeSend(msg, listener);
    }

    /**
     * 执行发送
     *
     * @param msg
     * @param listener
     */
    private void executeSend(final BmobIMMessage msg, final MessageListener listener) {
        // Requires both a socket and CONNECTED status when it is called; otherwise it fails
        // synchronously with ERROR_SDK_SOCKET_CLOSE, also a reconnect code. The request, which
        // holds the listener, is created on the worker thread just before its write.
        if (mSocket != null && mCurrentStatus == ConnectionStatus.CONNECTED) {
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    IMLogger.i("BmobIMClient-->sendMessage...");
                    // Another user's connect may have reset the socket since this send was queued.
                    AsyncNetworkSocket socket = mSocket;
                    if (socket == null) {
                        listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_SOCKET_CLOSE.getValue(), "please call connect first"));
                        return;
                    }
                    RequestObject object = requestManager.createSendMessageRequest(msg, listener);
                    socket.write(object.getRequestPacket());
                    if (!(socket.getDataCallback() instanceof ReceiveDataHandler)) {
                        socket.setDataCallback(new ReceiveDataHandler(mContext, socket));
                    }
                }
            });
        } else {
            listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_SOCKET_CLOSE.getValue(), "please call connect first"));
        }
    }

    /**
     * 依次从缓存、本地数据库获取用户信息，都不存在时插入传入的用户信息
     *
     * @param uid
     * @param user
     * @return
     */
    public BmobIMUserInfo getCacheUserInfo(String uid, BmobIMUserInfo user) {
        // Lookup order is cache, then database, then an insert of the given user. When two threads
        // load the same uid, putIfAbsent keeps whichever object reached the cache first and
        // returns it, so callers share one instance. The insert branch uses put and sets the row
        // id from insertUserInfo on the passed object. Throws IllegalArgumentException, naming the
        // current status, when no connection has set mCurrentUid.
        if (mCurrentUid == null) {
            throw new IllegalArgumentException("current connect status is " + getCurrentConnectStatus().getMsg());
        }
        BmobIMUserInfo info = uIdCacheMap.get(uid);//先从缓存获取
        IMLogger.e("uid:" + uid);
        if (info != null) {//如果在缓存中存在该联系人，则直接取
            return info;
        }
        info = BmobIMDBManager.getInstance(mCurrentUid).getUserInfo(uid);//获取指定uid的用户信息
        IMLogger.e("mCurrentUid:" + mCurrentUid);
        if (info != null) {//在本地数据库中已存在该用户的记录
            BmobIMUserInfo newInfo = uIdCacheMap.putIfAbsent(uid, info);//保存到缓存
            IMLogger.e("old");
            return newInfo == null ? info : newInfo;
        } else {//本地数据库中未存在，则更新本地数据库
            long dbId = BmobIMDBManager.getInstance(mCurrentUid).insertUserInfo(user);//插入用户信息
            IMLogger.e("dbId:" + dbId);
            user.setId(dbId);
            uIdCacheMap.put(user.getUserId(), user);
            return user;
        }
    }

    /**
     * 获取群组信息的缓存
     *
     * @param groupId
     * @return BmobIMGroup
     */
    public BmobIMGroup getCacheGroupInfo(String groupId) {
        // Only groups started through startGroupConversation are in this cache; a miss returns
        // null without a database lookup.
        BmobIMGroup info = uGroupCacheMap.get(groupId);//先从缓存获取
        if (info != null) {//如果在缓存中存在该群组，则直接取
            return info;
        }
        return null;
    }

    /**
     * Used by the start methods. An empty id is checked before an empty name. With a listener, the
     * failure is reported with ERROR_SDK_PARAMS_NULL and false is returned; without one,
     * IllegalArgumentException is thrown instead.
     */
    private boolean checkInfo(boolean isGroup, String id, String name, BmobListener1 listener) {
        if (TextUtils.isEmpty(id)) {
            if (listener == null) throw new IllegalArgumentException(isGroup ? "groupId is null" : "uid is null");
            listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getValue(), isGroup ? "groupId is null " : "uid is null"));
            return false;
        }
        if (TextUtils.isEmpty(name)) {
            if (listener == null) throw new IllegalArgumentException(isGroup ? "groupName is null" : "username is null");
            listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getValue(), isGroup ? "groupName is null " : "username is null"));
            return false;
        }
        return true;
    }

    /**
     * 获取指定的会话
     *
     * @param conversationId
     * @return BmobIMConversation
     */
    public BmobIMConversation getConversation(String conversationId) {
        // A cache miss loads the row from the database and wraps it with BmobIMConversation.obtain
        // before caching. putIfAbsent makes concurrent callers end up with the same object.
        if (mCurrentUid == null) {
            throw new IllegalArgumentException("current connect status is " + getCurrentConnectStatus().getMsg());
        }
        BmobIMConversation conversation = conversationCacheMap.get(conversationId);
        if (conversation != null) {
            return conversation;
        } else {
            conversation = BmobIMConversation.obtain(this, BmobIMDBManager.getInstance(mCurrentUid).getConversation(conversationId));
            BmobIMConversation newOne = conversationCacheMap.putIfAbsent(conversationId, conversation);
            return newOne == null ? conversation : newOne;
        }
    }

    /**
     * 新建一个会话
     *
     * @param type
     * @param id
     * @param name
     * @param avatar
     * @param url
     * @param isTransient 是否是暂态会话
     * @param listener
     * @return
     */
    public BmobIMConversation createConversation(BmobIMConversationType type, String id, String name, String avatar, String url, boolean isTransient, ConversationListener listener) {
        // Dispatches on the type. Any other type returns null without calling the listener. The
        // url is used only for groups.
        if (type == BmobIMConversationType.PRIVATE) {
            return startPrivateConversation(new BmobIMUserInfo(id, name, avatar), isTransient, listener);
        } else if (type == BmobIMConversationType.GROUP) {
            return startGroupConversation(new BmobIMGroup(id, name, avatar, url), listener);
        }
        return null;
    }

    /**
     * 启动一个群聊会话
     *
     * @param group
     * @param listener
     * @return
     */
    public BmobIMConversation startGroupConversation(final BmobIMGroup group, final ConversationListener listener) {
        // The group is cached only the first time its id is seen, so a later call with a new name
        // keeps the old cache entry. The conversation takes the group's id, name and url and is
        // never transient. The callback caches the conversation it receives and passes it to the
        // listener; the method returns what getOrCreateConversation returns.
        if (mCurrentUid == null) {
            throw new IllegalArgumentException("current connect status is " + getCurrentConnectStatus().getMsg());
        }
        if (!checkInfo(true, group.getGroupId(), group.getGroupName(), listener)) {//有一项为null都进行提示
            return null;
        }
        if (!uGroupCacheMap.containsKey(group.getGroupId())) {
            uGroupCacheMap.put(group.getGroupId(), group);
        }
        BmobIMConversation c = new BmobIMConversation(BmobIMConversationType.GROUP.getValue(), group.getGroupId(), group.getGroupName(), group.getGroupUrl(), false);
        c = BmobIMDBManager.getInstance(mCurrentUid).getOrCreateConversation(c, new BmobIMDBManager.DBQueryCallback() {
            @Override
            public void done(BmobIMConversation conversation) {
                conversationCacheMap.put(conversation.getConversationId(), conversation);
                if (listener != null) {
                    listener.internalDone(conversation, null);
                }
            }
        });
        return c;
    }

    /**
     * 启动一个私聊会话
     *
     * @param user
     * @param isTransient true:暂态会话 false:正常会话
     * @param listener
     * @return
     */
    public BmobIMConversation startPrivateConversation(final BmobIMUserInfo user, final boolean isTransient, final ConversationListener listener) {
        // Unlike getCacheUserInfo, this always writes the passed user. An existing row is updated
        // with the new name and avatar under its old row id; otherwise a row is inserted. The
        // cache entry is replaced in both cases.
        if (mCurrentUid == null) {
            throw new IllegalArgumentException("current connect status is " + getCurrentConnectStatus().getMsg());
        }
        if (!checkInfo(false, user.getUserId(), user.getName(), listener)) {//有一项为null都进行提示
            return null;
        }
        //查询本地数据库中的用户信息
        BmobIMUserInfo info = BmobIMDBManager.getInstance(mCurrentUid).getUserInfo(user.getUserId());
        if (info != null) {//在本地数据库中已存在该用户的记录，则更新记录
            user.setId(info.getId());
            long dbId = BmobIMDBManager.getInstance(mCurrentUid).updateUserInfo(user);//此处的user为新的最新
            IMLogger.e("update dbId:" + dbId);
        } else {//本地数据库中未存在，则插入本地数据库
            long dbId = BmobIMDBManager.getInstance(mCurrentUid).insertUserInfo(user);
            IMLogger.e("insert dbId:" + dbId);
        }
        uIdCacheMap.put(user.getUserId(), user);
        BmobIMConversation c = new BmobIMConversation(BmobIMConversationType.PRIVATE.getValue(), user.getUserId(), user.getName(), user.getAvatar(), isTransient);
        // Transient conversations skip the database and the conversation cache, and the listener
        // gets the in-memory object right away.
        if (isTransient) {//暂态会话则不需要从数据库中查询
            if (listener != null) {
                listener.internalDone(c, null);
            }
            return c;
        }
        c = BmobIMDBManager.getInstance(mCurrentUid).getOrCreateConversation(c, new BmobIMDBManager.DBQueryCallback() {
            @Override
            public void done(BmobIMConversation conversation) {
                conversationCacheMap.put(conversation.getConversationId(), conversation);
                if (listener != null) {
                    listener.internalDone(conversation, null);
                }
            }
        });
        return c;
    }

    /**
     * 开启一个私聊会话，该会话存在本地数据库中
     *
     * @param user
     * @param listener
     * @return
     */
    public BmobIMConversation startPrivateConversation(final BmobIMUserInfo user, final ConversationListener listener) {
        // Same as the three-argument form with isTransient false.
        return startPrivateConversation(user, false, listener);
    }

    /**
     * 查询所有的会话
     *
     * @return
     */
    public List<BmobIMConversation> loadAllConversation() {
        // These database helpers use getCurrentUid, so they also work from the saved uid before a
        // connect. With no uid at all they return null, return 0 or do nothing instead of
        // throwing.
        String currentUid = getCurrentUid();
        if (TextUtils.isEmpty(currentUid)) return null;
        return BmobIMDBManager.getInstance(currentUid).getAllConversation();
    }

    /**
     * 删除指定Id的会话
     *
     * @param conversationId
     */
    public void deleteConversation(String conversationId) {
        String currentUid = getCurrentUid();
        if (TextUtils.isEmpty(currentUid)) return;
        // Only the database row is removed. conversationCacheMap keeps any cached copy, so
        // getConversation can still return it.
        BmobIMDBManager.getInstance(currentUid).deleteConversation(conversationId);
    }

    /**
     * 删除指定的会话
     *
     * @param conversation
     */
    public void deleteConversation(BmobIMConversation conversation) {
        deleteConversation(conversation.getConversationId());
    }

    /**
     * 删除所有会话
     */
    public void clearAllConversation() {
        String currentUid = getCurrentUid();
        if (TextUtils.isEmpty(currentUid)) return;
        // Works on the database only; the caches are left as they are.
        BmobIMDBManager.getInstance(currentUid).clearAllConversion();
    }

    /**
     * 更新会话
     *
     * @param c
     */
    public void updateConversation(BmobIMConversation c) {
        String currentUid = getCurrentUid();
        if (TextUtils.isEmpty(currentUid)) return;
        // Writes to the database only. A cached conversation object for the same id is not
        // replaced.
        BmobIMDBManager.getInstance(currentUid).insertOrReplaceConversation(c);
    }

    /**
     * 获取指定会话的消息未读数
     *
     * @param conversationId
     * @return
     */
    public long getUnReadCount(String conversationId) {
        String currentUid = getCurrentUid();
        if (TextUtils.isEmpty(currentUid)) return 0L;
        return BmobIMDBManager.getInstance(currentUid).getUnReadCount(conversationId);
    }

    /**
     * 获取和所有人的会话的消息未读数
     *
     * @return
     */
    public long getAllUnReadCount() {
        String currentUid = getCurrentUid();
        if (TextUtils.isEmpty(currentUid)) return 0L;
        return BmobIMDBManager.getInstance(currentUid).getAllUnReadCount();
    }

    /**
     * 批量更新本地数据库中的用户信息
     *
     * @param users
     */
    public void updateBatchUserInfo(List<BmobIMUserInfo> users) {
        String currentUid = getCurrentUid();
        if (TextUtils.isEmpty(currentUid)) return;
        // Database only; uIdCacheMap keeps the previous entries, so getCacheUserInfo may still
        // return the older info.
        BmobIMDBManager.getInstance(currentUid).updateBatchUserInfo(users);
    }

    /**
     * 通过userId获取本地数据库中的用户信息
     *
     * @param userId
     * @return
     */
    public BmobIMUserInfo getUserInfo(String userId) {
        String currentUid = getCurrentUid();
        if (TextUtils.isEmpty(currentUid)) return null;
        // Reads the database directly and bypasses uIdCacheMap, so it reflects database writes
        // that the cache may not.
        return BmobIMDBManager.getInstance(currentUid).getUserInfo(userId);
    }
}
