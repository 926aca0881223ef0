/*
 * Shows a full-screen, portrait-only grid of illustrations for choosing the home wallpaper image.
 * The grid adapter receives the currently selected number from the launching intent. Tapping an
 * unlocked illustration returns its number in the result intent, under the illust result code, and
 * closes the screen; taps on locked illustrations do nothing. The header's back button closes the
 * screen without setting a result.
 */
package jp.dranonex.alarmIllya;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class SettingEtcWallpaperSetActivity extends AppCompatActivity implements CommonHeaderView.CommonHeaderViewListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        VariableClass.dbg(getApplicationContext());

        // The title feature and the fullscreen flag are set before setContentView, which
        // requestWindowFeature requires.
        super.onCreate(savedInstanceState);
        // タイトルを非表示に
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //ステータスバーを消す
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //画面の向きの設定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //レイアウトを設定
        setContentView(R.layout.activity_setting_etc_wallpaper);

        //背景設定
        RelativeLayout setEtcWallpaperBackground = (RelativeLayout) findViewById(R.id.setEtcWallpaperBackground);
        // Uses the shared wallpaper drawable held in VariableClass as this screen's background.
        setEtcWallpaperBackground.setBackground(VariableClass.commonWallpaperDrawable);

        //タイトル設定
        CommonHeaderView commonHeaderView = (CommonHeaderView)findViewById(R.id.commonHeader);
        if (commonHeaderView != null){
            commonHeaderView.setHeaderTitle(this.getString(R.string.header_title_illust));
            commonHeaderView.setBackButtonListener(this);
        }

        //インテントから選択肢を取得
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent.
        int selectedIllustNo = intent.getIntExtra(getString(R.string.intent_selected_illustNo), 0);

        //グリッドビューを読み込み
        GridView gridView = (GridView)findViewById(R.id.setting_etc_wallpaper_gridview);
        AlbumIllustGridAdapter adapter = new AlbumIllustGridAdapter(this, this.getApplicationContext(), selectedIllustNo);
        if (gridView != null){
            if (adapter != null){
                gridView.setAdapter(adapter);
            }

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //選択された項目が解除されている場合のみ動かす
                    IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", id).findFirst();
                    // The tapped item's adapter id is used as the illustNo for the lookup; only
                    // unlocked illustrations can be chosen.
                    if (illustData.isUnlockFlag()){
                        //クリックしたときに返されるIDを使って選択したリソースを識別する
                        Intent intent=new Intent();
                        // The returned number is the tapped cell's tag parsed as an int, not the
                        // id. Each cell's tag must therefore hold a numeric string, or parseInt
                        // throws.
                        intent.putExtra(
                                getResources().getString(R.string.setting_alarm_set_illust),
                                Integer.parseInt(view.getTag().toString()));

                        //結果を保存
                        setResult(
                                SettingEtcWallpaperSetActivity.this.getResources().getInteger(R.integer.result_code_alarm_setting_illust),
                                intent);

                        //画面を閉じる
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Back from the header finishes without setResult, so the fragment sees no illust result and
     * saves nothing.
     */
    @Override
    public void headerBack() {
        //画面を閉じる
        finish();
    }
}
