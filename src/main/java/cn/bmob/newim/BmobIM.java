/*
 * Static entry point of the IM library. init stores the application context, registers
 * Foreground.get() for activity lifecycle callbacks and starts the client. connect and getInstance
 * forward to BmobIMClient. handlerMessage routes incoming events to the single registered handler
 * on the main thread. init must run before connect, and a handler registered later replaces the
 * earlier one for events dispatched afterwards.
 */
package cn.bmob.newim;

import android.app.Application;
import android.content.Context;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.event.IMEvent;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.util.Foreground;
import cn.bmob.newim.util.Utils;

/**
 * IM的入口：在Application中调用{@link #init(Context)}，注册消息接收器，再连接
 */
public class BmobIM {

    /** 应用上下文，供本地数据库和配置使用 */
    public static Context appContext;

    private static MessageHandler messageHandler;

    /**
     * 接收在线消息和离线消息，在主线程回调
     */
    public interface MessageHandler {
        void onMessageReceive(MessageEvent event);

        void onOfflineReceive(OfflineMessageEvent event);
    }

    /**
     * 初始化：读取AndroidManifest.xml中的Bmob_APP_KEY，创建客户端并绑定服务
     */
    public static void init(Context context) {
        // The context passed in is replaced by its application context, which must be an
        // Application for the cast on the next line to succeed.
        appContext = context.getApplicationContext();
        ((Application) appContext).registerActivityLifecycleCallbacks(Foreground.get());
        BmobIMClient.init(context);
    }

    public static BmobIMClient getInstance() {
        return BmobIMClient.getInstance();
    }

    public static BmobIMClient connect(String uid, ConnectListener listener) {
        return BmobIMClient.connect(uid, listener);
    }

    /**
     * 注册消息接收器，后注册的替换先注册的
     */
    public static void registerDefaultMessageHandler(MessageHandler handler) {
        messageHandler = handler;
    }

    /**
     * 把接收到的消息事件交给已注册的接收器
     */
    public static void handlerMessage(final IMEvent event) {
        // The handler is read once, so the posted task uses the handler current at dispatch even
        // if another is registered meanwhile; with none registered, the event is dropped.
        final MessageHandler handler = messageHandler;
        if (handler == null) {
            return;
        }
        Utils.runOnMainThread(new Runnable() {
            public void run() {
                // Events that are neither MessageEvent nor OfflineMessageEvent reach no callback.
                if (event instanceof MessageEvent) {
                    handler.onMessageReceive((MessageEvent) event);
                } else if (event instanceof OfflineMessageEvent) {
                    handler.onOfflineReceive((OfflineMessageEvent) event);
                }
            }
        });
    }
}
