/*
 * Shows the splash layout with the download area hidden, then immediately starts
 * AllInitilizedActivity and finishes with no transition animation. All start-up work happens in
 * that next screen.
 */
package jp.dranonex.alarmIllya.startView;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import jp.dranonex.alarmIllya.R;

public class SplashActivity extends AppCompatActivity {

    public static final String EXTRA_NOTIFY_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//ステータスバー消す

        //端末の回転を固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_splash);
        RelativeLayout downloadRelativeLayout = (RelativeLayout) findViewById(R.id.DownloadRelative);
        // Hidden because AllInitilizedActivity shows the download area itself, and only when
        // loading is needed.
        if (downloadRelativeLayout != null){
            downloadRelativeLayout.setVisibility(View.GONE);
        }

        Intent activityIntent = new Intent(getApplicationContext(), AllInitilizedActivity.class);
        // Started straight from onCreate, so this activity is only on screen until the next one
        // appears.
        startActivity(activityIntent);
        finish(); // Backで戻ってこないように閉じる
        overridePendingTransition(0, 0);

    }


    /**
     * Back's key-down is consumed so the start-up sequence cannot be left midway.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Backボタン無効
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
