/*
 * Runs the example app under Robolectric. The test first makes a real BmobIMService instance the
 * service that the app's bind will reach. It then initializes the IM library, registers a handler
 * that prints online and offline messages, and connects. Once connected, the connect callback
 * opens a private conversation and sends one text message. Callbacks are posted to the main
 * looper, so run() keeps idling that looper until the time limit passes, and nothing posted would
 * run without that loop. Last, it disconnects and prints the final connection status.
 */
package cn.bmob.newim.example;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMMessageType;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.service.BmobIMService;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example app, run under Robolectric as its Android host: it connects as -Duid, starts a
 * private conversation with -Dpeer, sends -Dtext, prints what it hears for -Dseconds (5), then
 * disconnects. -Dbmob.im.host points it at the chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    /**
     * Settings come from JVM system properties with fixed defaults, and each is read once when the
     * test instance is built.
     */
    private final String uid = System.getProperty("uid", "alice");
    private final String peer = System.getProperty("peer", "bob");
    /**
     * The default text is built from the resolved peer, so -Dpeer=x alone gives the text "hello
     * x".
     */
    private final String text = System.getProperty("text", "hello " + peer);
    /**
     * A value that is not a whole number makes Long.parseLong throw, which fails the test before
     * run() starts.
     */
    private final long seconds = Long.parseLong(System.getProperty("seconds", "5"));

    /**
     * Every line is prefixed with the own user id, so output from two instances run side by side
     * can be told apart.
     */
    private void print(String line) {
        System.out.println("[" + uid + "] " + line);
    }

    @Test
    public void run() throws Exception {
        // The service binding below must be set up before BmobIM.init, which creates the client
        // and binds the service.
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the binder the system hands over when the app binds BmobIMService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BmobIMService.class),
                Robolectric.setupService(BmobIMService.class).onBind(null));

        // The app's part.
        BmobIM.init(app);
        BmobIM.registerDefaultMessageHandler(new BmobIM.MessageHandler() {
            @Override
            public void onMessageReceive(MessageEvent event) {
                print("message from " + event.getFromUserInfo().getUserId() + ": " + event.getMessage().getContent());
            }

            @Override
            public void onOfflineReceive(OfflineMessageEvent event) {
                print("offline messages: " + event.getTotalNumber());
                for (List<MessageEvent> events : event.getEventMap().values()) {
                    for (MessageEvent e : events) {
                        print("offline message from " + e.getFromUserInfo().getUserId() + ": " + e.getMessage().getContent());
                    }
                }
            }
        });
        BmobIM.connect(uid, new ConnectListener() {
            @Override
            public void done(String id, BmobException e) {
                if (e != null) {
                    print("connect failed: " + e.getErrorCode() + " " + e.getMessage());
                    return;
                }
                print("connected as " + id);
                // The peer id doubles as the peer's display name, and the second argument is
                // passed as null.
                BmobIMConversation c = BmobIM.getInstance().startPrivateConversation(new BmobIMUserInfo(peer, peer, ""), null);
                BmobIMMessage msg = new BmobIMMessage();
                msg.setMsgType(BmobIMMessageType.TEXT.getType());
                msg.setContent(text);
                // The send result arrives in its own callback, where a non-null e decides that the
                // failure line is printed.
                BmobIMConversation.obtain(BmobIM.getInstance(), c).sendMessage(msg, new MessageSendListener() {
                    @Override
                    public void done(BmobIMMessage m, BmobException e) {
                        print(e == null ? "sent to " + peer + ": " + m.getContent() : "send failed: " + e.getErrorCode() + " " + e.getMessage());
                    }
                });
            }
        });

        // The host's part again: run the main looper while the app listens.
        long end = System.currentTimeMillis() + seconds * 1000;
        // Idling every 20 ms runs whatever the library posted to the main thread; with the default
        // 5 seconds that is at most about 250 rounds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        BmobIM.getInstance().disConnect();
        // Waits 300 ms before reading the status, and the main looper is not idled during or after
        // this wait.
        Thread.sleep(300);
        print("disconnected: " + BmobIM.getInstance().getCurrentConnectStatus().getMsg());
    }
}
