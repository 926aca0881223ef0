/*
 * Hosts three swipeable pages, stamp, main and timer, in a CustomViewPager and picks which one to
 * open from how the activity was launched. onCreate builds the fragments in pager order, starts on
 * the main page, and plays a system voice whenever the pager settles on a newly selected page.
 * onResume reloads MainSetting, then sends a timer launch to page 2, the first alarm launch of a
 * day to page 0, and otherwise counts launches toward a review prompt. SharedPreferences under one
 * main key carry the timer flag, daily stamp and review counter across launches, while Realm
 * through VariableClass supplies settings and voice records. onDestroy records the last start-up
 * date and releases the player and views.
 */
package jp.dranonex.alarmIllya.startView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.crash.FirebaseCrash;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.dranonex.alarmIllya.CustomViewPager;
import jp.dranonex.alarmIllya.R;
import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.dataModel.TimerSetting;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.NotificationsUtils;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

public class MainActivity extends AppCompatActivity implements CommonDialogFragment.CommonDialogListener{

    /**
     * Shared by the page-change voices and the review prompt; released in onDestroy.
     */
    private VoicePlayer voicePlayer;
    public SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    public CustomViewPager mViewPager;
    private MainSetting mainSetting;

    /**
     * nowPageNo follows the selected page; pastPageNo is the page for which playSystemVoice last
     * acted, so it can skip repeats.
     */
    private int nowPageNo;
    private int pastPageNo;

    private StampFragment stampFragment;
    private MainFragment mainFragment;
    private TimerFragment timerFragment;

    /**
     * True only until the end of the first onResume, so the review check runs at most once per
     * activity instance.
     */
    private boolean reviewCounterFlag;

    /**
     * Stored counter value that stops the review prompt for good; any negative counter fails the
     * check in onResume.
     */
    private final int REVIEW_END = -1;
    public int getNowPageNo() { return nowPageNo; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        voicePlayer = null;
        mSectionsPagerAdapter = null;
        mViewPager = null;
        mainSetting = null;

        nowPageNo = 0;
        // Starting at the main page's index means settling on the main page first counts as no
        // change.
        pastPageNo = 1;// 開始ページ（メイン）

        stampFragment = null;
        mainFragment = null;
        timerFragment = null;

        reviewCounterFlag = true;

        VariableClass.dbg(getApplicationContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//ステータスバー消す
        // ロック画面上に表示し、キーガードを解除する
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        voicePlayer = VoicePlayer.newInstance(getApplicationContext());
        // 画面の回転をActivity内で制御
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//キーボード出さない

        //通常通知がオンになっているかチェック
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            boolean isEnabled = NotificationsUtils.isNotificationEnabled(getApplicationContext());
            //オフだったら設定へのショートカットのついたDialogを掲示する
            if (!isEnabled) {
                CommonDialogFragment settingDialog = CommonDialogFragment.newInstance(getString(R.string.dialog_notification_title), getString(R.string.dialog_notification_content), getString(R.string.dialog_notification_button_ok), getString(R.string.dialog_notification_button_ng), CommonDialogFragment.DialogType.custom);
                // This activity receives the dialog's buttons through onOKClick and onCancelClick
                // below.
                settingDialog.setListenerFragment(this);
                settingDialog.show(getSupportFragmentManager(), "");
            }
        }

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (CustomViewPager) findViewById(R.id.container);

        // スワイプでのページ切り替え可否の変更
        mViewPager.setCanFlickFlag(true);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With only three pages, a limit of 3 keeps every page's fragment alive, so none is
        // rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                nowPageNo = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Every scroll state change, including the start of a drag, cuts whatever is
                // playing; a new voice is only considered once the pager is idle.
                voicePlayer.stopAllVoices(VoicePlayer.PlayModeType.ALL);

                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        playSystemVoice();
                        break;
                }
            }
        });

        // 3 個のフラグメントをつくる
        stampFragment = StampFragment.newInstance();

        stampFragment.setCustomViewPager(mViewPager);
        mainFragment = MainFragment.newInstance();
        timerFragment = TimerFragment.newInstance();

        // 3 個のフラグメントを mSectionPagerAdapter に登録する
        mSectionsPagerAdapter.innerFragment.add(stampFragment);
        mSectionsPagerAdapter.innerFragment.add(mainFragment);
        mSectionsPagerAdapter.innerFragment.add(timerFragment);
        // Set only after the fragments are registered, since getItem reads this list.
        mViewPager.setCurrentItem(1);
    }

    private void playSystemVoice() {

        // Acts only on a change of page, so settling again on the same page plays nothing.
        if (pastPageNo != nowPageNo) {

            if (nowPageNo == 0) {
                VoiceData voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", getResources().getInteger(R.integer.system_voice_stamp)).findFirst();
                voicePlayer.systemVoicePlay(voiceData);
            }
            else if (nowPageNo != 1) {
                TimerSetting timerSetting = VariableClass.realm.where(TimerSetting.class).findFirst();

                // The timer voice plays only when the timer is fully idle: switched off, with no
                // end time and no time left; a timer with either value above zero stays silent.
                if (!timerSetting.isOnOff() && timerSetting.getEndUnixTime() <= 0 && timerSetting.getLeftTime() <= 0) {
                    VoiceData voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", getResources().getInteger(R.integer.system_voice_timer)).findFirst();
                    voicePlayer.systemVoicePlay(voiceData);
                }
            }

            pastPageNo = nowPageNo;
        }
    }

    public void updateMainSetting(){
        // Initializes Realm on demand when VariableClass holds none, so the query below has an
        // instance.
        if (VariableClass.realm == null) {
            VariableClass.allInitilize(getApplicationContext());
        }

        // Only the first MainSetting row is read; onStart's listener uses this field whenever a
        // page is selected.
        mainSetting = VariableClass.realm.where(MainSetting.class).findFirst();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered beside the listener from onCreate; it reads mainSetting, which
        // updateMainSetting fills in onResume after onStart.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (mainSetting.isRandomTopWallpaper()) {
                    // Leaving the main page with random wallpaper enabled swaps the main
                    // fragment's wallpaper while it is off screen; the cast relies on index 1
                    // holding the MainFragment.
                    if (position != 1) {
                        MainFragment mainFragment = (MainFragment) mSectionsPagerAdapter.innerFragment.get(1);
                        mainFragment.changeRandomWallpaper();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateMainSetting();

        // The timer flag is saved to preferences, so the check below also routes to the timer page
        // on later resumes while the stored flag stays true.
        boolean fromTimer = getIntent().getBooleanExtra(getString(R.string.intent_timer_receiver), false);
        SharedPreferences data = getSharedPreferences(getString(R.string.shared_preferences_main_key), Context.MODE_PRIVATE);
        if (fromTimer) {//タイマーから来たことを記録する
            SharedPreferences.Editor editor = data.edit();
            editor.putBoolean(getString(R.string.shared_preferences_from_timer), true);
            editor.commit();
        }

        boolean fromAlarm = getIntent().getBooleanExtra(getString(R.string.intent_alarm_receiver), false);
        // Extras are removed so a later resume with the same Intent does not repeat timer or alarm
        // handling.
        getIntent().removeExtra(getString(R.string.intent_timer_receiver));
        getIntent().removeExtra(getString(R.string.intent_alarm_receiver));

        //タイマー、アラームからきたかどうか勘案
        if (fromTimer || data.getBoolean(getString(R.string.shared_preferences_from_timer), false)) {
            mViewPager.setCurrentItem(2);
        } else if (fromAlarm) {
            // 0 means no alarm day has been recorded yet.
            long stamp24 = data.getLong(getString(R.string.shared_preferences_stamp24), 0L);

            //日時の取得
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);
            // Calendar.MONTH is zero-based; month and day take two digits each, so no two days give
            // the same value. The value is only compared for equality with the stored stamp.
            long nowDateLong = year * 10000 + month * 100 + day;
            // The first alarm launch on a given day sets alarmCallFlag and opens the stamp page,
            // then stores today's value so later alarm launches that day keep the current page.
            if (stamp24 == 0 || stamp24 != nowDateLong) {//次の日になってたら
                VariableClass.alarmCallFlag = true;
                mViewPager.setCurrentItem(0);

                //日次を記録
                SharedPreferences.Editor editor = data.edit();
                editor.putLong(getString(R.string.shared_preferences_stamp24), nowDateLong);
                editor.apply();
            }
        } else if (reviewCounterFlag) {//一番最初の一回だけ
            //レビューお勧めポップアップを出すフラグ
            boolean reviewAskFlag = false;
            // Counts resumes that reach this branch; REVIEW_END (-1) stops both counting and
            // prompting.
            int reviewCheckCounter = data.getInt(getString(R.string.shared_preferences_reviewCounter), 0);
            if (reviewCheckCounter >= 0) {
                reviewAskFlag = true;

                reviewCheckCounter++;
            }
            if (reviewAskFlag) {
                // Example: with a review_counter of 5, a stored 4 becomes 5 here, the dialog shows
                // and the counter is reset to 0 and saved, so counting starts over; below 5 only
                // the incremented value is saved.
                if (getResources().getInteger(R.integer.review_counter) <= reviewCheckCounter) {
                    CommonDialogFragment reviewDialog = CommonDialogFragment.newInstance(getString(R.string.review_message), getString(R.string.review_dont_show_again), CommonDialogFragment.DialogType.ok_cancel_checkbox);
                    CommonDialogFragment.CommonDialogCheckListener commonDialogCheckListener = new CommonDialogFragment.CommonDialogCheckListener() {
                        @Override
                        public void onOKClick(boolean isChecked) {
                            SharedPreferences data = getSharedPreferences(getString(R.string.shared_preferences_main_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = data.edit();
                            // Choosing OK ends prompting permanently before opening the store
                            // page.
                            editor.putInt(getString(R.string.shared_preferences_reviewCounter), REVIEW_END);
                            editor.commit();

                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.dranonex.alarmIllya");
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(i);
                        }

                        @Override
                        public void onCancelClick(boolean isChecked) {
                            //チェックされていればこれ以降は二度と表示しない
                            if (isChecked) {
                                // Only a checked cancel ends prompting; an unchecked cancel leaves
                                // the counter at the 0 saved below, so the prompt returns after
                                // another full count.
                                SharedPreferences data = getSharedPreferences(getString(R.string.shared_preferences_main_key), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = data.edit();
                                editor.putInt(getString(R.string.shared_preferences_reviewCounter), REVIEW_END);
                                editor.commit();
                            }
                        }
                    };
                    reviewDialog.setCheckListenerFragment(commonDialogCheckListener);
                    reviewDialog.show(getSupportFragmentManager(), "");
                    VoiceData voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", getResources().getInteger(R.integer.review_voice_no)).findFirst();
                    // A voice line plays together with the prompt.
                    voicePlayer.trialPlay(voiceData);
                    reviewCheckCounter = 0;

                    //ログとして記録
                    Answers.getInstance().logCustom(new CustomEvent("レビューおすすめポップアップを開いた。"));
                    FirebaseCrash.log("レビューおすすめポップアップを開いた。");
                }
                SharedPreferences.Editor editor = data.edit();
                // Written on every pass of this branch, either the incremented count or 0 after
                // the prompt; the OK and checked-cancel handlers later overwrite it with
                // REVIEW_END.
                editor.putInt(getString(R.string.shared_preferences_reviewCounter), reviewCheckCounter);
                editor.commit();
            }
        }

        //その以降のonResumeでレビュー確認が走らないようにする
        reviewCounterFlag = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stamps the current time as the last start-up date on the first MainSetting row inside a
        // transaction; results.get(0) requires at least one row.
        if (!VariableClass.realm.isInTransaction()) {
            VariableClass.realm.beginTransaction();

            RealmQuery<MainSetting> query = VariableClass.realm.where(MainSetting.class);
            RealmResults<MainSetting> results = query.findAll();
            MainSetting setting = results.get(0);
            setting.setLastStartupDate(new Date(System.currentTimeMillis()));
            VariableClass.realm.commitTransaction();
        }else{
            VariableClass.realm.commitTransaction();
        }

        if (voicePlayer != null) {
            // The player is cleared before its reference is dropped.
            voicePlayer.allClear(false);
            voicePlayer = null;
        }

        mSectionsPagerAdapter = null;
        mainFragment = null;
        stampFragment = null;
        timerFragment = null;
        mViewPager = null;

        if (mainFragment != null) {
            mainSetting.removeAllChangeListeners();
            mainSetting = null;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the primary sections of the activity.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        //  Fragment を格納する ArrayList
        public List<Fragment> innerFragment = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        //  Fragment を返す。 複数のときはポジションで判断
        @Override
        public Fragment getItem(int position) {
            return innerFragment.get(position);
        }

        //  ぺージ数を返すメソッド
        @Override
        public int getCount() {
            // Fixed at three, matching the three fragments added in onCreate; getItem reads the
            // list directly by position.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles.
            return "";
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        // As in the start-up screens, only Back's key-down is consumed.
        if (action == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Backボタン無効
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    //通知の設定へ移動。
    @Override
    public void onOKClick() {
        //ダイアログokならアプリの設定画面に遷移
        Intent i = new Intent();
        // Opens this app's system details screen, where notifications can be switched on; the
        // flags start it in a separate task kept out of recents and history.
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(i);
    }

    @Override
    public void onCancelClick() {
        //何もしない
    }

}
