/*
 * Shows a full-screen, portrait-only album screen whose ViewPager holds two pages, illustrations
 * and voices, linked to a TabLayout. The tabs are styled in a Runnable posted to the main-thread
 * Handler, and 300 ms after onPostCreate an introductory voice, looked up in Realm, is played
 * through VoicePlayer. The header's back button stops every voice and finishes the activity.
 * onDestroy releases the player and removes the pending tab-styling Runnable.
 */
package jp.dranonex.alarmIllya;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

public class AlbumActivity extends AppCompatActivity implements
        ViewPager.OnPageChangeListener,
        CommonHeaderView.CommonHeaderViewListener {

    // ハンドラーランナ変数
    private Handler handler = null;
    private Runnable runnable = null;
    // 処理サービスクラス
    private VoicePlayer voicePlayer = null;
    // ビューページャークラス変数
    private ViewPager viewPager = null;
    // フォント変数
    private Typeface fontBlack = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VariableClass.dbg(this.getApplicationContext());
        // フォント型をセット
        this.fontBlack = VariableClass.getFontBlackTypeface(getApplicationContext());
        // タイトルを非表示にする
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ステータスバーを表示しない
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 再生クラスの作成
        voicePlayer = VoicePlayer.newInstance(this.getApplicationContext());
        // 縦向き固定に設定
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // コンテンツ画面
        this.setContentView(R.layout.activity_album);
        // 背景の設定
        RelativeLayout albumBackground = this.findViewById(R.id.albumBackground);
        // The wallpaper comes from a static Drawable in VariableClass that other screens can
        // share; the null check lets a layout without this view still load.
        if(albumBackground != null) {
            albumBackground.setBackground(VariableClass.commonWallpaperDrawable);
        }
        // ヘッダーの実装
        CommonHeaderView commonHeaderView = this.findViewById(R.id.commonHeader);
        if (commonHeaderView != null) {
            // タイトルメッセージのセット
            commonHeaderView.setHeaderTitle(getString(R.string.header_title_album));
            // リスナーのセット
            commonHeaderView.setBackButtonListener(this);
        }
        // ハンドラーセット
        handler = new Handler();
        // post() defers the styling until onCreate has returned, and by then setupWithViewPager
        // below has built the tabs, so getTabAt(0) and getTabAt(1) exist. Keeping the Runnable in
        // a field lets onDestroy remove it if it has not run yet.
        handler.post(runnable = new Runnable() {
            @Override
            public void run() {
                TabLayout tabLayout = (TabLayout) findViewById(R.id.album_tab);
                if (tabLayout != null) {
                    // backgroundの色を変更
                    tabLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                    // indicatorの色を変更
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                    // indicatorの高さを変更
                    tabLayout.setSelectedTabIndicatorHeight(15);
                    // marginの設定
                    tabLayout.setPadding(0, 0, 0, 0);
                    // タブの項目作成
                    tabLayout.getTabAt(0).setText(R.string.tab_album_illust);
                    // These texts replace the titles that setupWithViewPager took from
                    // getPageTitle; both come from the same string resources.
                    tabLayout.getTabAt(1).setText(R.string.tab_album_voice);
                }

                // Tabのフォント変更
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                // The loops walk TabLayout's own child tree, a tab strip whose children are tab
                // views, and restyle every TextView they find. They depend on that inner layout
                // rather than on a public API.
                int tabsCount = vg.getChildCount();
                for (int j = 0; j < tabsCount; j++) {
                    ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                    int tabChildsCount = vgTab.getChildCount();
                    for (int i = 0; i < tabChildsCount; i++) {
                        View tabViewChild = vgTab.getChildAt(i);
                        if (tabViewChild instanceof TextView) {
                            TextView textView = (TextView) tabViewChild;
                            if (textView != null) {
                                textView.setTypeface(fontBlack);
                                textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                            }
                        }
                    }
                }
            }
        });

        // ViewPagerの設定
        viewPager = (ViewPager) this.findViewById(R.id.album_viewpager);
        // フラグメントの設定
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(
                this.getSupportFragmentManager()) {

            // Position 0 is the illustration grid and 1 is the voice album. Because getCount
            // returns 2, the pager never asks for any other position, so the default branch is not
            // reached.
            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                switch (position){
                    case 0:
                        fragment = AlbumIllustFragment.newInstance();
                        break;
                    case 1:
                        fragment = VoiceAlbumFragment.newInstance();
                        break;
                    default:
                        fragment = VoiceAlbumFragment.newInstance();
                        break;
                }
                return fragment;
            }

            // setupWithViewPager uses these titles to name the tabs. Their order must match
            // getItem.
            @Override
            public CharSequence getPageTitle(int position) {
                Resources res = getResources();
                String title;
                switch (position){
                    case 0:
                        title = res.getString(R.string.tab_album_illust);
                        break;
                    case 1:
                        title = res.getString(R.string.tab_album_voice);
                        break;
                    default:
                        title = res.getString(R.string.tab_album_illust);
                        break;
                }
                return title;
            }

            @Override
            public int getCount() {
                return 2;
            }
        };

        TabLayout tabLayout = (TabLayout) this.findViewById(R.id.album_tab);
        // ViewPagerにPagerAdapterをセット
        if(viewPager != null) {
            // The activity listens for page changes, but its three callbacks are empty, so the
            // registration has no effect.
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(this);
            // TabLayoutとViewPagerを紐づけ
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
            }
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // 個別導入ボイス再生
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PlaySystemVoice();
            }
        }, 300);
    }

    // アルバム用の説明ボイスを再生
    private void PlaySystemVoice()
    {
        // Finds the VoiceData row whose id equals the album system-voice integer resource.
        // findFirst returns null when no row matches, and that value is passed on to
        // systemVoicePlay unchanged.
        VoiceData voiceData = VariableClass.realm.where(VoiceData.class)
                .equalTo("id", getResources().getInteger(R.integer.system_voice_album))
                .findFirst();
        if(voicePlayer != null) {
            voicePlayer.systemVoicePlay(voiceData);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // プレイヤークラスを開放する
        if(voicePlayer != null) {
            // Setting voicePlayer to null afterwards means a delayed PlaySystemVoice that fires
            // after this point plays nothing.
            voicePlayer.allClear(false);
            voicePlayer = null;
        }
        if(handler != null){
            if(runnable != null){
                // Removes the tab-styling Runnable if it is still queued, so it cannot touch views
                // after the activity is destroyed.
                handler.removeCallbacks(runnable);
                runnable = null;
            }
            handler = null;
        }
        viewPager = null;
        fontBlack = null;
    }

    // --------------------------------------------------------------------
    // 戻るボタン押下時リスナー
    // --------------------------------------------------------------------
    @Override
    public void headerBack() {
        // All voices are stopped before leaving for the screen that opened the album.
        if(voicePlayer != null){
            voicePlayer.stopAllVoices(VoicePlayer.PlayModeType.ALL);
        }
        // finish() leads on to onDestroy, which frees the player and the handler.
        finish();

    }
}
