/*
 * Runs a landscape screen that, on its first configuration change, fades a black overlay in, shows
 * a back button and then starts a voice. If the battery is not charging, it first asks through a
 * dialog. Once VoicePlayer reports the voice length through fixSoineTalkTime, a Timer ticks at a
 * rate derived from that length. Each tick is posted to the main thread, where it lowers the
 * window brightness and raises the overlay alpha by equal steps until brightness reaches zero.
 * Leaving the screen stops the voice, and coming back after onStop restores the captured
 * brightness and finishes the activity.
 */
package jp.dranonex.alarmIllya;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

public class SoineActivity extends AppCompatActivity implements VoicePlayer.VoicePlayerListener, CommonDialogFragment.CommonDialogListener {

    // メンバ変数定義------------------------------------------------------------------
    private SoineActivity   soineActivity   = null; // 自分のインスタンス保持用
    /**
     * Starts as BRIGHTNESS_OVERRIDE_NONE, a negative value that downScreenBrightness reads as "not
     * captured yet". The first dimming step replaces it with the window's brightness, or with 1f
     * when the window had no override, and restoreBrightness writes it back.
     */
    float originalBrightnessValue           = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    /**
     * Brightness last written by downScreenBrightness; each step subtracts a fixed amount from it.
     */
    float calcBrightnessValue               = 0f; // 計算後の明るさの値

    /**
     * Created while the activity is built on the main thread, so runnables posted here touch the
     * window and views on that thread.
     */
    final Handler handler = new Handler();
    /**
     * Counts timer ticks, one per main-thread post.
     */
    int timerCounter = 0;
    /**
     * Tick period in milliseconds, set by startChangeScreenBrightness.
     */
    private float loopInterval = 0;
    private Timer updateTimer;
    /**
     * Replaced with a new main-looper Handler on every tick.
     */
    public static Handler updateHandler;

    /**
     * Set when the fade-in sequence starts and never cleared in this class, so
     * onConfigurationChanged runs that sequence once per instance.
     */
    boolean voiceLockFlag       = false;    // 音声ロック
    VoicePlayer voicePlayer     = null;     // ボイス再生クラス

    /**
     * Set in onStop, so the next onStart ends the screen through toHome.
     */
    private boolean toHomeFlag   = false;   // ホームボタンで戻ってきたことを検出するフラグ

    private ImageView blackView             = null;
    private ImageButton soineBackButton     = null;

    // Activity内のライフサイクルメソッド ------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VariableClass.dbg(getApplicationContext());

        // Registering the listener is what later delivers fixSoineTalkTime, which starts the
        // dimming timer.
        voicePlayer = VoicePlayer.newInstance(getApplicationContext());
        voicePlayer.setVoicePlayerListener(this);

        //　画面向きを横向きで固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_soine);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 戻るボタン
        soineBackButton = (ImageButton) findViewById(R.id.soineBackButton);
        // Kept invisible until the fade-in ends and the fade-out animator targets this button.
        soineBackButton.setAlpha(0f);
        soineBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toHome();
            }
        });

        // Kept because inside the animator listener "this" is the anonymous listener, and the
        // dialog needs the activity as its listener.
        soineActivity = this;
    }

    /**
     * ホームに戻る処理
     */
    private void toHome() {
        // Stops the voice before restoring brightness and finishing; the dimming timer itself is
        // cancelled only in onDestroy or when brightness reaches zero.
        stopVoice();        // 再生中のボイスを停止

        restoreBrightness(); // 画面の明るさを復元

        // Back to the home screen that opened this one.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // True only after the screen was stopped, so returning to it closes it instead of
        // resuming.
        if(toHomeFlag) {
            toHome();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(!voiceLockFlag) {
            // アニメーション開始前に100ミリ秒スリープ
            try {
                // Blocks the main thread for 100 ms before the animation begins.
                Thread.sleep(100);
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }

            voiceLockFlag = true;

            blackView = (ImageView) findViewById(R.id.soineBlackView);

            AnimatorSet fadeinAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.activity_fadein);

            fadeinAnimation.setTarget(blackView);

            fadeinAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Clears the overlay so the steps in changeBlackViewAlpha start from alpha 0.
                    blackView.setAlpha(0); // 念のためセット.

                    AnimatorSet fadeoutAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.activity_fadeout);
                    fadeoutAnimation.setTarget(soineBackButton);
                    fadeoutAnimation.start(); // 戻るボタンを表示

                    // Only BATTERY_STATUS_CHARGING passes, so a full battery on the charger also
                    // shows the warning; either dialog button then starts the voice through
                    // onOKClick or onCancelClick.
                    if(!batteryChargingChecker()) { // 充電状態チェック
                        CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(getString(R.string.soine_battery_alart), CommonDialogFragment.DialogType.ok_only);
                        commonDialogFragment.setListenerFragment(soineActivity);
                        commonDialogFragment.show(getSupportFragmentManager(), ""); // ダイアログを表示
                    } else {
                        playVoice(); // ボイス再生開始.
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            fadeinAnimation.start();
        }
    }

    /**
     * 音声の長さに合わせて画面の明るさを変え続ける処理
     * @param soineTalkTime ボイスの長さ
     */
    private void startChangeScreenBrightness(final int soineTalkTime) {
        // Cancels a timer left from an earlier call, so only one timer dims at a time.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        // Period in ms is soineTalkTime divided by the step count in
        // soine_end_down_brightness_speed, times 1000. For example, a talk time of 60 with 10
        // steps gives 6000 ms, so the 10 steps span 60000 ms. The int cast must be at least 1,
        // because scheduleAtFixedRate rejects a zero period.
        loopInterval = soineTalkTime / (1.0f * getResources().getInteger(R.integer.soine_end_down_brightness_speed)) * 1000;

        updateTimer = new Timer();

        updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the work is posted to the main
                // looper before it touches views.
                updateHandler = new Handler(Looper.getMainLooper());
                updateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downScreenBrightness();
                        changeBlackViewAlpha();

                        timerCounter = timerCounter + 1;
                    }
                });
            }
        }, 0, (int)loopInterval);
    }

    /**
     * 画面の明るさを徐々に下げるメソッド
     */
    private void downScreenBrightness() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();

                // First step only: captures the base brightness, where a negative screenBrightness
                // means no override and counts as full brightness 1f.
                if(originalBrightnessValue < 0) {
                    if (lp.screenBrightness < 0) {
                        originalBrightnessValue = 1f;
                    } else {
                        originalBrightnessValue = lp.screenBrightness;
                    }

                    calcBrightnessValue = originalBrightnessValue;
                }

                // 一定回数で0になるように計算
                float substituteValue = (calcBrightnessValue - (originalBrightnessValue / (1.0f * getResources().getInteger(R.integer.soine_end_down_brightness_speed))));

                // Each step removes original/speed, so brightness falls linearly; for example, an
                // original of 0.8 with 10 steps drops 0.08 per tick. Results at or below zero are
                // clamped to 0f, because a negative value would tell the window to use no
                // override.
                if(0f < substituteValue) {
                    lp.screenBrightness = substituteValue;
                } else {
                    lp.screenBrightness = 0f;
                }

                getWindow().setAttributes(lp);
                calcBrightnessValue = lp.screenBrightness;
                Log.d("calcBrightnessValue = ", String.valueOf(calcBrightnessValue));

                // Reaching zero stops the timer, which also stops the overlay steps, since both
                // run from the same tick.
                if (calcBrightnessValue <= 0) {
                    updateTimer.cancel();
                }
            }
        });
    }

    /**
     * 背景の黒色のビューを段々濃くする処理
     */
    private void changeBlackViewAlpha () {
        handler.post(new Runnable() {
            @Override
            public void run() {
                float  blackViewAlpha = blackView.getAlpha();
                // Adds 1/speed per tick, the same step count as the brightness, so the overlay
                // turns opaque as brightness reaches 0; with 10 steps, alpha goes 0.1, 0.2 … 1.
                blackViewAlpha += (1f / (1.0f * getResources().getInteger(R.integer.soine_end_down_brightness_speed)));

                if (blackViewAlpha < 1) {
                    blackView.setAlpha(blackViewAlpha);
                } else {
                    blackView.setAlpha(1f);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    // 充電中かどうかをチェックするメソッド---------------------------------------------------------
    public boolean batteryChargingChecker() {
        // バッテリーの状態を取得
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and just returns the sticky ACTION_BATTERY_CHANGED
        // intent with the latest battery state.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

        // Gives -1 when the extra is absent, which counts as not charging.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        return isCharging;
    }

    // 音声ファイルを制御するメソッド -------------------------------------------------------
    public void playVoice() {
        voicePlayer.soineTalkPlay();
    }

    public void stopVoice() {
        voicePlayer.stopAllVoices(VoicePlayer.PlayModeType.ALL);
    }

    // Voiceリスナを実装 ----------------------------------------------------------
    @Override
    public void fixSoineTalkTime(int soineTalkTime) {
        // Dimming starts only once the voice length is known.
        startChangeScreenBrightness(soineTalkTime);
    }

    @Override
    public void doneSoineTalkPlay() {
    }

    // Activity内のライフサイクルメソッド -----------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the display on while the screen is visible; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The voice stops whenever the screen leaves the foreground, but the timer keeps running
        // until onDestroy or zero brightness.
        stopVoice();

        // スクリーン常時点灯を解除しておく
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 次回onStartでホームに戻るためのフラグを立てる
        toHomeFlag = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 明るさを下げるタイマーを停止
        if (updateTimer != null) {
            // Stops the timer from posting window changes after the activity is destroyed.
            updateTimer.cancel();
        }
    }

    public void restoreBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        // If dimming never ran, this is still BRIGHTNESS_OVERRIDE_NONE and hands the window back
        // to system brightness. After dimming from a window with no override, it is 1f.
        lp.screenBrightness = originalBrightnessValue;

        getWindow().setAttributes(lp);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs before onStart, so the activity finishes here after any stop, and toHome
        // in onStart still stops the voice and restores brightness.
        finish();
    }

    // コモンダイアログの結果を受け取る ------------------------------------------------------------
    @Override
    public void onOKClick() {
        playVoice();
    }

    @Override
    public void onCancelClick() {
        playVoice();
    }

}
