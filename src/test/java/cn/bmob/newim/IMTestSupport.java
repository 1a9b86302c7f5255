/*
 * Shared set-up for the Robolectric tests. It runs one ChatServer per JVM and points the client at
 * it, wipes the SDK's static singletons and caches so each test behaves like a new process, and
 * performs init and connect as an app would, handing bindService the real service binder. Tests on
 * Robolectric's paused main looper advance it only through idle and waitUntil, and waitUntil also
 * gives the client's socket threads time to answer. Peer is a second user on a plain socket that
 * builds its requests with the SDK's own request classes and reads the server's replies.
 */
package cn.bmob.newim;

import android.app.Application;
import android.content.ComponentName;
import android.os.HandlerThread;
import android.os.Looper;

import cn.bmob.newim.bean.BmobIMConversationType;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMMessageType;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.packet.request.RequestAuth;
import cn.bmob.newim.core.packet.request.RequestSend;
import cn.bmob.newim.core.packet.request.RequestManager;
import cn.bmob.newim.core.service.BmobIMService;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.notification.BmobNotificationManager;
import cn.bmob.newim.util.LocalBroadcastManager;
import cn.bmob.newim.util.PreferenceHelper;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.ByteBufferList;

import imstub.ChatServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: one stand-in chat server for the run, a fresh "process" per test
 * (Robolectric keeps static fields from one test to the next), the service binder, and waiting
 * while the paused main looper runs the callbacks.
 */
public final class IMTestSupport {

    /** The key of the example app's manifest, which the tests run as. */
    public static final String APP_KEY = "example-app-key";

    /**
     * Created by the first server() call and kept for all later tests in the JVM.
     */
    private static ChatServer server;

    /**
     * Synchronized so two callers cannot start two servers.
     */
    public static synchronized ChatServer server() throws Exception {
        if (server == null) {
            server = ChatServer.start(APP_KEY, 0, 0, 30);
        }
        // Set on every call, so a test that changed the host property is undone by the next
        // newProcess.
        System.setProperty("bmob.im.host", server.httpAddress());
        return server;
    }

    /** Drops what a previous test left in static fields, as a new process would. */
    public static Application newProcess() throws Exception {
        server();
        // The old client is shut down while it is still reachable, before INSTANCE is cleared
        // below.
        BmobIMClient old = BmobIMClient.getInstance();
        if (old != null) {
            field(BmobIMClient.class, "isReboot").set(old, false);
            AsyncNetworkSocket socket = (AsyncNetworkSocket) field(BmobIMClient.class, "mSocket").get(old);
            if (socket != null) {
                socket.close();
            }
            ((HandlerThread) field(BmobIMClient.class, "mWorkThread").get(old)).quitSafely();
        }
        // Nulling these singletons makes the next getInstance build fresh objects, as in a new
        // process.
        field(BmobIMClient.class, "INSTANCE").set(null, null);
        field(BmobIMClient.class, "mCurrentProcessName").set(null, null);
        field(BmobIMClient.class, "mMainProcessName").set(null, null);
        field(RequestManager.class, "INSTANCE").set(null, null);
        field(LocalBroadcastManager.class, "INSTANCE").set(null, null);
        field(BmobNotificationManager.class, "INSTANCE").set(null, null);
        // Iterates a copy of the values, so the loop does not depend on the map staying unchanged
        // while each manager clears.
        for (Object db : new ArrayList<>(((Map<?, ?>) field(BmobIMDBManager.class, "daoMap").get(null)).values())) {
            ((BmobIMDBManager) db).clear();
        }
        ((Map<?, ?>) field(BmobIMDBManager.class, "daoMap").get(null)).clear();
        ((Map<?, ?>) field(PreferenceHelper.class, "daoMap").get(null)).clear();
        // Drops a handler a previous test registered, so its callbacks cannot fail this test.
        BmobIM.registerDefaultMessageHandler(null);
        return RuntimeEnvironment.getApplication();
    }

    /** BmobIM.init as the app calls it, with the binder that the system would hand over. */
    public static BmobIMClient init(Application app) {
        BmobIMService service = Robolectric.setupService(BmobIMService.class);
        // bindService for BmobIMService now connects to this service's binder, as the system
        // would.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BmobIMService.class), service.onBind(null));
        BmobIM.init(app);
        // Runs the connection callbacks that were posted to the main looper.
        idle();
        return BmobIMClient.getInstance();
    }

    /** A new process, init, and a connect as uid that must succeed. */
    public static BmobIMClient connected(String uid) throws Exception {
        BmobIMClient client = init(newProcess());
        BmobException e = connect(uid);
        if (e != null) {
            throw new AssertionError("connect " + uid + ": " + e.getErrorCode() + " " + e.getMessage());
        }
        return client;
    }

    /** Connects and waits for the listener; returns its error, null on success. */
    public static BmobException connect(String uid) {
        final AtomicReference<BmobException> error = new AtomicReference<>();
        // A separate flag is needed because a null error means success and cannot mark the answer
        // as arrived.
        final boolean[] done = {false};
        BmobIM.connect(uid, new ConnectListener() {
            @Override
            public void done(String id, BmobException e) {
                error.set(e);
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
        return error.get();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitUntil(BooleanSupplier condition) {
        // Wall-clock deadline; each pass checks it before idling, so a condition already true only
        // gets the final idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                // The pause lets socket and work threads make progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Flushes what the thread that satisfied the condition posted to the main looper.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A second user of the stand-in server on a plain socket, framing its requests with the
     * project's own request classes.
     */
    public static class Peer implements Closeable {
        private final Socket socket;
        private final DataInputStream in;
        /**
         * Each request gets the next id: 1 for the auth, then 2, 3 and so on for sends.
         */
        private short nextId = 1;

        public Peer(String uid) throws Exception {
            // tcpAddress is "host:port", split into its two parts.
            String[] addr = server().tcpAddress().split(":");
            socket = new Socket(addr[0], Integer.parseInt(addr[1]));
            // Reads fail after 10 s instead of blocking a test forever.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            write(new RequestAuth(nextId++, APP_KEY, uid, null).getRequestPacket());
            // The auth reply must be of type 8 and carry code 20000, or the constructor fails.
            assertEquals(20000, replyCode(8));
        }

        /** Sends a text and returns the server's reply code. */
        public int send(String toId, String text) throws Exception {
            BmobIMMessage msg = new BmobIMMessage();
            msg.setToId(toId);
            msg.setMsgType(BmobIMMessageType.TEXT.getType());
            msg.setConversationType(BmobIMConversationType.PRIVATE.getValue());
            msg.setContent(text);
            write(new RequestSend(nextId++, msg, null).getRequestPacket());
            // A send is answered by a frame of type 12 carrying the code.
            return replyCode(12);
        }

        /** The next message the server pushes to this user. */
        public JSONObject receive() throws Exception {
            byte[][] frame;
            do {
                frame = readFrame();
            } while (frame[0][0] != 13);
            return new JSONObject(new String(frame[1], "UTF-8"));
        }

        private int replyCode(int type) throws Exception {
            byte[][] frame = readFrame();
            assertEquals(type, frame[0][0]);
            // The first two body bytes as an unsigned big-endian number: bytes 1 and 2 give 258.
            return ((frame[1][0] & 0xff) << 8) | (frame[1][1] & 0xff);
        }

        private byte[][] readFrame() throws Exception {
            // The length counts the short, the two ints and the body: 2 + 4 + 4 header bytes, so a
            // length of 14 leaves a 4-byte body.
            int len = in.readInt();
            in.readShort();
            int type = in.readInt();
            in.readInt();
            byte[] body = new byte[len - 10];
            in.readFully(body);
            // The type is cut to its low byte; callers compare only that byte.
            return new byte[][]{{(byte) type}, body};
        }

        private void write(ByteBufferList packet) throws Exception {
            socket.getOutputStream().write(packet.getAllByteArray());
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    public static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones;
        // setAccessible opens private ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
