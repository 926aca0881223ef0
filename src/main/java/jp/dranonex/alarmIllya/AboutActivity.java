/*
 * Shows a full-screen, portrait-only about screen whose background is the shared wallpaper
 * drawable from VariableClass. Its header has a blank title, and the header's back button closes
 * the activity.
 */
package jp.dranonex.alarmIllya;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import jp.dranonex.alarmIllya.etc.VariableClass;

public class AboutActivity extends AppCompatActivity
        implements CommonHeaderView.CommonHeaderViewListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ステータスバーを非表示にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 縦画面に固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The window feature must be requested before setContentView, or Android throws when the
        // content is already set.
        setContentView(R.layout.activity_about);

        //背景処理
        RelativeLayout aboutBackground = (RelativeLayout) findViewById(R.id.aboutBackground);
        // The drawable comes from a static field, so it must already be set before this screen
        // opens.
        aboutBackground.setBackground(
                VariableClass.commonWallpaperDrawable
        );

        //realm初期化
        VariableClass.dbg(getApplicationContext());

        //Toolbar
        CommonHeaderView commonHeaderView = (CommonHeaderView) findViewById(R.id.commonHeader);

        // Without a header in the layout there is no back button to wire, so the setup is skipped.
        if(commonHeaderView != null) {
            commonHeaderView.setHeaderTitle("");
            // Registers this activity as the header's listener, which routes the back button to
            // headerBack.
            commonHeaderView.setBackButtonListener(this);
        }

    }

    //Toolbarの戻るボタンを押した時
    public void headerBack() {
        // Closing the activity returns to the screen that launched it.
        finish();
    }
}
