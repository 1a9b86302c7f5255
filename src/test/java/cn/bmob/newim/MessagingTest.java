package cn.bmob.newim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.v3.exception.BmobException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
        waitUntil(() -> sent.error != null || sent.finished);
        return sent;
    }

    static List<BmobIMMessage> stored(BmobIMConversation c) {
        final List<BmobIMMessage> list = new ArrayList<>();
        c.queryMessages(null, 100, new MessagesQueryListener() {
            @Override
            public void done(List<BmobIMMessage> messages, BmobException e) {
                list.addAll(messages);
            }
        });
        return list;
    }

    static File file(String name, int size) throws Exception {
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
            long before = client.getConversation("text-bob").getUpdateTime();
            Sent sent = send(c, text("hello bob"));
            assertTrue(sent.started);
            assertNull(sent.error);
            assertEquals("hello bob", bob.receive().getString("content"));
            BmobIMMessage mine = stored(c).get(0);
            assertEquals(BmobIMSendStatus.SENT.getStatus(), mine.getSendStatus());
            assertTrue(client.loadAllConversation().get(0).getUpdateTime() >= before);
            assertEquals(mine.getCreateTime(), client.loadAllConversation().get(0).getUpdateTime());

            AtomicReference<BmobIMMessage> result = new AtomicReference<>();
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
        while (big.length() < 100 * 1024) {
            big.append("0123456789");
        }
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
            assertEquals(100, (int) sent.progress.get(sent.progress.size() - 1));
            JSONObject got = bob.receive();
            String url = got.getString("content");
            assertTrue(url.startsWith("http://" + server().httpAddress() + "/file/"));
            assertTrue(new JSONObject(got.getString("extra")).getJSONObject("metaData").has("size"));
            assertEquals(image.getAbsolutePath() + "&" + url, stored(c).get(0).getContent());
            assertEquals(20000, new URL(url).openStream().readAllBytes().length);

            assertNull(send(c, new BmobIMAudioMessage(file(".amr", 10))).error);
            assertEquals("voice", bob.receive().getString("type"));
            assertNull(send(c, new BmobIMVideoMessage(file(".mp4", 10))).error);
            assertEquals("video", bob.receive().getString("type"));

            BmobIMImageMessage remote = new BmobIMImageMessage();
            remote.setRemoteUrl(url);
            Sent plain = send(c, remote);
            assertNull(plain.error);
            assertTrue(plain.progress.isEmpty());
            assertEquals(url, bob.receive().getString("content"));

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
            card.setExtraMap(Collections.singletonMap("name", (Object) "carol"));
            assertNull(send(c, card).error);
            JSONObject extra = new JSONObject(bob.receive().getString("extra"));
            assertEquals("carol", extra.getString("name"));
            assertFalse(extra.getBoolean("isTransient"));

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
            waitUntil(() -> sent.message != null);
            assertNull(sent.error);
            assertEquals("gone", bob.receive().getString("content"));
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
            shadowOf(cm).setActiveNetworkInfo(null);
            BmobIMMessage msg = text("retry");
            assertEquals(21005, send(c, msg).error.getErrorCode());
            assertEquals(BmobIMSendStatus.SEND_FAILED.getStatus(), stored(c).get(0).getSendStatus());
            shadowOf(cm).setActiveNetworkInfo(network);

            Sent again = new Sent();
            c.resendMessage(msg, again);
            waitUntil(() -> again.finished);
            assertNull(again.error);
            assertEquals("retry", bob.receive().getString("content"));
            assertEquals(BmobIMSendStatus.SENT.getStatus(), stored(c).get(0).getSendStatus());

            // the upload's server is away for the first try
            File image = file(".png", 100);
            BmobIMImageMessage picture = new BmobIMImageMessage(image);
            System.setProperty("bmob.im.host", "127.0.0.1:1");
            Sent failed = send(c, picture);
            System.setProperty("bmob.im.host", host);
            assertNotNull(failed.error);
            assertEquals(BmobIMSendStatus.UPLOAD_FAILED.getStatus(), picture.getSendStatus());
            Sent uploaded = new Sent();
            c.resendMessage(picture, uploaded);
            waitUntil(() -> uploaded.finished);
            assertNull(uploaded.error);
            assertTrue(bob.receive().getString("content").startsWith("http://"));
            assertEquals(BmobIMSendStatus.SENT.getStatus(), stored(c).get(1).getSendStatus());
        }
    }

    @Test
    public void onlineMessageIsStoredUnreadAndHandedToTheHandler() throws Exception {
        BmobIMClient client = connected("online-alice");
        final List<MessageEvent> events = new ArrayList<>();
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
        assertEquals(BmobIMReceiveStatus.UNREAD.getStatus(), row.getReceiveStatus());
        assertEquals(client.getUserInfo("online-bob").getId(), row.getUKeyId());
    }

    @Test
    public void offlineMessagesArriveOnceOnTheNextConnect() throws Exception {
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
        assertEquals(3, event.getTotalNumber());
        assertEquals(2, event.getEventMap().get("away-bob").size());
        assertEquals("three", event.getEventMap().get("away-carol").get(0).getMessage().getContent());

        BmobIMClient.getInstance().disConnect();
        waitUntil(() -> BmobIMClient.getInstance().getCurrentUid().isEmpty());
        assertNull(connect("away-alice"));
        assertEquals(1, events.size());
        assertEquals(3, BmobIMClient.getInstance().getAllUnReadCount());
    }
}
