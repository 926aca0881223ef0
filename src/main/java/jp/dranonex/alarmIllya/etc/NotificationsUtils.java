package jp.dranonex.alarmIllya.etc;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * 通知設定の確認。
 */
public class NotificationsUtils {

    /** True when the app's notifications are enabled in the system settings. */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
