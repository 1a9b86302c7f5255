package cn.bmob.newim;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMConversationType;
import cn.bmob.newim.bean.BmobIMLocationMessage;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMMessageType;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.notification.BmobNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static cn.bmob.newim.IMTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    static MessageEvent event(String uid, String name, BmobIMMessage msg) {
        msg.setFromId(uid);
        BmobIMConversation c = new BmobIMConversation(BmobIMConversationType.PRIVATE.getValue(), uid, name, "", false);
        return new MessageEvent(msg, c, new BmobIMUserInfo(uid, name, ""));
    }

    static BmobIMMessage text(String content) {
        BmobIMMessage msg = new BmobIMMessage();
        msg.setMsgType(BmobIMMessageType.TEXT.getType());
        msg.setContent(content);
        return msg;
    }

    @Test
    public void showsTheSendersAndCountsThenCancels() throws Exception {
        Application app = newProcess();
        init(app);
        BmobNotificationManager manager = BmobNotificationManager.getInstance(app);
        ShadowNotificationManager shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent open = new Intent(app, Activity.class);

        manager.showNotification(event("bob", "Bob", text("hi")), open);
        Notification n = shown.getNotification(0);
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("收到新消息", n.tickerText.toString());

        manager.showNotification(event("bob", "Bob", new BmobIMLocationMessage("Home", 1, 2)), open);
        assertEquals("Bob发来了2条消息", shown.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        manager.showNotification(event("carol", "Carol", text("yo")), open);
        n = shown.getNotification(0);
        assertEquals("IM Example", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("有2个联系人发来了3条消息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, manager.getNotificationCacheList().size());
        assertEquals(1, shown.size());

        manager.cancelNotification();
        assertEquals(0, shown.size());
        assertTrue(manager.getNotificationCacheList().isEmpty());
        BmobNotificationManager fresh = BmobNotificationManager.getInstance(app);
        fresh.showNotification(event("carol", "Carol", new BmobIMLocationMessage("Park", 1, 2)), open);
        assertEquals("[位置]", shown.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void anAdaptiveAppIconIsDrawnAsTheLargeIcon() throws Exception {
        Application app = newProcess();
        init(app);
        app.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
        BmobNotificationManager.getInstance(app).showNotification(event("dave", "Dave", text("hey")), new Intent(app, Activity.class));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Dave", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.getLargeIcon());
    }

    @Test
    public void notificationsOnlyWhileNoActivityIsInTheForeground() throws Exception {
        Application app = newProcess();
        init(app);
        BmobNotificationManager manager = BmobNotificationManager.getInstance(app);
        assertTrue(manager.isShowNotification());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(manager.isShowNotification());
        activity.pause();
        assertTrue(manager.isShowNotification());
        activity.stop().destroy();
    }
}
