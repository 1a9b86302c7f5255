/*
 * Builds one combined status-bar notification for incoming chat messages. Each MessageEvent given
 * to showNotification is kept in msgEvents, and its converted text is added to a per-sender
 * container in msgList. Title and body are then computed from msgList and posted under
 * notification id 0, so each new message replaces the previous notification. cancelNotification
 * empties both lists, removes the notification and drops the shared instance, so the next
 * getInstance builds a fresh one. All wording comes from string resources named
 * bmob_im_notification_*, which must exist in the app.
 */
package cn.bmob.newim.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMMessageType;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.util.Foreground;
import cn.bmob.newim.util.IMLogger;

import java.util.ArrayList;
import java.util.List;

public class BmobNotificationManager extends ContextWrapper {

    /**
     * One container per sender id, each holding that sender's message texts; its size decides
     * between single-sender and multi-sender wording.
     */
    private ArrayList<BmobNotificationContainer> msgList;//消息事件容器
    /**
     * Raw events in arrival order, exposed by getNotificationCacheList.
     */
    private ArrayList<MessageEvent> msgEvents;

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully built
     * instance to other threads.
     */
    private static volatile BmobNotificationManager INSTANCE = null;

    public BmobNotificationManager(Context base) {
        super(base);
        msgList = new ArrayList<>();
        msgEvents = new ArrayList<>();
    }


    /**
     * 获取实例
     * @param context
     */
    public static BmobNotificationManager getInstance(Context context) {
        // The unlocked check skips the lock once an instance exists; the second check inside the
        // lock stops two threads that both saw null from each creating one. Only the application
        // context is kept, so no activity is held.
        if (INSTANCE == null) {
            synchronized (BmobNotificationManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BmobNotificationManager(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 是否显示应用内通知
     *
     * @return
     */
    public boolean isShowNotification() {
        // Notifications are meant for when the app is not in the foreground.
        return !Foreground.get().isForeground();
    }

    /**
     * 获取消息缓存列表
     *
     * @return
     */
    public List<MessageEvent> getNotificationCacheList() {
        // Returns the live list, not a copy; cancelNotification clears it.
        return msgEvents;
    }

    /**
     * 保存消息事件
     */
    private void save2Cache(MessageEvent messageEvent) {
        msgEvents.add(messageEvent);
        BmobIMMessage msg = messageEvent.getMessage();
        BmobIMUserInfo userInfo = messageEvent.getFromUserInfo();
        // Looks for a container with the sender's id; if one is found the text is appended and the
        // loop stops, otherwise a new container named after fromUserInfo is added. For example,
        // two messages from A then one from B give containers A(2) and B(1).
        boolean isCache = false;
        IMLogger.i("cache size：" + msgList.size());
        if (msgList.size() > 0) {
            for (BmobNotificationContainer bnc : msgList) {
                String uid = msg.getFromId();
                if (bnc == null) {
                    msgList.remove(bnc);
                }
                if (bnc.getUserId().equals(uid)) {
                    isCache = true;
                    IMLogger.i("cache contain this user("+ uid+ ")，so add this user's list...");
                    bnc.addMessage(convertContentByMsgType(msg));// 内容有可能是图片text等
                    break;
                }
            }
        }
        if (!isCache) {
            BmobNotificationContainer notificationContainer = new BmobNotificationContainer(msg.getFromId(), userInfo.getName());
            notificationContainer.addMessage(convertContentByMsgType(msg));
            msgList.add(notificationContainer);
        }
    }

    /**
     * 根据不同消息类型以转换content成不同的内容
     * @param msg
     * @return
     */
    private String convertContentByMsgType(BmobIMMessage msg){
        String content = msg.getContent();
        // Only other message types keep their content; image, voice, location and video become
        // fixed placeholder labels.
        if(msg.getMsgType().equals(BmobIMMessageType.IMAGE.getType())){
            content = "[图片]";
        }else if (msg.getMsgType().equals(BmobIMMessageType.VOICE.getType())){
            content = "[语音]";
        }else if (msg.getMsgType().equals(BmobIMMessageType.LOCATION.getType())){
            content = "[位置]";
        }else if (msg.getMsgType().equals(BmobIMMessageType.VIDEO.getType())){
            content = "[视频]";
        }
        return content;
    }

    private Bitmap getAppIcon() {
        Drawable drawable = getApplicationInfo().loadIcon(getPackageManager());
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Any other icon, an adaptive one for example, is drawn into a bitmap of its own size.
        Bitmap bt = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bt);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bt;
    }

    private String getTicker() {
        return getResources().getString(getResourcesId("bmob_im_notification_ticker"));
    }

    private String getNotificationTitle() {
        String title;
        // With one sender the title is that sender's name; with several it is the app label.
        if (msgList.size() == 1) {
            title = msgList.get(0).getUserName();
        } else {
            title = (String) getPackageManager().getApplicationLabel(getApplicationInfo());
        }
        return title;
    }

    /**
     * getIdentifier returns 0 when no string of that name is in the app package, so a missing
     * resource fails at once with this message.
     */
    private int getResourcesId(String name){
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (id == 0) {
            throw new RuntimeException("Error getting resource. Make sure you have copied all resources (values/bmob_im_notification_strings.xml)" +
                    " from SDK to your project. ");
        }
        return id;
    }

    private String getNotificationContent() {
        String have = getResources().getString(getResourcesId("bmob_im_notification_have"));
        String send = getResources().getString(getResourcesId("bmob_im_notification_send"));
        String msg = getResources().getString(getResourcesId("bmob_im_notification_msg"));
        String contact = getResources().getString(getResourcesId("bmob_im_notification_contact"));
        String content;
        // For example, one sender with one message shows that text; one sender with 3 messages
        // gives name + send + 3 + msg; senders with 2 and 3 messages give have + 2 + contact +
        // send + 5 + msg.
        if (msgList.size() == 1) {
            BmobNotificationContainer container = msgList.get(0);
            int totalMessages = container.getMessages().size();
            if (totalMessages == 1) {
                content = container.getMessages().get(0);
            } else {
                content = container.getUserName() + send + totalMessages + msg;
            }
        } else {
            int totalMessages = 0;
            for (BmobNotificationContainer mc : msgList) {
                totalMessages += mc.getMessages().size();
            }
            content = have + msgList.size() +contact+send+ totalMessages + msg;
        }
        return content;
    }

    /**
     * 显示一个通知
     * @param messageEvent 消息事件
     * @param intent 点击通知时启动的Intent
     */
    public void showNotification(MessageEvent messageEvent, Intent intent) {
        // Caching must come first, because the title and content below are computed from msgList,
        // which then includes this message.
        save2Cache(messageEvent);
        showNotification(getAppIcon(), getNotificationTitle(), getNotificationContent(), getTicker(), intent);
    }

    public void showNotification(Bitmap largeIcon, String title, String content, String tickerContent, Intent notifyIntent) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with this intent's, so a tap uses what the newest message supplied.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setTicker(tickerContent)
                .setLargeIcon(largeIcon)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 replaces any earlier notification from this class instead of adding
        // another.
        mNotifyMgr.notify(0, builder.build());
    }

    public void cancelNotification() {
        msgList.clear();
        msgEvents.clear();
        // Clearing INSTANCE makes the next getInstance create a new manager; a caller still
        // holding this one keeps working with the emptied lists.
        INSTANCE  = null;
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(0);
    }

}
