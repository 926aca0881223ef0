/*
 * Shows a three-page voice picker for an alarm setting: one page for the default voices and one
 * page each for two purchasable packs. Each page is a SettingVoiceSetFragment built with the voice
 * number passed in the starting Intent. onCreate wires the pager, its tabs and this activity as
 * page listener, then opens the page that matches the category of the current voice. Selecting a
 * pack page that the first PurchaseHistory record marks as unbought shows a lock dialog and plays
 * a shop voice. playSound previews a voice, lighting its button until a timer set to the voice's
 * length resets it, and backActivity stops playback and returns the chosen voice id as the result.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import java.util.Timer;
import java.util.TimerTask;

import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

public class SettingVoiceSetActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener,
        CommonHeaderView.CommonHeaderViewListener,
        CommonDialogFragment.CommonDialogListener{
    /**
     * Holds this activity for the posted Runnable in onCreate, where a plain this would be the
     * Runnable; it is the context used to inflate the custom lock tabs.
     */
    SettingVoiceSetActivity activity;
    private Typeface            fontHeavy;

    /**
     * Preview timer. onCreate creates one so that timerCancel and backActivity can cancel it
     * before any preview has run; playSound replaces it each time, because a cancelled Timer
     * cannot schedule again.
     */
    private Timer timer = null;
    /**
     * Created on the main thread in onCreate; UndoImageButtonTimerTask posts to it so the button
     * image is changed on the UI thread and not on the Timer's own thread.
     */
    private Handler mHandler = null;
    private ImageButton undoImageButton = null;  //ここに、直前に叩かれたimagebuttonが、設定される。
    /**
     * Task of the current timer; a new one is made for each preview, because a TimerTask can be
     * scheduled only once.
     */
    private UndoImageButtonTimerTask undoImageButtonTimerTask;

    private VoicePlayer voicePlayer;

    private Handler handler = null;
    private Runnable runnable = null;
    private ViewPager viewPager = null;

    Drawable myDrawable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Loaded here, before the posted Runnable and the tab font loop read it.
        fontHeavy = VariableClass.getFontHeavyTypeface(getApplicationContext());

        VariableClass.dbg(this.getApplicationContext());
        voicePlayer = VoicePlayer.newInstance(this.getApplicationContext());
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_setting_voice_set);

        LinearLayout setVoiceSetBackground = (LinearLayout) findViewById(R.id.setVoiceSetBackground);
        setVoiceSetBackground.setBackground(VariableClass.commonWallpaperDrawable);

        ////////////////////////////////////////////
        //ActionBar部分
        CommonHeaderView commonHeaderView = (CommonHeaderView) findViewById(R.id.commonHeader);
        commonHeaderView.setHeaderTitle(getString(R.string.header_title_voice));
        commonHeaderView.setBackButtonListener(this);
        ////////////////////////////////////////////

        activity = this;

        timer = new Timer();
        mHandler = new Handler();
        undoImageButtonTimerTask = new UndoImageButtonTimerTask();

        Intent intent = getIntent();
        // Id of the voice now set on the alarm, or 0 when the extra is missing; it is final
        // because the adapter's getItem captures it and passes it to every page fragment.
        final int nowSetVoiceNo =
                intent.getIntExtra(getString(R.string.intent_selected_voiceNo),0);

        handler = new Handler();
        // Posted so it runs after onCreate returns, when setupWithViewPager below has built the
        // three tabs from the adapter. That call rebuilds the tabs from getPageTitle, so text or
        // custom views set before it would be lost.
        handler.post(runnable = new Runnable() {
            @Override
            public void run() {
                TabLayout tabLayout = (TabLayout) findViewById(R.id.setting_voice_tab);
                tabLayout.setTabTextColors(
                        ContextCompat.getColor(getApplicationContext(), R.color.colorAccent),
                        ContextCompat.getColor(getApplicationContext(), android.R.color.black));
                tabLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.header_pale));
                tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(),R.color.bar_yellow));
                tabLayout.setSelectedTabIndicatorHeight(15);
                tabLayout.setPadding(0, 0, 0, 0);



                // Replaces the title that setupWithViewPager took from getPageTitle.
                tabLayout.getTabAt(0).setText(R.string.tab_default_voice);

                // Read once here for both pack tabs; unbought packs get a lock icon, bought packs
                // get plain text.
                PurchaseHistory purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();
                if(!purchaseHistory.isIfPack01()){
                    // Builds a custom tab view whose TextView carries the lock icon left of the
                    // label, with a leading space between them.
                    RelativeLayout customTabLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
                    TextView tabContent = (TextView) customTabLayout.findViewById(R.id.tabContent);
                    tabContent.setText(" " + getString(R.string.tab_ifPack1));

                    Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.icn_lock, null);
                    // The icon is drawn at half its intrinsic size, truncated by the int cast; for
                    // example a 45 by 45 pixel icon gets bounds 0, 0, 22, 22.
                    icon.setBounds(0, 0, (int)(icon.getIntrinsicWidth() * 0.5), (int)(icon.getIntrinsicHeight() * 0.5));
                    tabContent.setCompoundDrawables(icon, null, null, null);

                    tabLayout.getTabAt(1).setCustomView(tabContent);
                } else {
                    // A bought pack gets a plain label, which drops the lock span that
                    // getPageTitle put in the title.
                    tabLayout.getTabAt(1).setText(R.string.tab_ifPack1);
                }

                if(!purchaseHistory.isIfPack02()){
                    RelativeLayout customTabLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
                    TextView tabContent = (TextView) customTabLayout.findViewById(R.id.tabContent);
                    tabContent.setText(" " + getString(R.string.tab_ifPack2));

                    Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.icn_lock, null);
                    icon.setBounds(0, 0, (int)(icon.getIntrinsicWidth() * 0.5), (int)(icon.getIntrinsicHeight() * 0.5));
                    tabContent.setCompoundDrawables(icon, null, null, null);

                    tabLayout.getTabAt(2).setCustomView(tabContent);
                } else {
                    tabLayout.getTabAt(2).setText(R.string.tab_ifPack2);
                }

                // tabのフォント変更
                ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
                // Walks the TabLayout's first child, the strip that holds one view per tab, and
                // sets fontHeavy on each TextView that is a direct child of a tab view; deeper
                // views are not visited.
                int tabsCount = vg.getChildCount();
                for (int j = 0; j < tabsCount; j++) {
                    ViewGroup vgTab = (ViewGroup)vg.getChildAt(j);
                    int tabChildsCount = vgTab.getChildCount();
                    for (int i = 0; i < tabChildsCount; i++) {
                        View tabViewChild = vgTab.getChildAt(i);
                        if (tabViewChild instanceof TextView) {
                            TextView textView = (TextView) tabViewChild;
                            textView.setTypeface(fontHeavy, Typeface.NORMAL);
                        }
                    }
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.setting_voice_viewpager);
        // FragmentPagerAdapter keeps the fragments it gets from getItem in the fragment manager,
        // so getItem runs only for a page that has not been created yet.
        FragmentPagerAdapter adapter =
                new FragmentPagerAdapter(getSupportFragmentManager()) {
                    @Override
                    public Fragment getItem(int position) {
                        SettingVoiceSetFragment fragment;

                        // Maps the page to a voice category: 0 is the default voices, 1 is the
                        // first pack, 2 is the second pack; any other position falls back to the
                        // default category.
                        switch(position){
                            case 0:
                                fragment =
                                        SettingVoiceSetFragment.newInstance(nowSetVoiceNo,VoiceData.VOICE_CATEGORY_DEFAULT);
                                break;
                            case 1:
                                fragment =
                                        SettingVoiceSetFragment.newInstance(nowSetVoiceNo,VoiceData.VOICE_CATEGORY_IFPACK1);
                                break;
                            case 2:
                                fragment =
                                        SettingVoiceSetFragment.newInstance(nowSetVoiceNo,VoiceData.VOICE_CATEGORY_IFPACK2);
                                break;
                            default:
                                fragment =
                                        SettingVoiceSetFragment.newInstance(nowSetVoiceNo,VoiceData.VOICE_CATEGORY_DEFAULT);
                                break;
                        }

                        return fragment;
                    }

                    @Override
                    public int getCount() {
                        // Must stay 3, since the posted Runnable addresses tabs 0 to 2 with
                        // getTabAt and the switch above has a page for each.
                        return 3;
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {

                        Resources res = getResources();
                        switch(position){
                            case 0:
                                return res.getString(R.string.tab_default_voice);
                            case 1:
                                myDrawable = getResources().getDrawable(R.drawable.icn_lock);

                                SpannableStringBuilder sb = new SpannableStringBuilder("   " + res.getString(R.string.tab_ifPack1));

                                try {
                                    myDrawable.setBounds(5, 5, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());

                                    ImageSpan imgSpan = new ImageSpan(getApplicationContext(), R.drawable.icn_lock);

                                    // The span covers only index 0, so the lock image replaces the
                                    // first space and the two spaces after it pad the icon from
                                    // the label.
                                    sb.setSpan(imgSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } catch (Exception e){

                                }
                                return sb;
                            case 2:
                                myDrawable = getResources().getDrawable(R.drawable.icn_lock);

                                SpannableStringBuilder sb2 = new SpannableStringBuilder("   " + res.getString(R.string.tab_ifPack2));

                                try {
                                    myDrawable.setBounds(5, 5, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());

                                    ImageSpan imgSpan = new ImageSpan(getApplicationContext(), R.drawable.icn_lock);

                                    sb2.setSpan(imgSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } catch (Exception e){

                                }
                                return sb2;
                            default:
                                return res.getString(R.string.tab_default_voice);
                        }

                    }

                };

        TabLayout tabLayout = (TabLayout) findViewById(R.id.setting_voice_tab);

        // The adapter must be set before setupWithViewPager so the tabs are built from its three
        // titles; the page listener is added before the setCurrentItem calls below so they run
        // through onPageSelected.
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);

        // 遷移先から声の種別を取得
        VoiceData selectedVoiceData = VariableClass.realm.where(VoiceData.class)
                .equalTo("id",nowSetVoiceNo)
                .findFirst();

        // Categories 1001, 1006 and 1007 open page 0; 1003 opens page 1; 1004 opens page 2. For
        // 1002, 1005 and any other value a report is sent and the pager stays on page 0. The page
        // listener is added above, before this switch, so opening a locked pack page here already
        // shows the lock dialog.
        int selectedCategoryID = selectedVoiceData.getCategoryID();

        if(selectedCategoryID == VoiceData.VOICE_CATEGORY_DEFAULT){
            viewPager.setCurrentItem(0);
        } else if (selectedCategoryID == VoiceData.VOICE_CATEGORY_SYSTEM){
            // アラーム選択時に、アラーム用の一覧は見つかるわけないので、クラッシュレポートする。
            FirebaseCrash.report(new Exception("ボイス一覧表示で想定しないcategoryが指定された。1002"));
        } else if (selectedCategoryID == VoiceData.VOICE_CATEGORY_IFPACK1){
            viewPager.setCurrentItem(1);
        } else if (selectedCategoryID == VoiceData.VOICE_CATEGORY_IFPACK2){
            viewPager.setCurrentItem(2);
        } else if (selectedCategoryID == VoiceData.VOICE_CATEGORY_SOINE){
            FirebaseCrash.report(new Exception("ボイス一覧表示で想定しないcategoryが指定された。1005"));
        } else if (selectedCategoryID == VoiceData.VOICE_CATEGORY_DEFAULT_ADD1) {
            viewPager.setCurrentItem(0);
        } else if (selectedCategoryID == VoiceData.VOICE_CATEGORY_DEFAULT_ADD2) {
            viewPager.setCurrentItem(0);
        } else {
            FirebaseCrash.report(new Exception("ボイス一覧表示で想定しないcategoryが指定された。default"));
        }


    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d("タップ","onPageScrolled");
    }

    @Override
    public void onPageSelected(int position) {
        // Runs when the user swipes or taps a tab, or when setCurrentItem changes the page. For
        // page 1 or 2 whose pack is unbought it shows an OK/Cancel lock dialog with this activity
        // as listener and plays the shop voice; both dialog buttons return the pager to page 0.
        Log.d("タップ","onPageSelected position = " + String.valueOf(position));

        // 課金していないなら、ここでダイアログを出しつつ、ショップへの導線を作る
        if(position == 1 ||position == 2) {
            // Queried on each selection, so the check uses the purchase state at that moment
            // rather than the one read in onCreate.
            PurchaseHistory purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();

            if(position == 1) {
                if (!purchaseHistory.isIfPack01()) {

                    CommonDialogFragment commonDialogFragment
                            = CommonDialogFragment.newInstance(
                            getString(R.string.dialog_locked_content),
                            CommonDialogFragment.DialogType.ok_cancel
                    );
                    commonDialogFragment.setListenerFragment(this);
                    commonDialogFragment.show(getSupportFragmentManager(), "");

                    // The shop voice is found by the id held in the integer resource
                    // to_shop_voice.
                    VoiceData voiceData = VariableClass.realm.where(VoiceData.class)
                            .equalTo("id", getResources().getInteger(R.integer.to_shop_voice))
                            .findFirst();
                    voicePlayer.systemVoicePlay(voiceData);
                }
            }

            if(position == 2) {
                if (!purchaseHistory.isIfPack02()) {

                    CommonDialogFragment commonDialogFragment
                            = CommonDialogFragment.newInstance(
                            getString(R.string.dialog_locked_content),
                            CommonDialogFragment.DialogType.ok_cancel
                    );
                    commonDialogFragment.setListenerFragment(this);
                    commonDialogFragment.show(getSupportFragmentManager(), "");

                    VoiceData voiceData = VariableClass.realm.where(VoiceData.class)
                            .equalTo("id", getResources().getInteger(R.integer.to_shop_voice))
                            .findFirst();
                    voicePlayer.systemVoicePlay(voiceData);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d("タップ","onPageScrolled state = " + String.valueOf(state));
    }

    // Fragmentから呼ばれる、実際の再生処理順番設定処理。
    public void playSound(VoiceData voiceData, ImageButton imageButton){
        // Cancels any pending reset and restores the previously lit button, so only one button at
        // a time shows the playing image. It then lights this button, remembers it for the reset,
        // starts playback and schedules the reset for the voice's length; any exception is only
        // printed.
        timerCancel();  //他のボタンが再生中なら、pauseさせる処理をばさっとする。

        try {
            // A new timer is needed because timerCancel has just cancelled the old one; true makes
            // its thread a daemon.
            timer = new Timer(true);
            undoImageButtonTimerTask = new UndoImageButtonTimerTask();

            imageButton.setImageResource(R.drawable.btn_play_on);
            undoImageButton = imageButton;

            voicePlayer.trialPlay(voiceData);

            int soundTime = voiceData.getTime();

            // getTime is taken as seconds and converted to milliseconds; for example a time of 4
            // schedules the reset after 4000 ms.
            timer.schedule(undoImageButtonTimerTask,soundTime * 1000);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //再生タイマーを解放し、直前のボタン表示を戻す関数。
    private void timerCancel(){
        // Cancelling drops the pending reset, so it can no longer fire later and reset a button
        // that belongs to a newer preview.
        timer.cancel();

        if(undoImageButton != null) {
            undoImageButton.setImageResource(R.drawable.btn_play_off);
            undoImageButton = null;
        }
    }

    // 再生時間が過ぎたら、ボタン表示を戻す。
    public class UndoImageButtonTimerTask extends TimerTask{
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    // Cancelling ends the timer's thread; the next preview makes a new Timer.
                    timer.cancel();

                    if(undoImageButton != null) {
                        undoImageButton.setImageResource(R.drawable.btn_play_off);
                        undoImageButton = null;
                    }
                }
            });
        }
    }

    //ヘッダーから戻るを要求されたときの動作。
    @Override
    public void headerBack(){
        // 0 means nothing was selected, so backActivity finishes without setting a result.
        backActivity(0);
    }

    // ダイアログのOKボタンの場合に、ショップへ遷移する。
    @Override
    public void onOKClick() {
        // タブを戻す
        viewPager.setCurrentItem(0);
        Intent intent = new Intent(getApplicationContext(),ShopActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCancelClick() {
        // タブを戻す
        viewPager.setCurrentItem(0);
    }


    // ここからが、戻る処理で、選択されたものがある場合は、選択したボイスのIDを付けて、戻る。
    public void backActivity(int selectedVoiceNo){
        // Stops playback and the preview timer before the screen closes, so no voice keeps playing
        // and no timer thread is left after it.
        voicePlayer.stopAllVoices(VoicePlayer.PlayModeType.ALL);
        timer.cancel();

        // An id of 0 is treated as no selection: no result is set, and the caller receives the
        // default canceled result.
        if(selectedVoiceNo != 0) {

            //渡す値があるので、Intentに格納する。
            Intent intent = new Intent();

            intent.putExtra(getString(R.string.intent_setting_alarm),selectedVoiceNo);
            // The result code is the integer resource result_code_alarm_setting, and the chosen
            // voice id travels under the intent_setting_alarm key.
            this.setResult(this.getResources().getInteger(R.integer.result_code_alarm_setting), intent);
        }

        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // A back key press is consumed on ACTION_DOWN and routed to headerBack, so the system back
        // button behaves like the header's back button; every other key and action goes to super.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_BACK:
                    headerBack();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

}
