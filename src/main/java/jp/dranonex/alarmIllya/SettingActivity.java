/*
 * A settings screen with three tabs (alarm, soine, etc) in a CustomViewPager, built with
 * setCanFlickFlag(false). Tab 1 depends on the first PurchaseHistory record: when isSoine() is
 * false, the tab shows a half-size lock icon, and selecting it opens an OK/cancel dialog and plays
 * a voice. Both dialog buttons return to page 0, and OK also starts ShopActivity with request code
 * 821; when that returns, the adapter is refreshed and the tab styling is applied again. A system
 * voice plays one second after onPostCreate, and both the header back button and the hardware back
 * key finish the activity.
 */
package jp.dranonex.alarmIllya;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

public class SettingActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, CommonDialogFragment.CommonDialogListener, CommonHeaderView.CommonHeaderViewListener {

    /// Activity用
    private SettingActivity settingActivity = null;

    /// UIスレッド用
    private Handler handler = null;
    /**
     * Holds the tab-styling runnable last posted by updateTablayout, so onDestroy can remove it if
     * it has not run yet.
     */
    private Runnable runnable = null;

    /// ボイス再生用
    private VoicePlayer voicePlayer = null;

    /// ViewPager親用
    private CustomViewPager viewPager = null;

    /// フォント用
    private Typeface fontHeavy = null;

    /// FragmentAdapter用
    private FragmentPagerAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /// フォント設定
        fontHeavy = VariableClass.getFontHeavyTypeface(this.getApplicationContext());

        /// ステータスバーを表示しないようにする
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        /// Activityを保存
        settingActivity = this;

        /// ボイス再生用クラスを生成
        voicePlayer = VoicePlayer.newInstance(this.getApplicationContext());

        /// スクリーンの縦方向を制限
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.setContentView(R.layout.activity_setting);

        /// デバッグ関連
        VariableClass.dbg(this.getApplicationContext());

        /// 壁紙設定
        RelativeLayout settingBackground = findViewById(R.id.settingBackground);
        if(settingBackground != null){
            settingBackground.setBackground(VariableClass.commonWallpaperDrawable);
        }

        /// ヘッダー設定
        CommonHeaderView commonHeaderView = findViewById(R.id.commonHeader);
        if(commonHeaderView != null){
            commonHeaderView.setHeaderTitle(this.getString(R.string.header_title_setting));
            commonHeaderView.setBackButtonListener(this);
        }

        // UIスレッド開始
        this.updateTablayout();

        this.viewPager = findViewById(R.id.setting_viewpager);
        if(this.viewPager != null){
            viewPager.setCanFlickFlag(false);
        }

        this.adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {

                Fragment fragment;
                // Positions 0 to 2 each map to one fragment. The default branch is reached only
                // for other positions, which getCount's fixed 3 does not produce.
                switch(position) {
                    case 0:
                        fragment = SettingAlarmFragment.newInstance();
                        break;
                    case 1:
                        fragment = SettingSoineFragment.newInstance();
                        break;
                    case 2:
                        fragment = SettingEtcFragment.newInstance();
                        break;
                    default:
                        fragment = SettingAlarmFragment.newInstance();
                        break;
                }
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                Resources res = SettingActivity.this.getResources();
                CharSequence title = null;

                switch(position) {
                    case 0:
                        title = res.getString(R.string.tab_alarm);
                        break;
                    case 1:
                        // The locked state is checked each time a title is requested. After
                        // notifyDataSetChanged, TabLayout asks for titles again, so a purchase
                        // made in the shop is picked up.
                        PurchaseHistory purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();
                        if(!purchaseHistory.isSoine()){
                            final Drawable lockImage = ContextCompat.getDrawable(SettingActivity.this.getApplicationContext(), R.drawable.icn_lock);
                            // The lock icon is drawn at half its intrinsic size and the cast
                            // truncates, so a 45 x 45 icon gets 22 x 22 bounds.
                            lockImage.setBounds(0, 0, (int)(lockImage.getIntrinsicWidth() * 0.5), (int)(lockImage.getIntrinsicHeight() * 0.5));
                            SpannableString spaceStr = new SpannableString(" " + SettingActivity.this.getString(R.string.tab_soine));
                            title = spaceStr;
                            ImageSpan lockSpan = new ImageSpan(lockImage, ImageSpan.ALIGN_BASELINE);
                            // The span covers character 0 only, the space before tab_soine, so
                            // the lock image stands in front of the whole title.
                            spaceStr.setSpan(lockSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }else{
                            title = res.getString(R.string.tab_soine);
                        }
                        break;
                    case 2:
                        title = res.getString(R.string.tab_etc);
                        break;
                    default:
                        title = res.getString(R.string.tab_alarm);
                        break;
                }

                return title;
            }

            @Override
            public int getCount() {
                // Three pages only, matching the three cases in getItem and getPageTitle.
                return 3;
            }
        };

        TabLayout tabLayout = findViewById(R.id.setting_tab);
        if(this.viewPager != null){
            this.viewPager.setAdapter(adapter);
            this.viewPager.addOnPageChangeListener(this);
            if(tabLayout != null){
                tabLayout.setupWithViewPager(viewPager);
            }
        }
    }

    /**
     * タブレイアウトを更新するためのUIスレッドの実装
     */
    public void updateTablayout(){
        // Each call creates a new Handler on the calling thread and replaces runnable, so only the
        // newest posted runnable can be removed in onDestroy.
        this.handler = new Handler();
        this.handler.post(this.runnable = new Runnable(){
            @Override
            public void run() {
                /// タブの見た目設定
                TabLayout tabLayout = SettingActivity.this.findViewById(R.id.setting_tab);
                if(tabLayout != null){
                    tabLayout.setBackgroundColor(ContextCompat.getColor(SettingActivity.this.getApplicationContext(), R.color.colorAccent));
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(SettingActivity.this.getApplicationContext(), R.color.black));
                    tabLayout.setSelectedTabIndicatorHeight(15);
                    tabLayout.setPadding(0, 0, 0, 0);
                    // Tab texts are set again here, after setupWithViewPager has filled them from
                    // getPageTitle.
                    tabLayout.getTabAt(0).setText(R.string.tab_alarm);
                }

                /// 2番目のタブ（添い寝）が未購入だったらカスタムタブにしてロックアイコンを左に追加する
                PurchaseHistory purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();
                if(!purchaseHistory.isSoine()){
                    // Inflating with a null parent drops the root's layout params; only the inner
                    // tabContent TextView is used below.
                    RelativeLayout customTabLayout = (RelativeLayout) LayoutInflater.from(SettingActivity.this.settingActivity).inflate(R.layout.custom_tab, null);

                    TextView tabContent = customTabLayout.findViewById(R.id.tabContent);
                    if(tabContent != null){
                        // The leading space keeps the text apart from the lock icon placed to its
                        // left.
                        tabContent.setText(" " + SettingActivity.this.getString(R.string.setting_soine_title));
                        Drawable drawableLeft = ResourcesCompat.getDrawable(SettingActivity.this.getResources(), R.drawable.icn_lock, null);
                        if(drawableLeft != null){
                            // setCompoundDrawables uses the drawable's current bounds, so they
                            // must be set first; here they are half the intrinsic size, the same
                            // scaling as in getPageTitle.
                            drawableLeft.setBounds(0, 0, (int)(drawableLeft.getIntrinsicWidth() * 0.5), (int)(drawableLeft.getIntrinsicHeight() * 0.5));
                            tabContent.setCompoundDrawables(drawableLeft, null, null, null);
                            if(tabLayout != null){
                                tabLayout.getTabAt(1).setCustomView(tabContent);
                            }
                        }
                    }
                }else{
                    if(tabLayout != null){
                        tabLayout.getTabAt(1).setText(R.string.tab_soine);
                    }
                }
                if(tabLayout != null){
                    tabLayout.getTabAt(2).setText(R.string.tab_etc);
                }

                /// タブのフォントを変更
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                int tabsCount = vg.getChildCount();

                for (int j = 0; j < tabsCount; j++) {
                    ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);

                    int tabChildsCount = vgTab.getChildCount();

                    for (int i = 0; i < tabChildsCount; i++) {
                        View tabViewChild = vgTab.getChildAt(i);
                        if (tabViewChild instanceof TextView) {
                            TextView textView = (TextView) tabViewChild;

                            if(textView != null){
                                textView.setTypeface(fontHeavy, Typeface.NORMAL);
                                textView.setTextColor(ContextCompat.getColor(SettingActivity.this.getApplicationContext(), R.color.white));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Handler handler = new Handler();
        // Plays the setting screen's system voice 1000 ms after onPostCreate.
        handler.postDelayed(new Runnable() {
            public void run() {
                SettingActivity.this.PlaySystemVoice();
            }
        }, 1000);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Page 1 is the soine page; the other pages need no purchase check.
        if(position == 1){
            /// 2ページ目を選択した場合購入履歴をチェックしロックされていたらメッセージダイアログを出して
            /// ダイアログのボタンで1ページ目に戻し、OKならショップへ飛ぶようにする
            PurchaseHistory purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();

            if(!purchaseHistory.isSoine()){
                // This activity is the dialog listener, so OK leads to onOKClick and cancel to
                // onCancelClick.
                CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(this.getString(R.string.dialog_locked_content), CommonDialogFragment.DialogType.ok_cancel);
                commonDialogFragment.setListenerFragment(this);
                commonDialogFragment.show(this.getSupportFragmentManager(), "");
                // The voice record is the VoiceData whose id equals the R.integer.to_shop_voice
                // resource value; it is played alongside the dialog.
                final VoiceData voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", this.getResources().getInteger(R.integer.to_shop_voice)).findFirst();
                if(this.voicePlayer != null){
                    this.voicePlayer.systemVoicePlay(voiceData);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * 設定画面のシステムボイスを再生
     */
    private void PlaySystemVoice(){
        // Looks up the VoiceData whose id equals the R.integer.system_voice_setting resource
        // value, then hands it to VoicePlayer.
        final VoiceData voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", this.getResources().getInteger(R.integer.system_voice_setting)).findFirst();

        if(this.voicePlayer != null){
            this.voicePlayer.systemVoicePlay(voiceData);
        }
    }

    @Override
    public void onOKClick() {

        if(this.viewPager != null){
            // Leaves the locked page before opening the shop, so page 0 is showing when the user
            // comes back.
            this.viewPager.setCurrentItem(0);
        }

        Intent intent = new Intent(this.getApplicationContext(), ShopActivity.class);
        // Request code 821 is the value onActivityResult checks to know the shop has returned.
        startActivityForResult(intent, 821);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code is checked, so any result code from the shop triggers the refresh.
        if (821 == requestCode) {
            if(this.adapter != null){
                // notifyDataSetChanged makes the tabs rebuild their titles, and updateTablayout
                // then restores the colours, fonts and lock view that the rebuild does not keep.
                this.adapter.notifyDataSetChanged();
            }
            SettingActivity.this.updateTablayout();
        }
    }

    @Override
    public void onCancelClick() {
        if(this.viewPager != null){
            this.viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(handler != null){
            if(runnable != null){
                // Removes the tab-styling runnable if it is still queued, so it cannot run against
                // a destroyed activity.
                handler.removeCallbacks(runnable);
                runnable = null;
            }
            handler = null;
        }

        // ボイスの再生を停止
        if(this.voicePlayer != null){
            // allClear(false) is called first, and then every voice is stopped across all play
            // modes.
            this.voicePlayer.allClear(false);
            this.voicePlayer.stopAllVoices(VoicePlayer.PlayModeType.ALL);
            this.voicePlayer = null;
        }

        this.settingActivity = null;

        this.viewPager = null;
        this.fontHeavy = null;
        this.adapter = null;
    }

    /**
     * ヘッダーの戻るボタンクリック
     */
    @Override
    public void headerBack(){
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of the back key is consumed, and it finishes the activity through
        // headerBack. The key-up event and all other keys fall through to super.dispatchKeyEvent.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        this.headerBack();
                        return true;
                }
                break;
        }

        return super.dispatchKeyEvent(event);
    }
}
