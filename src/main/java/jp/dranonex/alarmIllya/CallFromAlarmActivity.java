/*
 * Shows the ringing-alarm screen over the lock screen. It loads the stored AlarmSetting named by
 * the launching intent, draws that setting's illustration as the background, plays the alarm
 * voice, optionally vibrates, and refreshes a date and a clock once a second. Three
 * java.util.Timer instances drive this from background threads: clock ticks and snooze replays are
 * posted back to the main looper, while the vibration cutoff calls finishVibe directly. The stop
 * button, the voice-finished callback, onPause and onDestroy each tear down part of this state,
 * and two flags keep later ticks from restarting the voice or the vibration.
 */
package jp.dranonex.alarmIllya;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.etc.MagicTextView;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;
import jp.dranonex.alarmIllya.startView.MainActivity;

public class CallFromAlarmActivity extends AppCompatActivity implements VoicePlayer.VoicePlayerAlarmListener {

    // ===================================
    // 変数
    // ===================================
    Vibrator vibe;
    private AlarmSetting alarmSetting;                                          //　アラーム設定
    private Typeface fontRevenge;                                               //　フォント
    /**
     * Static, so all instances of this activity share them. Each clock or snooze tick replaces
     * them with a new main-looper Handler, so onDestroy can only reach the last one.
     */
    public static Handler updateHandler, updateHandlerSnooze;                                //　日付・時計更新Thread用ハンドラ
    private MagicTextView rightDateOutline, rightTimeOutline;                   //　日付・時刻アウトライン用
    private TextView rightDate, rightTime;                                      //　日付・時刻
    private Runnable runnable, runnableSnooze;                                                 //　ハンドラ用Runnable
    private Timer updateTimer, updateTimerVibe, updateTimerSnooze;                                      //　Timerインスタンス
    private VoicePlayer voicePlayer;                                            //　音声再生インスタンス
    /**
     * Set by finishVibe once the vibration time limit passes. startVibration checks it, so snooze
     * ticks after that point replay the voice without vibrating.
     */
    private boolean finishVibeFlag = false;                                     // バイブが終了したかどうかのフラグ
    /**
     * Alternating off and on durations in ms, starting with off. With repeat index 0 the pattern
     * loops as 1 s off, 1 s on, 1 s off, so the motor runs for 1 s in every 3 s.
     */
    private long[] pattern = {1000, 1000, 1000};
    /**
     * Set only by the stop button. playAlarmVoice checks it, so a snooze replay already posted to
     * the main thread stays silent after stopping.
     */
    private boolean voiceForceStopFlag = false;                                 //音声を再生しないフラグ

    // ===================================
    // ライフサイクル系
    // ===================================

    // ****************************
    // onCreate
    // ****************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Placed ahead of every VariableClass use below, including VariableClass.realm for the
        // setting lookup.
        VariableClass.allInitilize(getApplicationContext());
        VariableClass.dbg(getApplicationContext());

        fontRevenge = VariableClass.getFontRevengeTypeface(getApplicationContext());

        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These flags let the window appear above the lock screen and clear a non-secure keyguard.
        // KEEP_SCREEN_ON then holds the display on while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_call_from_alarm);

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakelockTag");
        // The timeout is power_on_time seconds converted to ms, so 10 gives 10000.
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. The lock is released at the end of
        // onCreate, and ON_AFTER_RELEASE keeps the screen lit a little longer after that.
        wakeLock.acquire(getResources().getInteger(R.integer.power_on_time) * 1000);

        voicePlayer = VoicePlayer.newInstance(getApplicationContext());

        Intent intent = getIntent();
        // A missing extra gives id 0, which then goes through the same lookup and fallback as any
        // other id.
        int alarmSettingID = intent.getIntExtra(getString(R.string.alarm_setting_no), 0);

        // 指定IDの設定が無ければ先頭の設定を使う
        alarmSetting = VariableClass.realm.where(AlarmSetting.class).equalTo("id", alarmSettingID).findFirst();
        // Everything after this, from setBackground to the snooze timer, dereferences
        // alarmSetting, so at least one stored AlarmSetting must exist.
        if (alarmSetting == null) {
            alarmSetting = VariableClass.realm.where(AlarmSetting.class).findFirst();
        }

        // 背景
        setBackground();

        // 停止ボタン
        ImageButton stopButton = (ImageButton) findViewById(R.id.call_from_alarm_back_button);
        if (stopButton != null) {
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                // The voice, vibration and snooze timer are halted first. voiceForceStopFlag then
                // silences the voice of any snooze replay already posted, before MainActivity is
                // brought forward.
                if (voicePlayer != null) {
                    voicePlayer.stopAllVoices(VoicePlayer.PlayModeType.ALL);
                }
                    //バイブレーション停止
                    stopVibration();

                    stopAllSnooze();

                    voiceForceStopFlag = true;
                    // MainActivity is launched with the intent_alarm_receiver extra set true.
                    // NEW_TASK with CLEAR_TOP removes activities above an existing MainActivity in
                    // its task.
                    Intent receiverIntent = new Intent(getApplicationContext(), MainActivity.class);
                    receiverIntent.putExtra(getApplicationContext().getString(R.string.intent_alarm_receiver), true);

                    receiverIntent.setAction(Intent.ACTION_MAIN);
                    receiverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    receiverIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent
                    // and overwrites its extras with this one's.
                    PendingIntent pi_stop = PendingIntent.getActivity(getApplicationContext(), 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    try {
                        // Neither path finishes this activity. A failed send is only logged,
                        // together with the device model and OS text.
                        pi_stop.send();
                    }catch (Exception e) {
                        VariableClass.sendLog("アラーム起動後の画面で「停止」を押した時にエラーが発生した。" + VariableClass.getModelOS() + " / " + VariableClass.convertExceptionToString(e));
                        e.printStackTrace();
                    }

                }
            });
        }

        // 停止ボタン文字
        TextView stopButtonText = (TextView) findViewById(R.id.call_from_alarm_back_button_text);
        if (stopButtonText != null) {
            stopButtonText.setTypeface(fontRevenge);
            stopButtonText.setText(getString(R.string.call_from_alarm_stop_button_title));
        }

        if (voicePlayer != null) {
            // Registered before playback starts, so doneAlarmPlay callbacks reach this activity
            // and stop the vibration.
            voicePlayer.setVoicePlayerAlarmListener(this);
        }

        // Posted to this thread's looper, so the first play runs only after onCreate has returned.
        // The vibration below starts at once.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                playAlarmVoice();
            }
        });

if(alarmSetting.isVibration()){
    startVibration();
}

        // 各種日付・時刻UI初期化
        int beginColor = ContextCompat.getColor(getApplicationContext(), R.color.homeDateTimeTop);
        int endColor = ContextCompat.getColor(getApplicationContext(), R.color.homeDateTimeBottom);

        // 日付アウトライン
        rightDateOutline = (MagicTextView) findViewById(R.id.rightDateOutline);
        if (rightDateOutline != null) {
            rightDateOutline.setTypeface(fontRevenge);
            // Gives the outline copy a white stroke of width 10. The plain rightDate view carries
            // the gradient fill.
            rightDateOutline.setStroke(10, Color.WHITE);
        }

        // 日付
        rightDate = (TextView) findViewById(R.id.rightDate);
        if (rightDate != null) {
            rightDate.setTypeface(fontRevenge);
            // The vertical gradient runs from 0 to the text size in px, so each glyph fades from
            // homeDateTimeTop to homeDateTimeBottom. CLAMP holds the end colours beyond that span.
            Shader textShader = new LinearGradient(0, 0, 0, rightDate.getTextSize(), beginColor, endColor, Shader.TileMode.CLAMP);
            rightDate.getPaint().setShader(textShader);
        }

        // Filled once now, because the timer's first tick waits 1000 ms.
        updateDateUI();

        // 時刻アウトライン
        rightTimeOutline = (MagicTextView) findViewById(R.id.rightTimeOutlie);
        if (rightTimeOutline != null) {
            rightTimeOutline.setTypeface(fontRevenge);
            rightTimeOutline.setStroke(10, Color.WHITE);
        }

        // 時刻
        rightTime = (TextView) findViewById(R.id.rightTime);
        if (rightTime != null) {
            rightTime.setTypeface(fontRevenge);
            Shader textShader = new LinearGradient(0, 0, 0, rightTime.getTextSize(), beginColor, endColor, Shader.TileMode.CLAMP);
            rightTime.getPaint().setShader(textShader);
        }

        updateTimeUI();

        // タイマー
        if (updateTimer != null) {
            updateTimer = null;
        }
        updateTimer = new Timer();

        // The TimerTask runs on the Timer's own thread, so each tick posts the date and time
        // refresh to the main looper. Both the first delay and the period are 1000 ms.
        updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateHandler = new Handler(Looper.getMainLooper());
                updateHandler.post(runnable = new Runnable() {
                    @Override
                    public void run() {
                        updateDateUI();
                        updateTimeUI();
                    }
                });
            }
        }, 1000, 1000);

        // バイブタイマー
        if (updateTimerVibe != null) {
            updateTimerVibe = null;
        }
        updateTimerVibe = new Timer();

        // After alarm_vibe_finish_time minutes (for example, 3 gives 180000 ms), finishVibe stops
        // the motor and blocks later vibration. It runs on the Timer thread, and each later period
        // only repeats that stop.
        updateTimerVibe.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                finishVibe();
            }
        }, (getResources().getInteger(R.integer.alarm_vibe_finish_time) * 60 * 1000), (getResources().getInteger(R.integer.alarm_vibe_finish_time) * 60 * 1000));

        // スヌーズタイマー
        if (updateTimerSnooze != null) {
            updateTimerSnooze.cancel();
        } else {
            updateTimerSnooze = new Timer();
        }
        // Snooze is off when the value is 0 or below. The period is in minutes, e.g. 5 gives
        // 300000 ms between replays. The first replay waits one period, since the voice and the
        // vibration have already started above.
        if (alarmSetting.getSnooze() > 0) {
            // Each tick posts snoozeAlarm to the main looper. That replays the voice and, unless
            // finishVibe has run, the vibration. The tick keeps firing until stopAllSnooze or
            // onDestroy cancels the timer.
            updateTimerSnooze.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateHandlerSnooze = new Handler(Looper.getMainLooper());
                    updateHandlerSnooze.post(runnableSnooze = new Runnable() {
                        @Override
                        public void run() {
                            snoozeAlarm();
                        }
                    });
                }
            }, alarmSetting.getSnooze() * 60 * 1000, alarmSetting.getSnooze() * 60 * 1000);
        }

        // スリープ中画面点灯解除
        wakeLock.release();
    }

    // スヌーズストップ-----------------------------------
    private void stopAllSnooze() {
        // Cancelling stops future snooze ticks, and nulling lets onDestroy skip this timer. A
        // snoozeAlarm already posted to the main looper is not removed here.
        if (updateTimerSnooze != null) {
            updateTimerSnooze.cancel();
            updateTimerSnooze = null;
            }
    }

    // 日付更新( onCreate内から呼ばれる / 1s間隔 )
    private void updateDateUI() {
        // The pattern comes from dateFormatHome in the default locale, and the formatter is built
        // again on every tick.
        SimpleDateFormat sdfDate = new SimpleDateFormat(getString(R.string.dateFormatHome), Locale.getDefault());
        String nowDate = sdfDate.format(Calendar.getInstance().getTime());

        if (rightDateOutline != null) {
            rightDateOutline.setText(nowDate);
        }
        if (rightDate != null) {
            rightDate.setText(nowDate);
        }

    }

    // 時刻更新( onCreate内から呼ばれる / 1s間隔 )
    private void updateTimeUI() {
        // This formatter uses the constructor without a locale, which takes the default locale.
        SimpleDateFormat sdfTime = new SimpleDateFormat(getString(R.string.timeFormat));
        String nowTime = sdfTime.format(Calendar.getInstance().getTime());

        if (rightTimeOutline != null) {
            rightTimeOutline.setText(nowTime);
        }
        if (rightTime != null) {
            rightTime.setText(nowTime);
        }

    }

    // アラームスヌーズ
    private void snoozeAlarm() {

        // Registered again on each snooze, so doneAlarmPlay stops this round's vibration. The
        // snooze timer is not touched, so the next period starts both the voice and the vibration
        // again.
        if (voicePlayer != null) {
            voicePlayer.setVoicePlayerAlarmListener(this);
        }
        playAlarmVoice();
        if(alarmSetting.isVibration()){
            startVibration();
        }
    }

    // 音声再生(1回)
    private void playAlarmVoice() {
        // This does nothing after the stop button sets voiceForceStopFlag, or after onDestroy
        // clears voicePlayer.
        if (!voiceForceStopFlag) {
            if (voicePlayer != null) {
                voicePlayer.alarmVoicePlay(alarmSetting);
            }
        }
    }

    // ****************************
    // バイブ
    // ****************************
    public void startVibration() {
if(!finishVibeFlag) {
    // The Vibrator is stored in vibe so stopVibration can cancel it. Repeat index 0 loops the
    // pattern until cancel is called.
    vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    vibe.vibrate(pattern, 0);
}
    }

    public void stopVibration() {
        // vibe stays null until startVibration has run, for example when isVibration is false.
        if (vibe != null) {
            vibe.cancel();
        }
    }

    // 背景設定
    private void setBackground() {
        ImageView backgroundImage = (ImageView) findViewById(R.id.call_from_alarm_image);
        // Takes the first IllustData whose illustNo matches the setting, and reads that
        // illustration's file bytes.
        IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", alarmSetting.getIllustNo()).findFirst();
        byte[] byteArray = VariableClass.readBytesFromIllustFile(illustData, false, this);
        Bitmap bmp = null;
        // If no bytes come back, or BitmapFactory cannot decode them, bmp stays null and
        // setImageBitmap(null) leaves the view without an image.
        if (byteArray != null) {
            bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }
        backgroundImage.setImageBitmap(bmp);
    }

    // バイブを停止し、以後鳴らさない
    private void finishVibe() {
        // Called from the Timer thread, not the main thread. Because the flag is set after
        // stopping, any startVibration call after this returns is ignored.
        stopVibration();
        finishVibeFlag = true;
    }

    // ===================================
    // リスナ系
    // ===================================

    // VoicePlayerAlarmListener ***********************
    // アラーム鳴動終了
    @Override
    public void doneAlarmPlay() {
        // Stops only the vibration. The snooze and clock timers keep running.
        stopVibration();
    }

    // ===================================
    // onPause
    // ===================================
    @Override
    protected void onPause() {
        super.onPause();

        // Only playback stops when the activity leaves the foreground. The Timers keep running, so
        // a later snooze tick can play the voice again.
        if (voicePlayer != null) {
            voicePlayer.stopAllVoices(VoicePlayer.PlayModeType.ALL);
        }
    }

    // ===================================
    // onDestory
    // ===================================
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // voicePlayer is cleared before the timers are cancelled, so a snooze runnable still
        // posted finds it null and plays nothing.
        if(voicePlayer != null) {
            voicePlayer.stopAllVoices(VoicePlayer.PlayModeType.ALL);
            voicePlayer =null;
        }
        // Must run before vibe is nulled, because stopVibration cancels through that reference.
        stopVibration();

        if (vibe != null) {
            vibe = null;
        }

        // ハンドラ・ランナブル・タイマー廃棄
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        // Only the Runnable from the last tick can be removed. updateHandler is shared statically
        // and replaced every second, and it is dropped afterwards.
        if (updateHandler != null) {
            if (runnable != null) {
                updateHandler.removeCallbacks(runnable);
                runnable = null;
            }
            updateHandler = null;
        }

        if (updateTimerVibe != null) {
            updateTimerVibe.cancel();
            updateTimerVibe = null;
        }

        if (updateTimerSnooze != null) {
            updateTimerSnooze.cancel();
            updateTimerSnooze = null;
        }

        if (updateHandlerSnooze != null) {
            if (runnableSnooze != null) {
                updateHandlerSnooze.removeCallbacks(runnableSnooze);
                runnableSnooze = null;
            }
            updateHandlerSnooze = null;
        }

        if (rightDateOutline != null) {
            rightDateOutline = null;
        }

        if (rightDate != null) {
            rightDate = null;
        }

        if (rightTimeOutline != null) {
            rightTimeOutline = null;
        }

        if (rightTime != null) {
            rightTime = null;
        }

        if (alarmSetting != null) {
            alarmSetting = null;
        }

        if (fontRevenge != null) {
            fontRevenge = null;
        }

    }

}
