/*
 * Stand-in for androidx NotificationCompat (obfuscated t.e_2): d_2 is its builder, building a
 * real android.app.Notification.
 */
package t;

import android.app.Notification;
import android.content.Context;

/**
 * Wraps Notification.Builder, whose channel constructor needs API 26, unlike NotificationCompat,
 * which also supports older Android.
 */
public final class e_2 {
    public static final class d_2 {
        private final Notification.Builder builder;

        public d_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public d_2 n(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public d_2 i(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public d_2 h(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public d_2 l(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        @SuppressWarnings("deprecation")
        public d_2 m(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Notification b() {
            return builder.build();
        }
    }
}
