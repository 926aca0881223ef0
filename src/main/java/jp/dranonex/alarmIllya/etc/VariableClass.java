package jp.dranonex.alarmIllya.etc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.dranonex.alarmIllya.R;
import jp.dranonex.alarmIllya.Receiver.AlarmReceiver;
import jp.dranonex.alarmIllya.Receiver.TimerReceiver;
import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.VoiceData;

/**
 * アプリ全体で共有する状態と共通処理。
 * Holds the process-wide state every screen, receiver and service uses (the Realm instance of the
 * main thread, fonts, Firebase Analytics, audio focus) and the shared helpers: alarm and timer
 * scheduling, file reading and small utilities. Everything is static.
 */
public class VariableClass {

    private static final String TAG = "VariableClass";

    /** Assets path of the font returned by getFontRevengeTypeface. */
    private static final String FONT_REVENGE_PATH = "fonts/revenge.ttf";
    /** Assets path of the font returned by getFontBlackTypeface. */
    private static final String FONT_BLACK_PATH = "fonts/black.ttf";

    /** Request code of the timer's pending intent; fixed, so a new timer replaces the old one. */
    private static final int TIMER_REQUEST_CODE = 0;

    /** Pattern of calendarToString, e.g. "3/5(火) 07:00". */
    private static final String NEXT_ALARM_PATTERN = "M/d(E) HH:mm";

    // ===================================
    // 共有データ
    // ===================================

    /** Realm of the main thread. Opened once by allInitilize / dbg; background tasks open their own. */
    public static Realm realm = null;

    /** Firebase Analytics, set by allInitilize / dbg. */
    public static FirebaseAnalytics firebaseAnalytics = null;

    /** Background shared by the sub screens, set by allInitilize. */
    public static Drawable commonWallpaperDrawable = null;

    /** Background image of CommonHeaderView, set by allInitilize. */
    public static Drawable commonHeaderWallpaperDrawable = null;

    /**
     * Set by MainActivity when the first launch of the day comes from an alarm; StampFragment
     * presses one stamp and clears it.
     */
    public static boolean alarmCallFlag = false;

    // フォントのキャッシュ
    private static Typeface fontHeavyTypeface = null;
    private static Typeface fontRevengeTypeface = null;
    private static Typeface fontBlackTypeface = null;

    // オーディオフォーカス
    private static AudioManager audioManager = null;
    private static AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Playback is stopped by VoicePlayer itself; nothing to do on a focus change.
                    Log.d(TAG, "onAudioFocusChange " + focusChange);
                }
            };

    // ===================================
    // 初期化
    // ===================================

    /**
     * アプリ全体の初期化。Opens the Realm of R.string.realmName once (while realm is null) and sets
     * Firebase Analytics. Safe to call again.
     */
    public static void allInitilize(Context context) {
        Context appContext = context.getApplicationContext();
        if (realm == null) {
            Realm.init(appContext);
            realm = Realm.getInstance(getRealmConfiguration(appContext));
        }
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        }
        // サブ画面共通の壁紙とヘッダーの背景
        if (commonWallpaperDrawable == null) {
            commonWallpaperDrawable = ContextCompat.getDrawable(appContext, R.drawable.common_wallpaper);
            commonHeaderWallpaperDrawable = ContextCompat.getDrawable(appContext, R.drawable.common_header_wallpaper);
        }
    }

    /**
     * realm初期化。Called first by every screen, adapter and receiver: brings up the same shared
     * state as allInitilize when the process started somewhere other than the launch screen.
     */
    public static void dbg(Context context) {
        allInitilize(context);
    }

    /** The configuration every Realm of the app uses (R.string.realmName). */
    static RealmConfiguration getRealmConfiguration(Context context) {
        return new RealmConfiguration.Builder().name(context.getString(R.string.realmName)).build();
    }

    // ===================================
    // ファイル読み込み
    // ===================================

    /**
     * Bytes of the illustration file the row names: the thumbnail (thumbnailPath) or the full
     * image (illustPath), from assets when assetFlag is set, else from getFilesDir(). Null when
     * there is no row, no path or no file.
     */
    public static byte[] readBytesFromIllustFile(IllustData illustData, boolean thumbnail, Context context) {
        if (illustData == null) {
            return null;
        }
        String path = thumbnail ? illustData.getThumbnailPath() : illustData.getIllustPath();
        return readBytes(path, illustData.isAssetFlag(), context);
    }

    /**
     * Bytes of the sound file the row names (fileName), from assets when assetFlag is set, else
     * from getFilesDir(). Null when there is no row, no path or no file.
     */
    public static byte[] readBytesFromSoundFile(VoiceData voiceData, Context context) {
        if (voiceData == null) {
            return null;
        }
        return readBytes(voiceData.getFileName(), voiceData.isAssetFlag(), context);
    }

    private static byte[] readBytes(String path, boolean assetFlag, Context context) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        InputStream inputStream = null;
        try {
            if (assetFlag) {
                inputStream = context.getAssets().open(path);
            } else {
                File file = new File(context.getFilesDir(), path);
                if (!file.isFile()) {
                    return null;
                }
                inputStream = new FileInputStream(file);
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            Log.d(TAG, "file not read: " + path + " " + e.toString());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ===================================
    // アラーム
    // ===================================

    /**
     * Schedules the alarm's next ring (see getNearestUnixTime) as a broadcast to AlarmReceiver,
     * replacing any earlier one of the same alarm. An alarm without weekdays also stores that time
     * in onceAlarmTime (in a transaction of realm unless one is open).
     */
    public static void setAlarmData(AlarmSetting alarmSetting, Context context) {
        setAlarmData(alarmSetting, context, realm);
    }

    /**
     * setAlarmData for a caller on another thread, which passes the Realm its alarmSetting came
     * from (the onceAlarmTime write goes through it).
     */
    static void setAlarmData(AlarmSetting alarmSetting, Context context, Realm ownerRealm) {
        long ringTime = getNearestUnixTime(alarmSetting);

        // 単発アラームは鳴る時刻を保存する（AlarmReceiverがこの時刻を過ぎたらOFFにする）
        if (!hasWeekday(alarmSetting)) {
            if (ownerRealm.isInTransaction()) {
                alarmSetting.setOnceAlarmTime(ringTime);
            } else {
                ownerRealm.beginTransaction();
                alarmSetting.setOnceAlarmTime(ringTime);
                ownerRealm.commitTransaction();
            }
        }

        setExactWakeUp(context, ringTime, getAlarmPendingIntent(alarmSetting, context));
    }

    /** Cancels the alarm's scheduled ring. */
    public static void cancelAlarmData(AlarmSetting alarmSetting, Context context) {
        cancelWakeUp(context, getAlarmPendingIntent(alarmSetting, context));
    }

    /**
     * 繰り返しアラームの再設定。After a ring, schedules a weekly alarm that is on for its next
     * enabled day after now (nowWeek: Calendar.DAY_OF_WEEK of today). An alarm that is off is left
     * unscheduled.
     */
    public static void setReWeekAlarmData(AlarmSetting alarmSetting, int nowWeek, Context context) {
        if (!alarmSetting.isAlarmON()) {
            return;
        }
        long ringTime = nextRingTime(alarmSetting, Calendar.getInstance(), nowWeek);
        setExactWakeUp(context, ringTime, getAlarmPendingIntent(alarmSetting, context));
    }

    /** Today's day of the week (Calendar.DAY_OF_WEEK: SUNDAY = 1 .. SATURDAY = 7). */
    public static int getWeekOfDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /** The alarm's next ring in epoch milliseconds, as setAlarmData schedules it. */
    public static long getNearestUnixTime(AlarmSetting alarmSetting) {
        Calendar now = Calendar.getInstance();
        return nextRingTime(alarmSetting, now, now.get(Calendar.DAY_OF_WEEK));
    }

    /** Text of the next alarm on the home screen, e.g. "3/5(火) 07:00". */
    public static String calendarToString(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(NEXT_ALARM_PATTERN, Locale.JAPANESE);
        return format.format(calendar.getTime());
    }

    /**
     * 次に鳴る時刻。hh:mm:00 of the first day from today (nowWeek is today's DAY_OF_WEEK) that is
     * strictly after now: without weekdays today or tomorrow, with weekdays the first enabled one
     * (today only when the time is still ahead, else up to a week later).
     */
    private static long nextRingTime(AlarmSetting alarmSetting, Calendar now, int nowWeek) {
        long nowMillis = now.getTimeInMillis();
        Calendar ring = (Calendar) now.clone();
        ring.set(Calendar.HOUR_OF_DAY, alarmSetting.getHour());
        ring.set(Calendar.MINUTE, alarmSetting.getMinute());
        ring.set(Calendar.SECOND, 0);
        ring.set(Calendar.MILLISECOND, 0);

        boolean weekly = hasWeekday(alarmSetting);
        for (int dayOffset = 0; dayOffset <= 7; dayOffset++) {
            int week = (nowWeek - 1 + dayOffset) % 7 + 1;
            if (ring.getTimeInMillis() > nowMillis && (!weekly || isWeekOn(alarmSetting, week))) {
                return ring.getTimeInMillis();
            }
            ring.add(Calendar.DATE, 1);
        }
        // 曜日が設定されていれば7日以内に必ず見つかる
        return ring.getTimeInMillis();
    }

    private static boolean hasWeekday(AlarmSetting alarmSetting) {
        return alarmSetting.isSunday()
                || alarmSetting.isMonday()
                || alarmSetting.isTuesday()
                || alarmSetting.isWednesday()
                || alarmSetting.isThursday()
                || alarmSetting.isFriday()
                || alarmSetting.isSaturday();
    }

    private static boolean isWeekOn(AlarmSetting alarmSetting, int week) {
        switch (week) {
            case Calendar.SUNDAY:
                return alarmSetting.isSunday();
            case Calendar.MONDAY:
                return alarmSetting.isMonday();
            case Calendar.TUESDAY:
                return alarmSetting.isTuesday();
            case Calendar.WEDNESDAY:
                return alarmSetting.isWednesday();
            case Calendar.THURSDAY:
                return alarmSetting.isThursday();
            case Calendar.FRIDAY:
                return alarmSetting.isFriday();
            case Calendar.SATURDAY:
                return alarmSetting.isSaturday();
            default:
                return false;
        }
    }

    /**
     * One pending intent per alarm (request code = alarm id), carrying the id under
     * R.string.alarm_setting_no for CallFromAlarmActivity.
     */
    private static PendingIntent getAlarmPendingIntent(AlarmSetting alarmSetting, Context context) {
        int alarmID = alarmSetting.getId();
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(context.getString(R.string.alarm_setting_no), alarmID);
        return PendingIntent.getBroadcast(context, alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Exact, waking alarm at the given epoch milliseconds, as exact as the API level allows. */
    private static void setExactWakeUp(Context context, long triggerAtMillis, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /** Removes the alarm set with the pending intent, and the pending intent itself. */
    private static void cancelWakeUp(Context context, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    // ===================================
    // タイマー
    // ===================================

    /** Schedules the timer broadcast to TimerReceiver seconds from now, replacing any earlier one. */
    public static void setTimerData(Context context, int seconds) {
        long triggerAtMillis = System.currentTimeMillis() + seconds * 1000L;
        setExactWakeUp(context, triggerAtMillis, getTimerPendingIntent(context));
    }

    /** Cancels the scheduled timer broadcast. */
    public static void cancelTimerData(Context context) {
        cancelWakeUp(context, getTimerPendingIntent(context));
    }

    private static PendingIntent getTimerPendingIntent(Context context) {
        Intent intent = new Intent(context, TimerReceiver.class);
        return PendingIntent.getBroadcast(context, TIMER_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // ===================================
    // 端末
    // ===================================

    /** True while USB debugging is on. */
    public static boolean isDebugMode(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0) == 1;
        }
        return Settings.Secure.getInt(contentResolver, Settings.Secure.ADB_ENABLED, 0) == 1;
    }

    /** The default display; callers read its size with getSize. */
    public static Display getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    /** Model and OS version, e.g. "Pixel 3 / Android 9 (API 28)". */
    public static String getModelOS() {
        return Build.MODEL + " / Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    // ===================================
    // フォント
    // ===================================

    /** Typeface of assets R.string.font_heavy (fonts/heavy.ttf), loaded once. */
    public static Typeface getFontHeavyTypeface(Context context) {
        if (fontHeavyTypeface == null) {
            fontHeavyTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_heavy));
        }
        return fontHeavyTypeface;
    }

    /** Typeface of assets fonts/revenge.ttf, loaded once. */
    public static Typeface getFontRevengeTypeface(Context context) {
        if (fontRevengeTypeface == null) {
            fontRevengeTypeface = Typeface.createFromAsset(context.getAssets(), FONT_REVENGE_PATH);
        }
        return fontRevengeTypeface;
    }

    /** Typeface of assets fonts/black.ttf, loaded once. */
    public static Typeface getFontBlackTypeface(Context context) {
        if (fontBlackTypeface == null) {
            fontBlackTypeface = Typeface.createFromAsset(context.getAssets(), FONT_BLACK_PATH);
        }
        return fontBlackTypeface;
    }

    // ===================================
    // オーディオフォーカス
    // ===================================

    /** Requests lasting audio focus on STREAM_MUSIC, the stream the voices play on. */
    public static void requestAudioFoucs(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Gives back the focus taken by requestAudioFoucs. */
    public static void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    // ===================================
    // ログ
    // ===================================

    /** Writes the message to logcat and to the crash log. */
    public static void sendLog(String message) {
        Log.d(TAG, message);
        FirebaseCrash.log(message);
    }

    /** The exception's stack trace as text. */
    public static String convertExceptionToString(Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    // ===================================
    // イラスト解放
    // ===================================

    /**
     * 最後の絵柄の解放。The last illustration (the highest illustNo) is unlocked once every other
     * illustration is unlocked, i.e. once all stamp rewards and all packs are in. Does nothing
     * otherwise.
     */
    public static void unlockLastIllust() {
        RealmResults<IllustData> illustDatas = realm.where(IllustData.class).findAll();
        IllustData lastIllust = null;
        for (IllustData illustData : illustDatas) {
            if (lastIllust == null || illustData.getIllustNo() > lastIllust.getIllustNo()) {
                lastIllust = illustData;
            }
        }
        if (lastIllust == null || lastIllust.isUnlockFlag()) {
            return;
        }
        for (IllustData illustData : illustDatas) {
            if (illustData != lastIllust && !illustData.isUnlockFlag()) {
                return;
            }
        }

        if (realm.isInTransaction()) {
            lastIllust.setUnlockFlag(true);
        } else {
            realm.beginTransaction();
            lastIllust.setUnlockFlag(true);
            realm.commitTransaction();
        }
    }
}
