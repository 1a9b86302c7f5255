/*
 * Robolectric tests of the client's local store: starting and listing conversations, paging and
 * deleting history, unread counts, cached user and group info, and switching users. Every test
 * connects a fresh client through IMTestSupport, then fills the store with real messages sent by a
 * Peer, waiting until the unread count shows they arrived. Message queries go through listeners
 * that these tests read right after the call returns, so the asserted results depend on the
 * listener having run synchronously.
 */
package cn.bmob.newim;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMConversationType;
import cn.bmob.newim.bean.BmobIMGroup;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.ConversationListener;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.v3.exception.BmobException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cn.bmob.newim.IMTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /** What a ConversationListener heard. */
    static class Heard extends ConversationListener {
        BmobIMConversation conversation;
        BmobException error;

        @Override
        public void done(BmobIMConversation c, BmobException e) {
            conversation = c;
            error = e;
        }
    }

    /** The peer sends the texts, and the client has stored them when this returns. */
    static BmobIMConversation receive(BmobIMClient client, String peer, String... texts) throws Exception {
        // The count before sending, so the wait below works even when the peer already has unread
        // messages.
        long before = client.getUnReadCount(peer);
        try (Peer p = new Peer(peer)) {
            for (String text : texts) {
                // Each text must be accepted by the server before the next is sent.
                assertEquals(20000, p.send(client.getCurrentUid(), text));
            }
            // The peer stays connected until all texts are stored, then is closed by the try
            // block.
            waitUntil(() -> client.getUnReadCount(peer) == before + texts.length);
        }
        return BmobIMConversation.obtain(client, client.getConversation(peer));
    }

    static List<BmobIMMessage> messages(BmobIMConversation c, BmobIMMessage before, int size) {
        final List<BmobIMMessage> messages = new ArrayList<>();
        // The list is returned as soon as queryMessages returns, so it holds only what the
        // listener added synchronously.
        c.queryMessages(before, size, new MessagesQueryListener() {
            @Override
            public void done(List<BmobIMMessage> list, BmobException e) {
                messages.addAll(list);
            }
        });
        return messages;
    }

    static List<String> page(BmobIMConversation c, BmobIMMessage before, int size) {
        List<String> texts = new ArrayList<>();
        for (BmobIMMessage m : messages(c, before, size)) {
            texts.add(m.getContent());
        }
        return texts;
    }

    static List<String> ids(List<BmobIMConversation> list) {
        List<String> ids = new ArrayList<>();
        for (BmobIMConversation c : list) {
            ids.add(c.getConversationId());
        }
        return ids;
    }

    @Test
    public void startConversations() throws Exception {
        BmobIMClient client = connected("start-alice");
        Heard heard = new Heard();
        BmobIMConversation bob = client.startPrivateConversation(new BmobIMUserInfo("start-bob", "Bob", "b.png"), heard);
        // A stored conversation gets a database id, and getConversation returns the same row with
        // the given title.
        assertNotNull(heard.conversation.getId());
        assertEquals(bob.getId(), client.getConversation("start-bob").getId());
        assertEquals("Bob", client.getConversation("start-bob").getConversationTitle());

        Heard flash = new Heard();
        assertTrue(client.startPrivateConversation(new BmobIMUserInfo("start-flash", "F", ""), true, flash).isTransient());
        // A transient conversation is not stored, so its conversation has no id.
        assertNull(flash.conversation.getId());

        Heard group = new Heard();
        client.startGroupConversation(new BmobIMGroup("start-g", "Group", "", "g-url"), group);
        assertEquals(BmobIMConversationType.GROUP.getValue(), group.conversation.getConversationType());
        assertNotNull(client.createConversation(BmobIMConversationType.PRIVATE, "start-carol", "Carol", "", "", false, null).getId());
        // Starting a group conversation cached the group's info; an unknown group gives null.
        assertEquals("g-url", client.getCacheGroupInfo("start-g").getGroupUrl());
        assertNull(client.getCacheGroupInfo("start-none"));
        // The transient conversation is missing from the list; sorting makes the check independent
        // of update time order.
        assertEquals(Arrays.asList("start-bob", "start-carol", "start-g"), sorted(ids(client.loadAllConversation())));

        Heard noId = new Heard();
        // A user without an id is refused: null is returned and the listener gets 21002.
        assertNull(client.startPrivateConversation(new BmobIMUserInfo("", "Nobody", ""), noId));
        assertEquals(21002, noId.error.getErrorCode());
        Heard noName = new Heard();
        client.startGroupConversation(new BmobIMGroup("start-g2", "", "", ""), noName);
        assertEquals(21002, noName.error.getErrorCode());
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list.
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void keepTheConversationList() throws Exception {
        BmobIMClient client = connected("list-alice");
        receive(client, "list-bob", "hello");
        for (String id : new String[]{"list-carol", "list-dave"}) {
            // A null listener is accepted here.
            client.startPrivateConversation(new BmobIMUserInfo(id, id, ""), null);
        }
        BmobIMConversation carol = client.getConversation("list-carol");
        // An update time one minute ahead makes carol's conversation the newest, so the list puts
        // it first.
        carol.setUpdateTime(System.currentTimeMillis() + 60000);
        carol.setDraft("see you");
        client.updateConversation(carol);
        List<BmobIMConversation> all = client.loadAllConversation();
        assertEquals("list-carol", all.get(0).getConversationId());
        assertEquals("see you", all.get(0).getDraft());
        // bob from the received text, plus carol and dave.
        assertEquals(3, all.size());
        // The list is ordered by update time, newest first.
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).getUpdateTime() >= all.get(i).getUpdateTime());
        }

        client.deleteConversation("list-bob");
        // bob's "hello" was the only unread message, so deleting that conversation brings the
        // total to 0.
        assertEquals(0, client.getAllUnReadCount());
        // Deletes the newest conversation, carol's, which leaves only dave's.
        client.deleteConversation(client.loadAllConversation().get(0));
        assertEquals(Arrays.asList("list-dave"), ids(client.loadAllConversation()));
        client.clearAllConversation();
        assertTrue(client.loadAllConversation().isEmpty());
    }

    @Test
    public void readAndTidyTheHistory() throws Exception {
        BmobIMClient client = connected("history-alice");
        BmobIMConversation c = receive(client, "history-bob", "1", "2", "3", "4", "5");
        // All five, oldest first: all.get(0) is "1", all.get(3) is "4".
        List<BmobIMMessage> all = messages(c, null, 10);
        // Without an anchor the newest page comes back: "4" and "5", in ascending order.
        assertEquals(Arrays.asList("4", "5"), page(c, null, 2));
        // Anchored at "4", the two messages before it: "2" and "3".
        assertEquals(Arrays.asList("2", "3"), page(c, all.get(3), 2));
        // Anchored at "2", only "1" is left, so the page is shorter than asked.
        assertEquals(Arrays.asList("1"), page(c, all.get(1), 2));

        c.deleteMessage(all.get(0));
        // subList(1, 3) holds "2" and "3", leaving "4" and "5".
        c.deleteBatchMessage(all.subList(1, 3));
        assertEquals(Arrays.asList("4", "5"), page(c, null, 10));
        // true clears the messages but keeps the conversation; false below removes the
        // conversation as well.
        c.clearMessage(true, null);
        assertTrue(page(c, null, 10).isEmpty());
        assertNotNull(client.getConversation("history-bob"));
        c.clearMessage(false, null);
        assertTrue(client.loadAllConversation().isEmpty());
    }

    @Test
    public void unreadCountsFollowArrivalAndReading() throws Exception {
        BmobIMClient client = connected("unread-alice");
        BmobIMConversation bob = receive(client, "unread-bob", "a", "b");
        BmobIMConversation carol = receive(client, "unread-carol", "c");
        assertEquals(2, client.getUnReadCount("unread-bob"));
        assertEquals(3, client.getAllUnReadCount());

        // Marks one of bob's two stored messages read, so his count drops from 2 to 1.
        bob.updateReceiveStatus(BmobIMDBManager.getInstance("unread-alice").getConversation("unread-bob").getMessages().get(0));
        assertEquals(1, client.getUnReadCount("unread-bob"));
        // Marks the rest of bob's messages read.
        bob.updateLocalCache();
        assertEquals(0, client.getUnReadCount("unread-bob"));
        // Querying carol's messages marks them read, so the total falls to 0.
        page(carol, null, 10);
        assertEquals(0, client.getAllUnReadCount());
        // A new message counts again: total 1.
        receive(client, "unread-carol", "d");
        assertEquals(1, client.getAllUnReadCount());
    }

    @Test
    public void usersAndGroups() throws Exception {
        BmobIMClient client = connected("users-alice");
        receive(client, "users-bob", "hi");
        BmobIMUserInfo bob = client.getUserInfo("users-bob");
        // A user known only from a received message is stored with an empty name.
        assertEquals("", bob.getName());
        bob.setName("Bob");
        client.updateBatchUserInfo(Arrays.asList(bob));
        assertEquals("Bob", client.getUserInfo("users-bob").getName());

        // An unknown user is stored from the given default and gets a database id.
        BmobIMUserInfo carol = client.getCacheUserInfo("users-carol", new BmobIMUserInfo("users-carol", "Carol", ""));
        assertNotNull(carol.getId());
        assertEquals(carol.getId(), client.getUserInfo("users-carol").getId());
        // Once stored, the cached object itself is returned and the new default is ignored.
        assertSame(carol, client.getCacheUserInfo("users-carol", new BmobIMUserInfo("users-carol", "Other", "")));
    }

    @Test
    public void anotherUserGetsOnlyItsOwnCachesAndAClosedDatabaseOpensAgain() throws Exception {
        BmobIMClient client = connected("switch-alice");
        client.startPrivateConversation(new BmobIMUserInfo("switch-bob", "Bob", ""), null);
        client.startGroupConversation(new BmobIMGroup("switch-g", "Group", "", ""), null);
        // The same client logs in as carol, which switches the caches to carol's.
        assertNull(connect("switch-carol"));
        // alice's cached group is not visible to carol.
        assertNull(client.getCacheGroupInfo("switch-g"));
        BmobIMUserInfo bob = client.getCacheUserInfo("switch-bob", new BmobIMUserInfo("switch-bob", "", ""));
        assertEquals(bob.getId(), client.getUserInfo("switch-bob").getId());

        // Closes carol's database; the lookup below must open it again.
        BmobIMDBManager.getInstance("switch-carol").clear();
        assertEquals("switch-bob", client.getUserInfo("switch-bob").getUserId());
    }
}
