/*
 * Wraps Notification.Builder so callers build notifications the same way on every Android version.
 * On API 26 and above, the constructor first registers a notification channel named after the app
 * and binds the builder to it, since those systems require every notification to belong to a
 * channel. Below that, the plain constructor is used. Each setter forwards to the wrapped builder
 * and returns this for chaining.
 */
package cn.bmob.newim.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * 兼容各系统版本的通知构建：Android 8.0起通知须属于一个渠道
 */
public class NotificationCompat {

    /**
     * Fixed, so every notification from this library shares one channel, which users see and
     * control as a single entry in system settings.
     */
    private static final String CHANNEL_ID = "bmob_im_message";

    public static class Builder {

        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel whose id already exists does not make a second one, so
                // building many notifications is fine. The app label becomes the channel's visible
                // name.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getPackageManager().getApplicationLabel(context.getApplicationInfo()), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                // The one-argument constructor is deprecated from API 26, hence the warning
                // suppression.
                builder = new Notification.Builder(context);
            }
        }

        public Builder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setDefaults(int defaults) {
            // From API 26 on, this is ignored for notifications on a channel; sound and vibration
            // come from the channel's settings instead.
            builder.setDefaults(defaults);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
