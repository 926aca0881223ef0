/*
 * Gatekeeps app start-up: it shows the splash layout, starts AlarmIntentService, and then either
 * halts on a dialog when VariableClass reports debug mode, or hands off to MainActivity. When
 * LoadSettingAsyncTask reports everything already initialized, the hand-off is immediate;
 * otherwise the download area and its animation are shown and the task runs, calling back into
 * this activity. Both the postExecute and cancelled callbacks lead to the same hand-off, so
 * MainActivity opens whether loading finishes or is cancelled. Back is swallowed throughout.
 */
package jp.dranonex.alarmIllya.startView;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.crash.FirebaseCrash;

import jp.dranonex.alarmIllya.R;
import jp.dranonex.alarmIllya.etc.AlarmIntentService;
import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.LoadSettingAsyncTask;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class AllInitilizedActivity extends AppCompatActivity implements LoadSettingAsyncTask.LoadingSettingAsyncTaskCallback {

    public static final String EXTRA_NOTIFY_URL = "url";

    /**
     * Held so onDestroy can stop a load still running when the activity goes away; stays null on
     * the debug-mode path.
     */
    private LoadSettingAsyncTask loadSettingAsyncTask;
    /**
     * Self-reference passed to the task as its callback target; cleared again in onDestroy.
     */
    private AllInitilizedActivity allInitilizedActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadSettingAsyncTask = null;
        allInitilizedActivity = null;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//ステータスバー消す

        //端末の回転を固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs before the layout is set and before the task is built, so the debug check and the
        // task both come after it.
        VariableClass.allInitilize(this);
        VariableClass.dbg(getApplicationContext());
        setContentView(R.layout.activity_splash);

        RelativeLayout downloadRelativeLayout = (RelativeLayout) findViewById(R.id.DownloadRelative);
        if (downloadRelativeLayout != null){
            // Hidden first so the download UI only appears on the path that actually has to load
            // settings.
            downloadRelativeLayout.setVisibility(View.GONE);
        }

        allInitilizedActivity = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//キーボード出さない

        Intent alarmServiceIntent = new Intent(this, AlarmIntentService.class);
        startService(alarmServiceIntent);

        //開発者モードならアプリ利用停止
        if (VariableClass.isDebugMode(getApplicationContext())) {
            // In debug mode start-up ends here: no task is created and toMainActivity is never
            // called, and with Back disabled this activity stays on the dialog.
            CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(getString(R.string.message_usb_debugging), CommonDialogFragment.DialogType.no_button);
            if (commonDialogFragment != null) commonDialogFragment.show(getSupportFragmentManager(), "");

            //ログとして記録
            Answers.getInstance().logCustom(new CustomEvent("USBデバッグモードonのため停止。"));
            FirebaseCrash.log("USBデバッグモードonのため停止。");
        } else {
            //アプリの実行に必要な情報を読み込む
            loadSettingAsyncTask = new LoadSettingAsyncTask(getApplicationContext(), getApplication(), allInitilizedActivity);
            // An already-initialized install skips the download screen entirely; the task object
            // is kept but never executed.
            if (loadSettingAsyncTask.checkAllInitilized()) {//初期化済みならそのまま次へ
                toMainActivity();
            } else {
                //トップ画面b表示等の処理
                if (downloadRelativeLayout != null)
                    downloadRelativeLayout.setVisibility(View.VISIBLE);

                // アニメーションGIF表示
                ImageView loadingAnimeImageView = (ImageView) findViewById(R.id.irikuma_anime);
                AnimationDrawable loadingAnimeDrawable = (AnimationDrawable) loadingAnimeImageView.getBackground();
                if (loadingAnimeDrawable != null)
                    loadingAnimeDrawable.start();

                TextView downloadText = (TextView) findViewById(R.id.downloadText);
                if (downloadText != null) {
                    downloadText.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.font_heavy)));
                    downloadText.setText(getString(R.string.download_loading));
                }
                // Started only after the views are prepared; the outcome arrives through
                // postExecute or cancelled below.
                loadSettingAsyncTask.execute();
            }
        }
    }

    @Override
    public void preExecute() {
    }

    @Override
    public void postExecute() {
        //ここで次のActivityに遷移
        toMainActivity();
    }

    @Override
    public void progressUpdate(String[] progressArray) {
    }

    @Override
    public void cancelled(String message) {
        // A cancelled load still continues to MainActivity; the message is not used.
        toMainActivity();//次のActivityに遷移
    }

    private void toMainActivity(){
        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(activityIntent);
        finish(); // Backで戻ってこないように閉じる
        // Zero animation resources suppress the transition so the screen switch shows no
        // animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadSettingAsyncTask != null) {
            // Stops a load that may still be running when the activity is destroyed, then drops
            // the reference.
            loadSettingAsyncTask.cancel(true);
            loadSettingAsyncTask = null;
        }
        if (allInitilizedActivity != null) {
            allInitilizedActivity = null;
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        // Only the key-down of Back is consumed; its key-up and every other key go to the default
        // handling.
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
