/*
 * Edits one stored alarm: onCreate opens a Realm write transaction, takes the AlarmSetting at the
 * list position passed in the intent and hands it to the list adapter, and every later change is
 * written directly into that managed object. Taps on fixed row positions open a time picker, a
 * snooze dialog, or a child screen for a voice or illustration. The time picker reports back
 * through onTimeSet and the child screens through onActivityResult. selectedVoiceIndex remembers
 * which voice slot was tapped across the round trip to the voice screen.
 */
package jp.dranonex.alarmIllya;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.crash.FirebaseCrash;

import io.realm.RealmResults;

import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

/**
 * Detail screen for one alarm. Every edit made here is written straight into the AlarmSetting
 * object inside the Realm write transaction opened in onCreate and again in onRestart. The edits
 * are committed in headerBack, or in onStop whenever the screen stops, so that the transaction is
 * not held while other screens, the alarm or the shop write.
 */
public class SettingAlarmSetActivity extends AppCompatActivity implements TextWatcher, SeekBar.OnSeekBarChangeListener, CommonHeaderView.CommonHeaderViewListener {

    /**
     * Row positions in the list that the click handler reacts to; a tap on any other position does
     * nothing, and these numbers must match the row order the adapter builds.
     */
    final int CELL_NO_TIME = 3;
    final int CELL_VOICE1 = 7;
    final int CELL_VOICE2 = 8;
    final int CELL_VOICE3 = 9;
    final int CELL_NO_SNOOZE = 11;
    final int CELL_NO_ILLUST = 16;

    /**
     * A managed Realm object, so each setter on it writes to the database and must run while a
     * write transaction is open.
     */
    private AlarmSetting item = null;       //選択されたアラーム設定
    /**
     * Set to 0, 1 or 2 when voice row 1, 2 or 3 is tapped and read back in onActivityResult, and
     * again later by the posted label update, to pick which voice slot receives the returned
     * number.
     */
    private int selectedVoiceIndex = 0;     //選択されたボイス設定のインデックス
    /**
     * Used to post the label and image refreshes that follow a result from a child screen.
     */
    private Handler handler = null;
    /**
     * Plays the volume preview when the seek bar is released and is stopped in onDestroy.
     */
    private VoicePlayer voicePlayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //画面の向きを縦向きに固定する
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The rows, header and background looked up below all come from this layout, and each
        // lookup is null-checked before use.
        setContentView(R.layout.activity_setting_alarm_set);

        //共通クラス初期化（設定画面用）
        VariableClass.dbg(getApplicationContext());

        //--------------------------
        //背景設定
        //--------------------------
        RelativeLayout setAlarmSetBackground = (RelativeLayout)findViewById(R.id.setAlarmSetBackground);
        //背景が存在すれば、設定
        if(setAlarmSetBackground != null) {
            setAlarmSetBackground.setBackground(VariableClass.commonWallpaperDrawable);
        }

        //--------------------------
        //ヘッダ設定
        //---------------------------
        final CommonHeaderView commonHeaderView = (CommonHeaderView)findViewById(R.id.commonHeader);
        //ヘッダが存在すれば、設定
        if(commonHeaderView != null) {
            commonHeaderView.setHeaderTitle(getString(R.string.header_title_alarm));
            // The header's back button calls headerBack, which commits the transaction before
            // finishing.
            commonHeaderView.setBackButtonListener(this);
        }

        //--------------------------
        //VoicePlayer初期化
        //--------------------------
        voicePlayer = VoicePlayer.newInstance(getApplicationContext());

        //--------------------------
        //Handler初期化
        //--------------------------
        handler =  new Handler();

        //--------------------------
        //DB操作開始
        //--------------------------
        VariableClass.realm.beginTransaction();

        // 前画面からのインテントを取得
        Bundle extras = getIntent().getExtras();
        // Stays 0 when there are no extras, so after the crash report the first AlarmSetting is
        // edited.
        int position = 0;

        // インテントが存在すれば
        if (extras != null) {
            // 選択されたポジション取得
            position = extras.getInt(getString(R.string.intent_position_int));
        } else {
            //例外をレポート
            FirebaseCrash.report(new Exception("アラーム設定詳細画面で、どのindex(position)の情報を取れば良いかわからない。(positionが不明）"));
            //ログを表示
            FirebaseCrash.logcat(Log.ERROR,"アラーム詳細、position不明","アラーム設定詳細画面で、どのindex(position)の情報を取れば良いかわからない。(positionが不明）");
        }

        //----------------------------------
        //DBから取得動作
        //----------------------------------
        RealmResults<AlarmSetting> alarmSettings = VariableClass.realm.where(AlarmSetting.class).findAll();
        // The object at this position in findAll's order; the previous screen's position must
        // follow the same order, or another alarm is edited.
        this.item = alarmSettings.get(position);

        //--------------------------
        //アダプタ設定
        //--------------------------
        SettingAlarmSetAdapter adapter = new SettingAlarmSetAdapter(this, item);

        //--------------------------
        //アラーム一覧設定
        //--------------------------
        ListView list = (ListView)findViewById(R.id.setting_alarm_set_listview);
        //リストにアダプタを設定。
        if(list != null) {
            list.setAdapter(adapter);
            //リスト上のフォーカスを可能にする（アダプタ上のEditText入力可能にするため）
            list.setItemsCanFocus(true);
            //リストビュータッチ操作
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Here position is the tapped row, not the alarm index read from the intent, and
                // it is compared against the CELL_ constants.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //アラーム設定　時間押された
                    if (position == CELL_NO_TIME) {
                        // The picker's listener writes the hour and minute both to the time row's
                        // text and to item; for 7 and 5 the text is "07" + the time_colon string +
                        // "05", and item gets 7 and 5.
                        AlarmTimePickerDialog timePicker = new AlarmTimePickerDialog();
                        TimePickerDialog.OnTimeSetListener listener =
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    //ユーザが時刻設定をした場合
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        //画面コンポーネント取得
                                        TextView timeText = (TextView) findViewById(R.id.custom_listview_set_time);
                                        //コンポーネントが存在すれば、値を設定
                                        if (timeText != null) {
                                            timeText.setText(String.format("%02d", hourOfDay) + getString(R.string.time_colon) + String.format("%02d", minute));
                                        }
                                        if(item != null) {
                                            //DB更新
                                            item.setHour(hourOfDay);
                                            item.setMinute(minute);
                                        }
                                    }
                                };
                        //タイムピッカー設定
                        if(timePicker != null) {
                            //ダイアログ結果をリスナ経由でもらう
                            timePicker.setCallbackListener(listener);
                            //アラーム設定画面を表示
                            timePicker.show(getSupportFragmentManager(), "timePicker");
                        }

                    //アラーム設定　ボイス1押された
                    } else if (position == CELL_VOICE1) {
                        //ランダムボイスが選択されていない場合、
                        if (!item.isVoiceRandom()) {
                            //選択されたボイスはインデックス0
                            selectedVoiceIndex = 0;
                            //ボイス設定画面に遷移するIntentを作成
                            Intent intent = new Intent(getApplicationContext(), SettingVoiceSetActivity.class);
                            //選択中のボイス番号を送信
                            intent.putExtra(getString(R.string.intent_selected_voiceNo), item.getVoice1No());
                            //結果を返してもらうボイスリストを表示する
                            startActivityForResult(intent, getResources().getInteger(R.integer.result_code_alarm_setting));
                        }

                    //アラーム設定　ボイス2押された
                    } else if (position == CELL_VOICE2) {
                        //ランダムボイスが選択されていない場合、
                        if (!item.isVoiceRandom()) {
                            //選択されたボイスはインデックス1
                            selectedVoiceIndex = 1;
                            //ボイス設定画面に遷移するIntentを作成
                            Intent intent = new Intent(getApplicationContext(), SettingVoiceSetActivity.class);
                            //選択中のボイス番号を送信
                            intent.putExtra(getString(R.string.intent_selected_voiceNo), item.getVoice2No());
                            //結果を返してもらうボイスリストを表示する
                            startActivityForResult(intent, getResources().getInteger(R.integer.result_code_alarm_setting));
                        }


                    //アラーム設定　ボイス3押された
                    } else if (position == CELL_VOICE3) {
                        //ランダムボイスが選択されていない場合、
                        if (!item.isVoiceRandom()) {
                            //選択されたボイスはインデックス2
                            selectedVoiceIndex = 2;
                            //ボイス設定画面に遷移するIntentを作成
                            Intent intent = new Intent(getApplicationContext(), SettingVoiceSetActivity.class);
                            //選択中のボイス番号を送信
                            intent.putExtra(getString(R.string.intent_selected_voiceNo), item.getVoice3No());
                            //結果を返してもらうボイスリストを表示する
                            startActivityForResult(intent, getResources().getInteger(R.integer.result_code_alarm_setting));
                        }

                    //アラーム設定　スヌーズ間隔押された
                    } else if (position == CELL_NO_SNOOZE) {
                        // The chosen interval is applied through setSnoozeInterval, which updates
                        // the snooze row text and item together.
                        SnoozeDialog dialog = new SnoozeDialog();
                        dialog.show(getSupportFragmentManager(), "test");

                    //アラーム設定　イラスト押された
                    } else if (position == CELL_NO_ILLUST) {
                        Log.d("アイテム", String.valueOf(item.getIllustNo()));
                        //イラスト設定画面に遷移するIntentを作成
                        Intent intent = new Intent(getApplicationContext(), SettingEtcWallpaperSetActivity.class);
                        //選択中のイラスト番号を送信
                        intent.putExtra(getString(R.string.intent_selected_illustNo), item.getIllustNo());
                        //結果を返してもらうイラストリストを表示する
                        startActivityForResult(intent, getResources().getInteger(R.integer.result_code_alarm_setting_illust));
                    }
                }
            });
        }
    }

    /**
     * Any interval of zero or below means no snooze: for 10 the row shows "10" plus the unit
     * string and 10 is stored; for 0 or -5 the row shows the "not" string and 0 is stored.
     */
    public void setSnoozeInterval(int interval) {
        //画面コンポーネント取得
        TextView snoozeTextView = (TextView) findViewById(R.id.custom_listview_snooze_content);

        //スヌーズ間隔が0より大きい場合
        if (interval > 0) {
            //TextViewが存在すれば、
            if (snoozeTextView != null) {
                //間隔を表示
                snoozeTextView.setText(Integer.toString(interval) + getString(R.string.setting_alarm_set_snooze_unit));
            }
            if (item != null) {
                //DB更新
                item.setSnooze(interval);
            }
        } else {
            //TextViewが存在すれば、
            if (snoozeTextView != null) {
                //しない表示
                snoozeTextView.setText(getString(R.string.setting_alarm_set_snooze_not));
            }
            if (item != null) {
                //DB更新
                item.setSnooze(0);
            }
        }
    }

    //アラーム設定アクセサ
    public AlarmSetting getItem() {
        return this.item;
    }

    /**
     * Each day toggle and the random-voice and vibration switches below write one boolean straight
     * into item; the value lands in the database only when the open transaction is committed, and
     * a null item is ignored.
     */
    public void changeMonday(boolean isChecked) {
        if(item != null) {
            item.setMonday(isChecked);
        }
    }

    public void changeTuesday(boolean isChecked) {
        if(item != null) {
            item.setTuesday(isChecked);
        }
    }

    public void changeWednesday(boolean isChecked) {
        if(item != null) {
            item.setWednesday(isChecked);
        }
    }

    public void changeThursday(boolean isChecked) {
        if(item != null) {
            item.setThursday(isChecked);
        }
    }

    public void changeFriday(boolean isChecked) {
        if(item != null) {
            item.setFriday(isChecked);
        }
    }

    public void changeSaturday(boolean isChecked) {
        if(item != null) {
            item.setSaturday(isChecked);
        }
    }

    public void changeSunday(boolean isChecked) {
        if(item != null) {
            item.setSunday(isChecked);
        }
    }

    /**
     * While this is true, taps on the three voice rows do nothing, so the individual voice numbers
     * can't be changed.
     */
    public void changeRandomVoice(boolean isChecked) {
        if(item != null) {
            item.setVoiceRandom(isChecked);
        }
    }

    public void changeVibration(boolean isChecked) {
        if(item != null) {
            item.setVibration(isChecked);
        }
    }


    /**
     * Only afterTextChanged does work; this callback and onTextChanged exist because TextWatcher
     * requires them.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(item != null) {
            // The whole current text is stored after every change, so the saved name always
            // matches the field, including an empty string when it is cleared.
            item.setName(s.toString());
        }
    }

    /**
     * fromUser isn't checked, so a change set from code is stored as well as one from dragging;
     * progress 75 becomes volume 0.75.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(item != null) {
            item.setVolume(progress / 100f);
        }
    }

    /**
     * Nothing is stored here; onProgressChanged has already written every step.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Plays voice 1 at the released position as a preview; only the voice number is read here, and
     * item's stored volume is left to onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //ボイス1のデータを取得
        VoiceData voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", item.getVoice1No()).findFirst();
        //VoicePlayerが存在すれば、選択された音量で試聴再生
        if(voicePlayer != null) voicePlayer.trialPlayVolume(voiceData, seekBar.getProgress() / 100f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This runs after onRestart has reopened the transaction, so the setters below write
        // inside it.
        super.onActivityResult(requestCode, resultCode, data);

        // The branch is chosen by the result code the child screen returns, not by requestCode, so
        // each child must return one of these two codes.
        if (resultCode == getResources().getInteger(R.integer.result_code_alarm_setting)) {

            //選択されたボイス番号取得
            final int selectedVoiceNo = data.getIntExtra(getString(R.string.intent_setting_alarm), 0);
            // selectedVoiceIndex tells which slot the returned number belongs to; tapping row 8
            // set it to 1, so the number goes into voice2No. A result without the extra stores 0.
            if (selectedVoiceIndex == 0) {
                //DB更新
                if(item != null) item.setVoice1No(selectedVoiceNo);
            } else if (selectedVoiceIndex == 1) {
                //DB更新
                item.setVoice2No(selectedVoiceNo);
            } else if (selectedVoiceIndex == 2) {
                //DB更新
                item.setVoice3No(selectedVoiceNo);
            }

            //選択されたボイス番号が存在する
            if (selectedVoiceNo != 0) {
                // The label update runs later on the main thread; it reads selectedVoiceIndex when
                // it runs, and if no VoiceData has this id the label is left unchanged.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //----------------------------------
                        //DBから取得動作
                        //----------------------------------
                        RealmResults<VoiceData> voiceDatas = VariableClass.realm.where(VoiceData.class).equalTo("id", selectedVoiceNo).findAll();

                        //対象が存在したのなら、
                        if (voiceDatas.size() > 0) {
                            //インデックスに応じたボイスボタン表示更新
                            if (selectedVoiceIndex == 0) {
                                //画面コンポーネント取得
                                TextView voiceSet1TextView = (TextView) findViewById(R.id.custom_listview_voice_content);
                                //コンポーネントが存在すれば選択したボイス表示を更新
                                if (voiceSet1TextView != null)
                                    voiceSet1TextView.setText(voiceDatas.get(0).getName());

                            } else if (selectedVoiceIndex == 1) {
                                //画面コンポーネント取得
                                TextView voiceSet2TextView = (TextView) findViewById(R.id.custom_listview_voice_content2);
                                //コンポーネントが存在すれば選択したボイス表示を更新
                                if (voiceSet2TextView != null)
                                    voiceSet2TextView.setText(voiceDatas.get(0).getName());

                            } else if (selectedVoiceIndex == 2) {
                                //画面コンポーネント取得
                                TextView voiceSet3TextView = (TextView) findViewById(R.id.custom_listview_voice_content3);
                                //コンポーネントが存在すれば選択したボイス表示を更新
                                if (voiceSet3TextView != null)
                                    voiceSet3TextView.setText(voiceDatas.get(0).getName());
                            }
                        }
                    }
                });
            }

        } else if (resultCode == getResources().getInteger(R.integer.result_code_alarm_setting_illust)) {
            //イラスト番号取得
            final int selectedIllustNo = data.getIntExtra(getString(R.string.setting_alarm_set_illust), 0);
            //DB更新
            if(item != null) item.setIllustNo(selectedIllustNo);

            //選択されたイラスト番号が存在する
            if (selectedIllustNo != 0) {
                // Looks up the illustration by number, loads its bytes with
                // VariableClass.readBytesFromIllustFile and decodes them, deferred in the same way
                // as the voice label.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //----------------------------------
                        //DBから取得動作
                        //----------------------------------
                        RealmResults<IllustData> illustDatas = VariableClass.realm.where(IllustData.class).equalTo("illustNo", selectedIllustNo).findAll();

                        // Stays null when no bytes are read, and setting a null bitmap clears the
                        // image shown in the row.
                        Bitmap bmp = null;
                        ImageView imageView = (ImageView) findViewById(R.id.custom_listview_illust_content);
                        byte[] bytes = VariableClass.readBytesFromIllustFile(illustDatas.get(0),true, getApplicationContext());
                        if (bytes != null) {
                            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        }
                        if (imageView != null) {
                            imageView.setImageBitmap(bmp);
                        }

                    }
                });
            }

        }
    }


    /**
     * onRestart runs before onStart and before a pending onActivityResult, so reopening the
     * transaction here covers the edits made when the time picker or a child screen returns.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        //DB操作再開（onStopで確定済み）
        VariableClass.realm.beginTransaction();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any other way out than headerBack, and any stop, ends the transaction begun in onCreate
        // or onRestart.
        if (VariableClass.realm.isInTransaction()) {
            // headerBack commits before finish, so when leaving that way no transaction is open by
            // the time onStop runs, and this check keeps it from committing twice.
            VariableClass.realm.commitTransaction();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops every voice the player is playing, including a preview started from the seek bar,
        // and drops the reference so later calls are skipped.
        super.onDestroy();
        //音再生停止
        if (voicePlayer != null) {
            //voicePlayer再生バッファをクリア
            voicePlayer.stopAllVoices(VoicePlayer.PlayModeType.ALL);
            voicePlayer = null;
        }
    }

    //戻るボタンを押された際の動作
    @Override
    public void headerBack() {
        // This commits every setter call made since beginTransaction in onCreate. Both the header
        // back button and the back key lead here.
        VariableClass.realm.commitTransaction();
        // The commit has to come first, because writes to item after this commit would hit a
        // closed transaction.
        finish();
    }

    //BackKeyが押された際の動作
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's first ACTION_DOWN is sent through headerBack, so leaving by the back
        // key also commits, once; its repeats are consumed. All other keys and actions go to the
        // default handling.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (event.getRepeatCount() == 0) {
                        headerBack();
                    }
                    // Every back-key ACTION_DOWN is consumed here, repeats included.
                    return true;
                default:
                    break;
            }
        }

        // ACTION_UP of the back key and all other keys and actions reach the default handling.
        return super.dispatchKeyEvent(event);
    }
}
