/*
 * Runs the countdown-timer screen. A 24-hour TimePicker chooses a duration, one button cycles
 * through start, pause and resume, a cancel button resets, and a list picks three voices for the
 * timer. Timer state lives in the first TimerSetting row in Realm as onOff, endUnixTime and
 * leftTime: running is on with an end time, paused is off with a remaining time, and idle is off
 * with both zero. Each button handler rewrites those fields in one transaction, swaps the picker
 * and the time text, replaces the CountDown and passes the duration to VariableClass.
 * loadCountdown rebuilds the screen from the stored row whenever the view is created or resumed.
 */
package jp.dranonex.alarmIllya.startView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.crash.FirebaseCrash;

import io.realm.RealmResults;

import jp.dranonex.alarmIllya.CommonHeaderView;
import jp.dranonex.alarmIllya.R;
import jp.dranonex.alarmIllya.SettingVoiceSetActivity;
import jp.dranonex.alarmIllya.TimerAdapter;
import jp.dranonex.alarmIllya.dataModel.TimerSetting;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.CountDown;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

public class TimerFragment extends Fragment {

    //リスト内項目
    final int CELL_VOICE1 = 1;
    /**
     * Together with CELL_VOICE1, these are ListView positions that open the voice picker. Position
     * 1 maps to selectedVoiceIndex 0, 2 maps to 1 and 3 maps to 2, and a tap at any other position
     * opens nothing.
     */
    final int CELL_VOICE2 = 2;
    final int CELL_VOICE3 = 3;

    //タイマーのシステム音声
    enum TimerSystemVoice {
        /**
         * PlaySystemVoice maps each value to an integer resource holding a VoiceData id.
         * updateCountDownTextView picks a LEFT_ value when the whole remaining seconds equal that
         * count.
         */
        TIMER_START, LEFT_30, LEFT_10, LEFT_5, LEFT_4, LEFT_3, LEFT_2, LEFT_1
    }

    //カウントダウンのスタートストップボタンの状態
    private enum START_BUTTON_STATE {
        /**
         * The start button's tag stores the ordinal of one of these (0, 1 or 2), and the click
         * listener parses it back. START means idle, so a tap starts from the picker. PAUSE means
         * running, so a tap pauses. RESUME means paused, so a tap resumes.
         */
        START, PAUSE, RESUME
    }

    private TimerAdapter timerAdapter = null;   //タイマー設定の一覧に使用するアダプタ
    private ListView listView = null;   //タイマー設定の一覧
    /**
     * Created on the main thread in onCreateView. updateCountDownTextView and onActivityResult
     * post to it, so both need onCreateView to have run first.
     */
    private Handler handler = null;     //タイマーカウントの増分初回実行用
    /**
     * Holds only the voice-text task posted from onActivityResult, so onDestroy can remove it if
     * it has not run yet.
     */
    private Runnable runnable = null;   //タイマーカウントの増分初回実行用
    /**
     * Set by the list click before the voice screen opens and read when its result returns, so the
     * same slot (0 to 2) is written and redrawn.
     */
    private int selectedVoiceIndex = 0; //選択した音声

    private TimePicker timePicker = null;   //時間指定ピッカー
    private TextView timeTextView = null;   //進行状況テキストビュー
    private View rootView = null;   //タイマー画面
    private CountDown countDown = null; //カウントダウン
    /**
     * A managed Realm object refreshed by updateTimerSetting. Its setters are only called inside a
     * Realm transaction, which is why each handler wraps them in begin and commit.
     */
    private TimerSetting timerSetting = null;  //タイマーデータ
    private TextView startButtonText = null;    //スタート・ポーズボタンのテキスト
    private TextView cancelButtonText = null;   //キャンセルボタンのテキスト
    private ImageButton startPauseButton = null;    //スタートポーズボタンのスタート状態のポーズ状態の管理
    private VoicePlayer voicePlayer = null;     //音声プレイヤー
    private Typeface fontHeavy = null;   //フォント


    /**
     * Cache used by newInstance. The constructor clears it, so any construction drops the cached
     * reference, and newInstance stores the new object after its constructor returns.
     */
    private static TimerFragment timerFragment = null;

    public TimerFragment() {
        //保持しているインスタンスをリセット
        timerFragment = null;
    }

    /**
     * Returns the cached fragment if there is one, otherwise builds one and caches it. Repeated
     * calls return the same object until a constructor runs again.
     */
    public static TimerFragment newInstance() {
        //　自分のインスタンスを生成
        if(timerFragment == null) {
            timerFragment = new TimerFragment();
        }
        return timerFragment;
    }

    @Override
    public void onResume() {
        // The row and the screen are re-read on every resume, so the buttons match whatever state
        // is stored at that moment.
        super.onResume();

        //アラームデータを保持
        updateTimerSetting();

        //カウントダウン状態を反映
        loadCountdown();

        //タイマー終了通知を受け取っていたら、ポップアップを表示する
        SharedPreferences data = this.getContext().getSharedPreferences(getString(R.string.shared_preferences_main_key),
                Context.MODE_PRIVATE
        );
        // A stored flag marks a finished timer. When it is true, the popup and the end voice play
        // and the flag is written back as false, so one finish shows the popup once. apply writes
        // the change asynchronously.
        if(data.getBoolean(getString(R.string.shared_preferences_from_timer), false)) {
            //タイムアップポップアップ表示・音声再生
            timeUpTimer();

            //通知を取得済み
            SharedPreferences.Editor editor = data.edit();
            editor.putBoolean(getString(R.string.shared_preferences_from_timer), false);
            editor.apply();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //カウントダウンを解除
        if(countDown != null) {
            // Only the ticking CountDown stops here, and Realm keeps the end time. The next
            // onResume runs loadCountdown, which builds a fresh CountDown from that end time, so
            // the time spent off screen is counted.
            countDown.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // タイマーを選択した時のActivity

        VariableClass.dbg(getContext());

        //ビューの指定
        rootView = inflater.inflate(R.layout.fragment_timer, container, false);

        RelativeLayout timerBackground = rootView.findViewById(R.id.timerBackground);
        if(timerBackground != null) {
            timerBackground.setBackground(VariableClass.commonWallpaperDrawable);
        }

        voicePlayer = VoicePlayer.newInstance(getContext());

        //ちょっとだけ待って描画
        handler = new Handler();

        timePicker = rootView.findViewById(R.id.timer_timePicker);
        if(timePicker != null) {
            // Saving is turned off so the framework does not restore an earlier picker value over
            // the 0:01 default set below.
            timePicker.setSaveFromParentEnabled(false);
            timePicker.setSaveEnabled(false);
            // Releases before M only have setCurrentHour and setCurrentMinute, so each read and
            // write of the picker branches on the SDK level.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
                timePicker.setCurrentHour(0);
                timePicker.setCurrentMinute(1);
            } else {
                timePicker.setHour(0);
                timePicker.setMinute(1);
            }
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    // Blocks a zero duration. Whenever the picker lands on 0:00 it is moved to
                    // 0:59, so scrolling the minutes down from 0:01 jumps to 59 minutes rather
                    // than zero.
                    if(hourOfDay == 0 && minute == 0) {
                        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
                            view.setCurrentHour(0);
                            view.setCurrentMinute(59);
                        } else {
                            view.setHour(0);
                            view.setMinute(59);
                        }
                    }
                }
            });
            // With the 24-hour view the hour field works as 0 to 23 hours of duration, so the
            // longest timer is 23:59.
            timePicker.setIs24HourView(true);
        }

        //各種インスタンス
        timeTextView = rootView.findViewById(R.id.timer_mainTimeTextview);
        startButtonText = rootView.findViewById(R.id.timer_startText);
        cancelButtonText = rootView.findViewById(R.id.timer_cancelText);

        //フォントを取得
        fontHeavy = VariableClass.getFontHeavyTypeface(getContext());
        startButtonText.setTypeface(fontHeavy);
        cancelButtonText.setTypeface(fontHeavy);

        //共通ヘッダー
        CommonHeaderView commonHeaderView = rootView.findViewById(R.id.commonHeader);
        if(commonHeaderView != null) {
            commonHeaderView.setHeaderTitle(getString(R.string.header_title_timer));
            commonHeaderView.setBackButtonDisable(true);
        }

        //すたーと・ぽーずボタン
        startPauseButton = rootView.findViewById(R.id.timer_startButton);
        if(startPauseButton != null) {
            startPauseButton.setTag(START_BUTTON_STATE.START.ordinal());
            startPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //TimerSettingの値を最新に
                        updateTimerSetting();

                        // The tag is stored as an Integer and compared through its string form.
                        // The branch taken depends only on the ordinal the previous handler left
                        // in the tag.
                        if(Integer.parseInt(startPauseButton.getTag().toString()) == START_BUTTON_STATE.START.ordinal()) {
                            //スタート状態の時はスタート
                            tapStartButton_start(startPauseButton);
                        } else if (Integer.parseInt(startPauseButton.getTag().toString()) == START_BUTTON_STATE.PAUSE.ordinal()) {
                            //ポーズボタンのときはポーズ・再開ボタンになる
                            tapStartButton_pause(startPauseButton);
                        } else if(Integer.parseInt(startPauseButton.getTag().toString()) == START_BUTTON_STATE.RESUME.ordinal()) {
                            //再開状態の時
                            tapStartButton_resume(startPauseButton);
                        } else {
                            //キャンセル状態の時はキャンセルフラグ
                            tapCancelButton(startPauseButton);
                        }
                    }

            });
        }

        //きゃんせるボタン
        ImageButton cancelButton = rootView.findViewById(R.id.timer_cancelButton);
        if(cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The start button is passed in so the cancel handler can reset its tag to
                    // START.
                    tapCancelButton(startPauseButton);
                }
            });
        }

        //リストビュー
        timerAdapter = new TimerAdapter(getContext(), getActivity());

        listView = rootView.findViewById(R.id.timer_listview);
        if(listView != null) {
            listView.setAdapter(timerAdapter);
            listView.setItemsCanFocus(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //タイマーなので、ランダム音声設定は不可
                    TimerSetting timerSetting = VariableClass.realm.where(TimerSetting.class).findFirst();

                    // When the stored setting uses random voices, taps are ignored, so no slot can
                    // be chosen.
                    if(!timerSetting.isRandomVoice()) {
                        if (position == CELL_VOICE1) {
                            //セルの項目番号を保持
                            selectedVoiceIndex = 0;

                            //アラーム設定画面を開く
                            Intent intent = new Intent(getContext(), SettingVoiceSetActivity.class);
                            intent.putExtra(getString(R.string.intent_selected_voiceNo), timerSetting.getTimerVoice1No());
                            // The request code sent here is the same resource integer that
                            // onActivityResult compares with the result code.
                            startActivityForResult(intent, getResources().getInteger(R.integer.result_code_alarm_setting));
                        } else if (position == CELL_VOICE2) {
                            //セルの項目番号を保持
                            selectedVoiceIndex = 1;

                            //アラーム設定画面を開く
                            Intent intent = new Intent(getContext(), SettingVoiceSetActivity.class);
                            intent.putExtra(getString(R.string.intent_selected_voiceNo), timerSetting.getTimerVoice2No());
                            startActivityForResult(intent, getResources().getInteger(R.integer.result_code_alarm_setting));
                        } else if (position == CELL_VOICE3) {
                            //セルの項目番号を保持
                            selectedVoiceIndex = 2;

                            //アラーム設定画面を開く
                            Intent intent = new Intent(getContext(), SettingVoiceSetActivity.class);
                            intent.putExtra(getString(R.string.intent_selected_voiceNo), timerSetting.getTimerVoice3No());
                            startActivityForResult(intent, getResources().getInteger(R.integer.result_code_alarm_setting));
                        }
                    }
                }
            });
        }

        // loadCountdown then restores the buttons and text from the stored row. It relies on every
        // view field above already being assigned.
        timeTextView = rootView.findViewById(R.id.timer_mainTimeTextview);

        //タイマーのカウントダウン状態に合わせて表示の反映
        loadCountdown();

        return rootView;
    }

    //スタートボタンを押下した際（カウントダウン中でない状態）の処理
    private void tapStartButton_start(ImageButton startPauseButton) {
        // From this point the same button's next tap pauses.
        startPauseButton.setTag(START_BUTTON_STATE.PAUSE.ordinal());

        long hour, minute;

        //ピッカーで指定された時間を取得
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        } else {
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        }

        //カウントダウンの終了時刻を算出
        long endUnixTime = (hour * 60 * 60 + minute * 60) * 1000 + System.currentTimeMillis();
        if(hour == 0 && minute == 0) {
            //時間が0なので何もしない
            return;
        }

        //未確定のトランザクションを確定
        if(VariableClass.realm.isInTransaction()) {
            VariableClass.realm.commitTransaction();
        }

        //アラーム状態を更新する
        VariableClass.realm.beginTransaction();
        // Running state: on, end time set and leftTime cleared. loadCountdown recognises exactly
        // this combination.
        if(timerSetting != null) {
            timerSetting.setOnOff(true);
            timerSetting.setLeftTime(0);
            timerSetting.setEndUnixTime(endUnixTime);
        }
        VariableClass.realm.commitTransaction();

        if(startButtonText != null) {
            //スタートボタンがポーズになる
            startButtonText.setText(getString(R.string.timer_pause));
        }

        if(cancelButtonText != null) {
            //キャンセルボタンはキャンセルのまま
            cancelButtonText.setText(getString(R.string.timer_cancel));
        }

        if(timePicker != null) {
            //CountDownの時間バーを非表示に
            timePicker.setVisibility(View.INVISIBLE);
        }

        if(timeTextView != null) {
            //テキストだけ表示に
            timeTextView.setVisibility(View.VISIBLE);
        }

        // The old CountDown is cancelled first, so only one is ever ticking.
        if (countDown != null) {
            //カウントダウン中だったら止めてもとに戻す
            countDown.cancel();
            countDown = null;
        }

        //カウントダウンスレッド設定
        countDown = new CountDown(hour * 60 * 60 * 1000 + minute * 60 * 1000, 1000);
        if (countDown != null) {
            countDown.setTimerFragment(TimerFragment.this);
            countDown.start();
        }

        // The duration passes in whole seconds, for example 5400 for 1:30.
        VariableClass.setTimerData(getContext(), (int) (hour * 60 * 60 + minute * 60));

        // Plays the spoken start cue after the countdown begins.
        PlaySystemVoice(TimerSystemVoice.TIMER_START);
    }

    //カウントダウン中にポーズボタンを押した時
    private void tapStartButton_pause(ImageButton startPauseButton) {
        //ボタンのタグをリジュームに与える
        if (startPauseButton != null) {
            startPauseButton.setTag(START_BUTTON_STATE.RESUME.ordinal());
        }

        //終了時刻から残り時間を割り出し
        long nowUnixTime = System.currentTimeMillis();
        long endUnixTime = timerSetting.getEndUnixTime();
        // Remaining milliseconds. This is zero or negative if the end time has already passed, and
        // the display later clamps that to 00:00:00.
        long leftTime = endUnixTime - nowUnixTime;

        //未確定のトランザクションを確定
        if (VariableClass.realm.isInTransaction()) {
            VariableClass.realm.commitTransaction();
        }

        //アラーム状態を更新する
        VariableClass.realm.beginTransaction();
        // Paused state: off, remaining time stored and end time cleared. loadCountdown later shows
        // this through displayLeftTime.
        if (timerSetting != null) {
            timerSetting.setOnOff(false);
            timerSetting.setLeftTime(leftTime);
            timerSetting.setEndUnixTime(0);
        }
        VariableClass.realm.commitTransaction();

        if (startButtonText != null) {
            //スタートボタンが再開になる
            startButtonText.setText(getString(R.string.timer_resume));
        }

        if (cancelButtonText != null) {
            //キャンセルボタンはキャンセルのまま
            cancelButtonText.setText(getString(R.string.timer_cancel));
        }

        if (timePicker != null) {
            //CountDownの時間バーを非表示に
            timePicker.setVisibility(View.INVISIBLE);
        }

        if (timeTextView != null) {
            //テキストだけ表示に
            timeTextView.setVisibility(View.VISIBLE);
        }

        if (countDown != null) {
            //カウントダウン中だったら止めてもとに戻す
            countDown.cancel();
            countDown = null;
        }

        // cancelTimerData runs wherever counting stops: here, in tapCancelButton and in
        // displayLeftTime.
        VariableClass.cancelTimerData(getActivity());
    }

    /**
     * Public. Besides the button, loadCountdown calls it right after tapStartButton_pause to
     * rebuild a running countdown from a stored end time.
     */
    public void tapStartButton_resume(ImageButton startPauseButton) {
        //ボタンのタグをポーズに与える
        startPauseButton.setTag(START_BUTTON_STATE.PAUSE.ordinal());

        //残り時間から終了時刻を割り出し
        long nowUnixTime = System.currentTimeMillis();
        // New end time = now + stored remaining time. For example, a pause with 90,500 ms left
        // gives now + 90,500.
        long endUnixTime = nowUnixTime + timerSetting.getLeftTime();

        if (VariableClass.realm.isInTransaction()) {
            VariableClass.realm.commitTransaction();
        }

        //アラーム状態を更新する
        VariableClass.realm.beginTransaction();
        if (timerSetting != null) {
            timerSetting.setOnOff(true);
            timerSetting.setLeftTime(0);
            timerSetting.setEndUnixTime(endUnixTime);
        }
        VariableClass.realm.commitTransaction();

        if (startButtonText != null) {
            //スタートボタンがポーズになる
            startButtonText.setText(getString(R.string.timer_pause));
        }

        if (cancelButtonText != null) {
            //キャンセルボタンはキャンセルのまま
            cancelButtonText.setText(getString(R.string.timer_cancel));
        }

        if (timePicker != null) {
            //CountDownの時間バーを非表示に
            timePicker.setVisibility(View.INVISIBLE);
        }

        if (timeTextView != null) {
            //テキストだけ表示に
            timeTextView.setVisibility(View.VISIBLE);
        }

        if (countDown != null) {
            //カウントダウン中だったら止めてもとに戻す
            countDown.cancel();
            countDown = null;
        }

        //カウントダウンスレッド設定
        long leftTimeSecond = (endUnixTime - nowUnixTime) / 1000;
        long hour = (leftTimeSecond / 60 / 60);
        long minute = (leftTimeSecond - (hour * 60 * 60)) / 60;
        long second = leftTimeSecond - (hour * 60 * 60) - (minute * 60);

        //負数や0の処理
        if(leftTimeSecond <= 0) {
            hour = 0;
            minute = 0;
            second = 0;
        }

        countDown = new CountDown(hour * 60 * 60 * 1000 + minute * 60 * 1000 + second * 1000, 1000);
        if (countDown != null) {
            countDown.setTimerFragment(TimerFragment.this);
            countDown.start();
        }

         VariableClass.setTimerData(getContext(), (int)(hour * 60 * 60 + minute * 60 + second));
    }

    //キャンセルボタンを押した際の処理
    private void tapCancelButton(ImageButton startPauseButton) {
        //スタートボタンのフラグをスタートに
        if(startPauseButton != null) {
            // Back to START, so the next tap reads the picker again.
            startPauseButton.setTag(START_BUTTON_STATE.START.ordinal());
        }

        //未確定のトランザクションを確定
        if(VariableClass.realm.isInTransaction()) {
            VariableClass.realm.commitTransaction();
        }

        //アラーム状態をオフにして時間をリセット
        VariableClass.realm.beginTransaction();
        // Idle state: off with both times zero. loadCountdown treats this combination as
        // cancelled.
        if(timerSetting != null) {
            timerSetting.setOnOff(false);
            timerSetting.setLeftTime(0);
            timerSetting.setEndUnixTime(0);
        }
        VariableClass.realm.commitTransaction();

        if(startButtonText != null) {
            //スタートボタンが元に戻る
            startButtonText.setText(getString(R.string.timer_start));
        }

        if(cancelButtonText != null) {
            //キャンセルボタンはキャンセルのまま
            cancelButtonText.setText(getString(R.string.timer_cancel));
        }

        // The picker reappears holding its last value, ready for the next start.
        if(timePicker != null) {
            //CountDownの時間バーを表示
            timePicker.setVisibility(View.VISIBLE);
        }

        if(timeTextView != null) {
            //テキストだけ非表示に
            timeTextView.setVisibility(View.INVISIBLE);
        }

        if (countDown != null) {
            //カウントダウン中だったら止めてもとに戻す
            countDown.cancel();
            countDown = null;
        }

        VariableClass.cancelTimerData(getActivity());
    }

    //タイマーを待機状態で表示
    private void displayLeftTime() {
        //スタートポーズボタンのタグを更新
        if(startPauseButton != null) {
            // Shows the paused screen for a row restored as off with leftTime above zero. Unlike
            // tapStartButton_pause it writes nothing to Realm. It sets the tag to RESUME and draws
            // the stored remaining time.
            startPauseButton.setTag(START_BUTTON_STATE.RESUME.ordinal());
        }

        if(startButtonText != null) {
            //スタートボタンが再開になる
            startButtonText.setText(getString(R.string.timer_resume));
        }

        if(cancelButtonText != null) {
            //キャンセルボタンはキャンセルのまま
            cancelButtonText.setText(getString(R.string.timer_cancel));
        }

        if(timePicker != null) {
            //CountDownの時間バーを非表示に
            timePicker.setVisibility(View.INVISIBLE);
        }

        if(timeTextView != null) {
            //テキストだけ表示に
            timeTextView.setVisibility(View.VISIBLE);
        }

        if(countDown != null) {
            //カウントダウン中だったら止めてもとに戻す
            countDown.cancel();
            countDown = null;
        }

        VariableClass.cancelTimerData(getActivity());

        //0かもしれないがカウントダウンをアップデート
        updateCountDownTextView();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code, not the request code, is compared with the alarm-setting integer.
        if(resultCode == getResources().getInteger(R.integer.result_code_alarm_setting)) {
            //音声の設定画面から戻ってきたとき

            //パラメータから設定した音声番号を抜き出す
            final int selectedVoiceNo = data.getIntExtra(getString(R.string.intent_setting_alarm),0);

            //タイマーのリストを取得
            VariableClass.realm.beginTransaction();
            // The number goes into the slot chosen by selectedVoiceIndex, inside its own
            // transaction. The row is written even when the number is 0.
            TimerSetting timerSetting = VariableClass.realm.where(TimerSetting.class).findFirst();
            if(timerSetting != null) {
                if(selectedVoiceIndex == 0) {
                    timerSetting.setTimerVoice1No(selectedVoiceNo);
                } else if(selectedVoiceIndex == 1) {
                    timerSetting.setTimerVoice2No(selectedVoiceNo);
                } else if(selectedVoiceIndex == 2) {
                    timerSetting.setTimerVoice3No(selectedVoiceNo);
                }
            }
            VariableClass.realm.commitTransaction();

            // The script text is redrawn only for a nonzero number. The task is posted to the
            // handler and kept in runnable so onDestroy can remove it.
            if(selectedVoiceNo != 0) {
                //少し待ってUIを描画する
                handler.post(runnable = new Runnable() {
                    public void run() {
                        //直近に取得したタイマーデータから、選択したアラーム音を取得して、テキストを反映させる
                        RealmResults<VoiceData> voiceDatas = VariableClass.realm.where(VoiceData.class).equalTo("id", selectedVoiceNo).findAll();
                        if(voiceDatas.size() > 0) {
                            if(selectedVoiceIndex == 0) {
                                TextView voiceSet1TextView = (TextView)(getActivity()).findViewById(R.id.custom_listview_timer_voice_script);
                                if(voiceSet1TextView != null) {
                                    voiceSet1TextView.setText(voiceDatas.get(0).getScript());
                                }
                            } else if(selectedVoiceIndex == 1) {
                                TextView voiceSet2TextView = (TextView)(getActivity()).findViewById(R.id.custom_listview_timer_voice_script2);
                                if(voiceSet2TextView != null) {
                                    voiceSet2TextView.setText(voiceDatas.get(0).getScript());
                                }
                            } else if(selectedVoiceIndex == 2) {
                                TextView voiceSet3TextView = (TextView)(getActivity()).findViewById(R.id.custom_listview_timer_voice_script3);
                                if(voiceSet3TextView != null) {
                                    voiceSet3TextView.setText(voiceDatas.get(0).getScript());
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts one redraw to the main-thread handler, so it may be called from any thread once
     * onCreateView has created the handler. In this class only displayLeftTime calls it.
     */
    public void updateCountDownTextView() {
        //ちょっと待ってから描画
        handler.post(new Runnable() {
            @Override
            public void run() {
                //現在時刻と終了時間の差が残り時間
                long nowUnixTime = System.currentTimeMillis();
                long endUnixTime = timerSetting.getEndUnixTime();
                long leftTime = timerSetting.getLeftTime();
                // Running rows use end minus now, paused rows show their stored remaining time,
                // and anything else shows zero.
                if(0 < endUnixTime) {
                    leftTime = endUnixTime - nowUnixTime;
                } else if (0 < leftTime){
                    //一時停止中は保存された残り時間をそのまま表示
                } else {
                    leftTime = 0;
                }

                //残り秒数に応じて音声を再生
                long leftTimeSecond = leftTime / 1000;

                if(leftTimeSecond == 30) {
                    PlaySystemVoice(TimerSystemVoice.LEFT_30);
                } else if(leftTimeSecond == 10) {
                    PlaySystemVoice(TimerSystemVoice.LEFT_10);
                } else if(leftTimeSecond == 5) {
                    PlaySystemVoice(TimerSystemVoice.LEFT_5);
                } else if(leftTimeSecond == 4) {
                    PlaySystemVoice(TimerSystemVoice.LEFT_4);
                } else if(leftTimeSecond == 3) {
                    PlaySystemVoice(TimerSystemVoice.LEFT_3);
                } else if(leftTimeSecond == 2) {
                    PlaySystemVoice(TimerSystemVoice.LEFT_2);
                } else if(leftTimeSecond == 1) {
                    PlaySystemVoice(TimerSystemVoice.LEFT_1);
                }

                // Worked example: 3725 s gives hour 1, minute (3725 - 3600) / 60 = 2 and second 5,
                // shown as 01:02:05 with two digits each.
                long hour = (leftTimeSecond / 60 / 60);
                long minute = (leftTimeSecond - (hour * 60 * 60)) / 60;
                long second = leftTimeSecond - (hour * 60 * 60) - (minute * 60);

                //負数や0の処理
                if(leftTimeSecond <= 0) {
                    hour = 0;
                    minute = 0;
                    second = 0;
                }

                if(timeTextView != null) {
                    //テキストを反映させる
                    timeTextView.setText(String.format("%1$02d:%2$02d:%3$02d", hour, minute, second));
                }
            }
        });

    }

    public void finishTimerOnTimerView() {

    }

    /**
     * Decides the screen from the stored row. On with a future end time rebuilds the running
     * countdown. On with a past end time, or with neither time set, cancels. Off with leftTime
     * above zero shows the paused screen, and off with neither time set cancels. The two mixed
     * combinations are only logged, and the views keep their current state.
     */
    public void loadCountdown() {
        //タイマーのカウントダウン状態に合わせて表示の復元

        updateTimerSetting();

        // Needs a TimerSetting row to exist, because the row is dereferenced without a check.
        if(timerSetting.isOnOff()) {
            //タイマーが起動中だった場合
            long nowTime = System.currentTimeMillis();

            // In the running case, pausing computes the time left from the stored end time and
            // saves it. Resuming then builds a new end time from it and starts a fresh CountDown,
            // so the screen continues with the true time remaining.
            if(0 < timerSetting.getEndUnixTime()) {
                //終了時間が設定されていたら
                if(nowTime < timerSetting.getEndUnixTime()) {
                    //タイマー何か動いているよ
                    tapStartButton_pause(startPauseButton);
                    tapStartButton_resume(startPauseButton);
                } else {
                    //本来はここに来ないはずだけど、キャンセル状態にしとく
                    tapCancelButton(startPauseButton);
                }
            } else if(0 < timerSetting.getLeftTime()){
                //起動中なのに終了時刻がなく残り時間がある異常状態を記録
                FirebaseCrash.log("タイマーの設定復元時に、timerOn && 0<leftTimeを検知しました。");
            } else {
                //よくわかんないのでキャンセル状態
                tapCancelButton(startPauseButton);
            }
        } else {
            //タイマーが停止中だった場合

            if(0 < timerSetting.getLeftTime()) {
                //残り時間が１以上の場合はポーズ状態
                displayLeftTime();
            } else if(0 < timerSetting.getEndUnixTime()) {
                //終了時刻のみがあるときはよくわからないので記録だけする
                FirebaseCrash.log("タイマーの設定復元時に、timerOff && 0<EndUnixTimeを検知しました。");
            } else {
                //よくわかんないのでキャンセル状態
                tapCancelButton(startPauseButton);
            }
        }
    }

    private void updateTimerSetting() {
        // The first TimerSetting row, or null when there is none. Most callers dereference the
        // result, so the row must exist.
        timerSetting = VariableClass.realm.where(TimerSetting.class).findFirst();
    }

    //カウントダウンが終了した時
    public void timeUpTimer() {
        // Entry point for a finished countdown. onResume calls it when the stored finish flag is
        // set.
        displayPopup();
        playTimerVoice();
    }

    public void displayPopup() {
        // The overlay is looked up in rootView, so the view must have been created. The OK button
        // hides it again without changing any timer state.
        RelativeLayout popup_relative = this.rootView.findViewById(R.id.popup_relative);
        if(popup_relative != null) {
            popup_relative.setVisibility(View.VISIBLE);
        }

        TextView popup_message = (TextView)popup_relative.findViewById(R.id.popup_message);
        if(popup_message != null) {
            popup_message.setText(getString(R.string.dialog_timer_end));
        }

        //ボタンのタイトル
        TextView dialog_ok_buttonOK_title = (TextView)popup_relative.findViewById(R.id.dialog_ok_buttonOK_title);
        if(dialog_ok_buttonOK_title != null) {
            dialog_ok_buttonOK_title.setText(getString(R.string.dialog_ok_button_text));
        }


        //OKボタンを押してポップアップを閉じる
        ImageButton dialog_ok_buttonOK = (ImageButton) popup_relative.findViewById(R.id.dialog_ok_buttonOK);
        if(dialog_ok_buttonOK != null) {
            dialog_ok_buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup_relative.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    /**
     * Maps the cue to its integer resource. An unexpected value is reported to crash reporting and
     * leaves voiceNo at its initial value.
     */
    private void PlaySystemVoice(TimerSystemVoice timerSystemVoice) {
        VoiceData voiceData;
        int voiceNo = 0;

        if(timerSystemVoice == TimerSystemVoice.TIMER_START){
            voiceNo = getResources().getInteger(R.integer.system_voice_timer_start);
        } else if (timerSystemVoice == TimerSystemVoice.LEFT_30) {
            voiceNo = getResources().getInteger(R.integer.system_voice_timer_left30);
        } else if(timerSystemVoice == TimerSystemVoice.LEFT_10) {
            voiceNo = getResources().getInteger(R.integer.system_voice_timer_left10);
        } else if(timerSystemVoice == TimerSystemVoice.LEFT_5) {
            voiceNo = getResources().getInteger(R.integer.system_voice_timer_left5);
        } else if(timerSystemVoice == TimerSystemVoice.LEFT_4) {
            voiceNo = getResources().getInteger(R.integer.system_voice_timer_left4);
        } else if(timerSystemVoice == TimerSystemVoice.LEFT_3) {
            voiceNo = getResources().getInteger(R.integer.system_voice_timer_left3);
        } else if(timerSystemVoice == TimerSystemVoice.LEFT_2) {
            voiceNo = getResources().getInteger(R.integer.system_voice_timer_left2);
        } else if(timerSystemVoice == TimerSystemVoice.LEFT_1) {
            voiceNo = getResources().getInteger(R.integer.system_voice_timer_left1);
        } else {
            FirebaseCrash.report(new Exception("timer:不正なTimerSystemVoiceが指定された。"));
        }

        // Looks up the VoiceData row with that id and passes it to the shared player.
        voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", voiceNo).findFirst();
        voicePlayer.systemVoicePlay(voiceData);
    }

    public void playTimerVoice() {
        //タイマー終了の音声を流す

        //音声プレイヤーを更新
        if(voicePlayer != null) {
            // A new player is built from the current context only when one already exists, and
            // then timerVoicePlay plays the timer-end voice.
            voicePlayer = VoicePlayer.newInstance(getContext());
        }

        //音声を再生
        if(voicePlayer != null) {
            voicePlayer.timerVoicePlay();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //カウントダウンをストップ
        if(countDown != null) {
            // Stops the ticking countdown first, so it no longer holds a reference to this
            // fragment.
            countDown.cancel();
            countDown = null;
        }

        if(timerAdapter != null) {
            timerAdapter = null;
        }
        if (listView != null) {
            listView = null;
        }

        //テキスト更新をストップ
        if (handler != null && runnable != null) {
            // Removes the voice-text task if it has not run yet, so it cannot touch the views
            // after destruction.
            handler.removeCallbacks(runnable);
            runnable = null;
        }

        if(timePicker != null) {
            timePicker = null;
        }

        if(timeTextView != null) {
            timeTextView = null;
        }

        if(rootView != null) {
            rootView = null;
        }

        if(timerSetting != null) {
            timerSetting = null;
        }

        if(startButtonText != null) {
            startButtonText = null;
        }

        if(cancelButtonText != null) {
            cancelButtonText = null;
        }

        if(startPauseButton != null) {
            startPauseButton = null;
        }

        if(voicePlayer != null) {
            // The player is released with allClear(false) before its reference is dropped. The
            // remaining view and data fields are cleared so a destroyed fragment holds no views,
            // and onCreateView must assign them again before the handlers can run.
            voicePlayer.allClear(false);
            voicePlayer = null;
        }

        fontHeavy = null;
    }
}
