/*
 * Shows a screen-waking activity that can appear over the lock screen when a timer fires. It
 * initialises VariableClass and shows its layout, then 800 ms later launches MainActivity through
 * a PendingIntent with the intent_timer_receiver extra set true. The wake lock is held only while
 * onCreate runs, and this activity is not finished here.
 */
package jp.dranonex.alarmIllya;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.startView.MainActivity;

public class CallFromTimerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The window flags are set before super.onCreate and setContentView, so the window can
        // show above the lock screen and keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakelockTag");
        // The timeout is power_on_time seconds converted to ms. The release at the end of onCreate
        // happens before the 800 ms launch fires, and ON_AFTER_RELEASE keeps the screen lit
        // briefly after it.
        wakeLock.acquire(getResources().getInteger(R.integer.power_on_time) * 1000);

        VariableClass.allInitilize(getApplicationContext());
        VariableClass.dbg(getApplicationContext());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_from_timer);

        // タイマー処理
        Handler handler = new Handler();
        // The Handler uses the main looper, so the launch runs 800 ms after posting, after
        // onCreate has returned.
        handler.postDelayed(new Runnable() {
            public void run() {

                Intent receiverIntent = new Intent(getApplicationContext(), MainActivity.class);
                receiverIntent.putExtra(getApplicationContext().getString(R.string.intent_timer_receiver), true);
                receiverIntent.setAction(Intent.ACTION_MAIN);
                receiverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                receiverIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // With request code 0 this matches the alarm stop intent, and the timer extra
                // replaces its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                try {
                    pendingIntent.send();
                }catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }, 800);

        // スリープ中画面点灯解除
        wakeLock.release();
    }
}
