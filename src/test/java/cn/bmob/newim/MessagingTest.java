/*
 * Robolectric tests of sending and receiving messages through a connected client and a Peer on the
 * ChatServer. Sends go through Sent, and the send helper advances the main looper until the
 * listener reports an error or finishes; Peer.receive then checks what the server relayed. Further
 * tests cover text limits, file uploads, extras, transient conversations, resending, online and
 * offline delivery, and the socket handler's frame decoding, which some tests drive directly
 * through reflection. One test pauses the client's work handler to order a send against a connect
 * as another user.
 */
package cn.bmob.newim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import cn.bmob.newim.bean.BmobIMAudioMessage;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMExtraMessage;
import cn.bmob.newim.bean.BmobIMImageMessage;
import cn.bmob.newim.bean.BmobIMLocationMessage;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMMessageType;
import cn.bmob.newim.bean.BmobIMReceiveStatus;
import cn.bmob.newim.bean.BmobIMSendStatus;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.bean.BmobIMVideoMessage;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.handle.ReceiveDataHandler;
import cn.bmob.newim.core.packet.SendPacketData;
import cn.bmob.newim.core.packet.request.RequestObject;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.newim.util.FileHelper;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.ByteBufferList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static cn.bmob.newim.IMTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /** What one send reported to its listener. */
    static class Sent extends MessageSendListener {
        boolean started, finished;
        final List<Integer> progress = new ArrayList<>();
        BmobIMMessage message;
        BmobException error;

        @Override
        public void onStart(BmobIMMessage msg) {
            started = true;
        }

        @Override
        public void onProgress(int value) {
            progress.add(value);
        }

        @Override
        public void done(BmobIMMessage msg, BmobException e) {
            message = msg;
            error = e;
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    static BmobIMConversation chatWith(BmobIMClient client, String peer, boolean isTransient) {
        BmobIMConversation c = client.startPrivateConversation(new BmobIMUserInfo(peer, peer, ""), isTransient, null);
        // obtain gives a conversation object bound to the client, for sending and querying.
        return BmobIMConversation.obtain(client, c);
    }

    static BmobIMMessage text(String content) {
        BmobIMMessage msg = new BmobIMMessage();
        msg.setMsgType(BmobIMMessageType.TEXT.getType());
        msg.setContent(content);
        return msg;
    }

    static Sent send(BmobIMConversation c, BmobIMMessage msg) {
        Sent sent = new Sent();
        c.sendMessage(msg, sent);
        // Ends on either an error or onFinish, whichever the send reports.
        waitUntil(() -> sent.error != null || sent.finished);
        return sent;
    }

    static List<BmobIMMessage> stored(BmobIMConversation c) {
        final List<BmobIMMessage> list = new ArrayList<>();
        // Up to 100 messages, read from the list right after the call, so this relies on the
        // listener running synchronously.
        c.queryMessages(null, 100, new MessagesQueryListener() {
            @Override
            public void done(List<BmobIMMessage> messages, BmobException e) {
                list.addAll(messages);
            }
        });
        return list;
    }

    static File file(String name, int size) throws Exception {
        // The name is the suffix, so the extension decides the kind of file; the content is size
        // zero bytes.
        File f = File.createTempFile("msg", name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    @Test
    public void textIsSentStoredAndRelayed() throws Exception {
        BmobIMClient client = connected("text-alice");
        try (Peer bob = new Peer("text-bob")) {
            BmobIMConversation c = chatWith(client, "text-bob", false);
            // Taken before sending, so the check below can see the conversation time move forward.
            long before = client.getConversation("text-bob").getUpdateTime();
            Sent sent = send(c, text("hello bob"));
            assertTrue(sent.started);
            assertNull(sent.error);
            assertEquals("hello bob", bob.receive().getString("content"));
            BmobIMMessage mine = stored(c).get(0);
            assertEquals(BmobIMSendStatus.SENT.getStatus(), mine.getSendStatus());
            assertTrue(client.loadAllConversation().get(0).getUpdateTime() >= before);
            // The conversation's update time is set to the sent message's creation time.
            assertEquals(mine.getCreateTime(), client.loadAllConversation().get(0).getUpdateTime());

            AtomicReference<BmobIMMessage> result = new AtomicReference<>();
            // The blocking sendMessage runs on its own thread so this thread can keep running the
            // main looper through waitUntil until it returns.
            Thread t = new Thread(() -> result.set(c.sendMessage(text("again"))));
            t.start();
            waitUntil(() -> !t.isAlive());
            assertEquals("again", result.get().getContent());
            assertEquals("again", bob.receive().getString("content"));
        }
    }

    @Test
    public void textContentRules() throws Exception {
        BmobIMConversation c = chatWith(connected("rules-alice"), "rules-bob", false);
        assertEquals(21004, send(c, text("   ")).error.getErrorCode());
        StringBuilder big = new StringBuilder();
        // 10 characters per append, so the loop stops at exactly 102400.
        while (big.length() < 100 * 1024) {
            big.append("0123456789");
        }
        // 102400 characters is rejected with 21008, while 102399 below is sent.
        assertEquals(21008, send(c, text(big.substring(0, 100 * 1024))).error.getErrorCode());
        assertNull(send(c, text(big.substring(0, 100 * 1024 - 1))).error);
    }

    @Test
    public void filesAreUploadedThenSentWithTheirAddress() throws Exception {
        BmobIMConversation c = chatWith(connected("file-alice"), "file-bob", false);
        try (Peer bob = new Peer("file-bob")) {
            File image = file(".png", 20000);
            Sent sent = send(c, new BmobIMImageMessage(image));
            assertNull(sent.error);
            // Upload progress reported 100 last.
            assertEquals(100, (int) sent.progress.get(sent.progress.size() - 1));
            JSONObject got = bob.receive();
            String url = got.getString("content");
            assertTrue(url.startsWith("http://" + server().httpAddress() + "/file/"));
            assertTrue(new JSONObject(got.getString("extra")).getJSONObject("metaData").has("size"));
            // The stored content joins the local path and the remote URL with "&", and buildFromDB
            // below gets the URL back.
            assertEquals(image.getAbsolutePath() + "&" + url, stored(c).get(0).getContent());
            assertEquals(url, BmobIMImageMessage.buildFromDB(false, stored(c).get(0)).getRemoteUrl());
            // Downloading the URL returns all 20000 bytes uploaded.
            assertEquals(20000, new URL(url).openStream().readAllBytes().length);

            // An extension without a known type comes back as the type itself.
            assertEquals("qqq", FileHelper.getMimeType("/sdcard/voice.qqq"));
            assertNull(send(c, new BmobIMAudioMessage(file(".amr", 10))).error);
            assertEquals("voice", bob.receive().getString("type"));
            assertNull(send(c, new BmobIMVideoMessage(file(".mp4", 10))).error);
            assertEquals("video", bob.receive().getString("type"));

            // An image with only a remote URL is sent without uploading, so no progress is
            // reported.
            BmobIMImageMessage remote = new BmobIMImageMessage();
            remote.setRemoteUrl(url);
            Sent plain = send(c, remote);
            assertNull(plain.error);
            assertTrue(plain.progress.isEmpty());
            assertEquals(url, bob.receive().getString("content"));

            // A path to a missing file fails with 21010, a message with neither file nor URL with
            // 21009.
            assertEquals(21010, send(c, new BmobIMImageMessage("/no/such/file.png")).error.getErrorCode());
            assertEquals(21009, send(c, new BmobIMImageMessage()).error.getErrorCode());
        }
    }

    /** A custom message type. */
    static class CardMessage extends BmobIMExtraMessage {
        @Override
        public String getMsgType() {
            return "card";
        }
    }

    @Test
    public void locationAndCustomMessagesCarryTheirExtra() throws Exception {
        BmobIMConversation c = chatWith(connected("extra-alice"), "extra-bob", false);
        try (Peer bob = new Peer("extra-bob")) {
            assertNull(send(c, new BmobIMLocationMessage("West Lake", 30.25, 120.15)).error);
            JSONObject location = bob.receive();
            assertEquals("West Lake", location.getString("content"));
            assertEquals(30.25, new JSONObject(location.getString("extra")).getJSONObject("metaData").getDouble("latitude"), 0);

            CardMessage card = new CardMessage();
            card.setContent("card");
            // Extra map entries appear at the top level of the relayed extra, next to isTransient.
            card.setExtraMap(Collections.singletonMap("name", (Object) "carol"));
            assertNull(send(c, card).error);
            JSONObject extra = new JSONObject(bob.receive().getString("extra"));
            assertEquals("carol", extra.getString("name"));
            assertFalse(extra.getBoolean("isTransient"));

            // A plain message claiming the custom type is rejected by sendMessage itself, before
            // any listener call.
            BmobIMMessage notExtra = text("x");
            notExtra.setMsgType("card");
            try {
                c.sendMessage(notExtra, new Sent());
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void transientConversationStoresNothing() throws Exception {
        BmobIMClient client = connected("flash-alice");
        try (Peer bob = new Peer("flash-bob")) {
            BmobIMConversation c = chatWith(client, "flash-bob", true);
            Sent sent = new Sent();
            c.sendMessage(text("gone"), sent);
            // Waits for done rather than onFinish.
            waitUntil(() -> sent.message != null);
            assertNull(sent.error);
            assertEquals("gone", bob.receive().getString("content"));
            // Nothing is stored: no conversation and no messages.
            assertTrue(client.loadAllConversation().isEmpty());
            assertTrue(stored(c).isEmpty());
        }
    }

    @Test
    public void failedMessagesAreResent() throws Exception {
        BmobIMConversation c = chatWith(connected("resend-alice"), "resend-bob", false);
        try (Peer bob = new Peer("resend-bob")) {
            String host = System.getProperty("bmob.im.host");

            ConnectivityManager cm = (ConnectivityManager) BmobIM.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            // Without an active network the send fails with 21005 and the stored row is marked
            // failed.
            shadowOf(cm).setActiveNetworkInfo(null);
            BmobIMMessage msg = text("retry");
            assertEquals(21005, send(c, msg).error.getErrorCode());
            assertEquals(BmobIMSendStatus.SEND_FAILED.getStatus(), stored(c).get(0).getSendStatus());
            shadowOf(cm).setActiveNetworkInfo(network);

            Sent again = new Sent();
            // Resending the same message object updates its row instead of adding one.
            c.resendMessage(msg, again);
            waitUntil(() -> again.finished);
            assertNull(again.error);
            assertEquals("retry", bob.receive().getString("content"));
            assertEquals(BmobIMSendStatus.SENT.getStatus(), stored(c).get(0).getSendStatus());

            // the upload's server is away for the first try
            File image = file(".png", 100);
            BmobIMImageMessage picture = new BmobIMImageMessage(image);
            // The upload host is unreachable only for this send and is restored before any
            // assertion can fail.
            System.setProperty("bmob.im.host", "127.0.0.1:1");
            Sent failed = send(c, picture);
            System.setProperty("bmob.im.host", host);
            assertNotNull(failed.error);
            // A failed upload marks the message UPLOAD_FAILED, not SEND_FAILED.
            assertEquals(BmobIMSendStatus.UPLOAD_FAILED.getStatus(), picture.getSendStatus());
            Sent uploaded = new Sent();
            c.resendMessage(picture, uploaded);
            waitUntil(() -> uploaded.finished);
            assertNull(uploaded.error);
            assertTrue(bob.receive().getString("content").startsWith("http://"));
            // The picture is the second row after "retry", now sent, so resending added no row.
            assertEquals(BmobIMSendStatus.SENT.getStatus(), stored(c).get(1).getSendStatus());
        }
    }

    @Test
    public void onlineMessageIsStoredUnreadAndHandedToTheHandler() throws Exception {
        BmobIMClient client = connected("online-alice");
        final List<MessageEvent> events = new ArrayList<>();
        // Replaces the default handler from newProcess; any offline event fails the test.
        BmobIM.registerDefaultMessageHandler(new BmobIM.MessageHandler() {
            @Override
            public void onMessageReceive(MessageEvent event) {
                events.add(event);
            }

            @Override
            public void onOfflineReceive(OfflineMessageEvent event) {
                fail();
            }
        });
        try (Peer bob = new Peer("online-bob")) {
            assertEquals(20000, bob.send("online-alice", "hi alice"));
            // The peer is closed only after the event arrived.
            waitUntil(() -> events.size() == 1);
        }
        MessageEvent event = events.get(0);
        assertEquals("hi alice", event.getMessage().getContent());
        assertEquals("online-bob", event.getConversation().getConversationId());
        assertEquals("online-bob", event.getFromUserInfo().getUserId());
        assertNotNull(client.getUserInfo("online-bob"));
        BmobIMConversation stored = client.loadAllConversation().get(0);
        assertEquals("online-bob", stored.getConversationId());
        BmobIMMessage row = stored.getMessages().get(0);
        assertEquals("hi alice", row.getContent());
        // An online message is stored unread and linked to the sender's stored user info.
        assertEquals(BmobIMReceiveStatus.UNREAD.getStatus(), row.getReceiveStatus());
        assertEquals(client.getUserInfo("online-bob").getId(), row.getUKeyId());
    }

    @Test
    public void offlineMessagesArriveOnceOnTheNextConnect() throws Exception {
        // Initialised but not connected, so away-alice is offline while bob and carol send.
        init(newProcess());
        try (Peer bob = new Peer("away-bob"); Peer carol = new Peer("away-carol")) {
            bob.send("away-alice", "one");
            bob.send("away-alice", "two");
            carol.send("away-alice", "three");
        }
        final List<OfflineMessageEvent> events = new ArrayList<>();
        BmobIM.registerDefaultMessageHandler(new BmobIM.MessageHandler() {
            @Override
            public void onMessageReceive(MessageEvent event) {
                fail();
            }

            @Override
            public void onOfflineReceive(OfflineMessageEvent event) {
                events.add(event);
            }
        });
        assertNull(connect("away-alice"));
        waitUntil(() -> events.size() == 1);
        OfflineMessageEvent event = events.get(0);
        // One offline event holds all three messages, grouped by sender.
        assertEquals(3, event.getTotalNumber());
        assertEquals(2, event.getEventMap().get("away-bob").size());
        assertEquals("three", event.getEventMap().get("away-carol").get(0).getMessage().getContent());

        BmobIMClient.getInstance().disConnect();
        waitUntil(() -> BmobIMClient.getInstance().getCurrentUid().isEmpty());
        assertNull(connect("away-alice"));
        // Messages already delivered are not delivered again on the second connect, and stay
        // unread.
        assertEquals(1, events.size());
        assertEquals(3, BmobIMClient.getInstance().getAllUnReadCount());
    }

    /** The handler that reads the connected client's socket, as connectAuth installed it. */
    static ReceiveDataHandler socketHandler(BmobIMClient client) throws Exception {
        // Reads the private socket and takes the data callback set on it.
        return (ReceiveDataHandler) ((AsyncNetworkSocket) field(BmobIMClient.class, "mSocket").get(client)).getDataCallback();
    }

    /** A frame as the server sends it. */
    static byte[] frame(int id, CommandType type, byte[] body) {
        return new SendPacketData((short) id, type, body).buildBTPPacket().getAllByteArray();
    }

    /**
     * Feeds bytes [from, to) as one chunk; the emitter argument is null.
     */
    static void feed(ReceiveDataHandler handler, byte[] all, int from, int to) {
        handler.onDataAvailable(null, new ByteBufferList(Arrays.copyOfRange(all, from, to)));
    }

    @Test
    public void framesSplitInsideTheirLengthPrefixAreStillDecoded() throws Exception {
        BmobIMClient client = connected("split-alice");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 1; i <= 3; i++) {
            // m1 to m3 with one-digit times give frames of equal length, so all.length / 3 is one
            // frame's length.
            String json = "{\"fromId\":\"split-bob\",\"toId\":\"split-alice\",\"type\":\"txt\",\"content\":\"m" + i + "\",\"createTime\":" + i + "}";
            stream.write(frame(0, CommandType.RECEIVE_MESSAGE, json.getBytes("UTF-8")));
        }
        byte[] all = stream.toByteArray();
        int one = all.length / 3;
        ReceiveDataHandler handler = socketHandler(client);
        // two bytes of the second prefix, then one of the third, end a chunk
        feed(handler, all, 0, one + 2);
        feed(handler, all, one + 2, 2 * one + 1);
        feed(handler, all, 2 * one + 1, all.length);
        // All three frames were decoded despite the split prefixes.
        assertEquals(3, client.getUnReadCount("split-bob"));
    }

    @Test
    public void aReplyWithAnUnknownCodeFailsTheSend() throws Exception {
        BmobIMClient client = connected("code-alice");
        final BmobException[] error = {null};
        // Creates the send request without sending it, giving a command id for the forged reply.
        RequestObject request = client.requestManager.createSendMessageRequest(text("x"), new MessageListener() {
            @Override
            public void done(BmobException e) {
                error[0] = e;
            }
        });
        // 20999 is no ResponseCode
        socketHandler(client).onDataAvailable(null, new ByteBufferList(frame(request.getCommandId(), CommandType.MESSAGE_REPLY, new byte[]{0x52, 0x07})));
        waitUntil(() -> error[0] != null);
        // The unknown reply code reaches the listener as the error code.
        assertEquals(20999, error[0].getErrorCode());
    }

    @Test
    public void aSendQueuedWhileAnotherUserConnectsFailsAsNotConnected() throws Exception {
        BmobIMClient client = connected("queued-alice");
        Handler work = (Handler) field(BmobIMClient.class, "mWorkHandler").get(client);
        CountDownLatch hold = new CountDownLatch(1), ran = new CountDownLatch(1);
        // Blocks the work thread so the send below is queued behind this task.
        work.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        final BmobException[] error = {null};
        client.sendMessage(text("late"), new MessageListener() {
            @Override
            public void done(BmobException e) {
                error[0] = e;
            }
        });
        // Counts down only once the queued send has run.
        work.post(ran::countDown);
        final boolean[] carol = {false};
        // Starts carol's connect while alice's send is still waiting in the queue.
        BmobIM.connect("queued-carol", new ConnectListener() {
            @Override
            public void done(String uid, BmobException e) {
                carol[0] = true;
            }
        });
        hold.countDown();
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        waitUntil(() -> error[0] != null && carol[0]);
        // The send that ran after the switch failed with 21003.
        assertEquals(21003, error[0].getErrorCode());
    }
}
