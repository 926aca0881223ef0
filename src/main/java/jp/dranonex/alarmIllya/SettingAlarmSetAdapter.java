/*
 * Builds the fixed list of rows on one alarm's settings screen: section headers, the alarm name,
 * time, weekday repeat, three voices, snooze, vibration, volume and illustration, each filled from
 * the AlarmSetting passed in. The activity must be a SettingAlarmSetActivity. The adapter casts it
 * and hands every edit back to it as a text watcher, seek bar listener or change method, and never
 * writes to the alarm object itself. Rows are inflated anew on each getView call. The voice rows
 * store their text views in fields, and the random-voice switch row later reads those fields to
 * gray out or restore the three voice rows.
 */
package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import io.realm.RealmResults;

import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class SettingAlarmSetAdapter extends BaseAdapter {
    /**
     * Fixed row count that getCount reports, so ListView asks for positions 0 to 17. Positions 0
     * to 16 have their own case in getView, and 17 falls to the default blank spacer header.
     * Adding a row means raising this number and adding a case before the default.
     */
    private final int CELL_COUNT = 18;

    /**
     * Set once in the constructor and used for inflating, string lookup and the cast to
     * SettingAlarmSetActivity in getView. The constructor already calls a method on it, so a null
     * activity fails there with NullPointerException.
     */
    private Activity activity = null;

    /**
     * Title views of the three voice rows (positions 7, 8, 9). Each is assigned when its row is
     * built in getView and holds the newest view for that row. The random switch listener in row 6
     * reads them, and any row not yet built leaves its field null, which that listener checks for.
     */
    TextView titleTextView1 = null;
    TextView titleTextView2 = null;
    TextView titleTextView3 = null;

    /**
     * Voice-name views paired with the title fields above, assigned in the same getView cases and
     * recolored by the same random switch listener. They also carry the chosen voice's id as a
     * tag.
     */
    TextView voiceTextView1 = null;
    TextView voiceTextView2 = null;
    TextView voiceTextView3 = null;

    /**
     * Loaded once in the constructor from the application context and applied to the three
     * voice-name views, so building a row does no font loading.
     */
    private Typeface fontHeavy;

    /**
     * Alarm whose stored values fill every row. getView only reads it. User changes go to the
     * activity, so a rebuilt row shows whatever this object holds at that moment.
     */
    AlarmSetting item = null;

    /**
     * Takes the activity that hosts the list and the alarm to display. The application context,
     * rather than the activity, is passed to the helper calls, and the heavy typeface is prepared
     * here before any row is built.
     */
    public SettingAlarmSetAdapter(Activity activity, AlarmSetting item) {
        Log.d("listチェック", "コンストラクタ");
        VariableClass.dbg(activity.getApplicationContext());

        this.activity = activity;
        this.item = item;
        fontHeavy = VariableClass.getFontHeavyTypeface(activity.getApplicationContext());

    }

    /**
     * Independent of the alarm's contents: the screen always has the same 18 rows, whatever the
     * settings are.
     */
    public int getCount() {
        Log.d("listチェック","getCount");
        return CELL_COUNT;
    }

    /**
     * Returns the row count itself, boxed as an Integer, for any position. The rows get their data
     * from the item field inside getView, not from this value.
     */
    public Object getItem(int position) {
        Log.d("listチェック","getItem");
        return CELL_COUNT;
    }

    /**
     * Every position reports the same id, the alarm's own id, since all rows describe that single
     * alarm.
     */
    public long getItemId(int position) {
        Log.d("listチェック","getItemId");
        return item.getId();
    }

    /**
     * Chooses a layout by position and fills it from the alarm. Positions 0, 2, 5, 10, 12, 15 and
     * 17 and beyond are header rows, and the others are content rows. convertView is ignored and a
     * new view is inflated every time, so each call rebinds fresh widgets and new listeners rather
     * than reusing an old row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("listチェック","getView");
        View v = null;

        // The cast throws ClassCastException if the adapter was built with any other kind of
        // activity. The listeners created below capture this local, which is how clicks and edits
        // reach the activity.
        SettingAlarmSetActivity settingAlarmSetActivity = (SettingAlarmSetActivity) activity;

        switch (position){
            case 0:
                //アラーム名
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_header, null);
                // Header rows all use one layout and differ only in the string written into its
                // title view.
                TextView nameHeaderTextView = (TextView) v.findViewById(R.id.custom_listview_header_title);
                nameHeaderTextView.setText(activity.getString(R.string.setting_alarm_set_name));
                break;
            case 1:
                //アラーム名
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_content_alarm_name, null);

                TextView nameTitleTextView = (TextView) v.findViewById(R.id.custom_listview_illust_title);
                nameTitleTextView.setText(activity.getString(R.string.setting_alarm_set_name2));

                // The stored name is written before the activity is registered as a TextWatcher.
                // Because of that order, filling the field does not report a text change; only
                // later typing does.
                EditText titleEdit = (EditText) v.findViewById(R.id.custom_listview_alarm_title_edit);
                if(titleEdit != null) {
                    titleEdit.setText(item.getName());
                }
                if(settingAlarmSetActivity != null) {
                    titleEdit.addTextChangedListener(settingAlarmSetActivity);
                }

                break;
            case 2:
                //アラーム時間
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_header, null);
                TextView timeHeaderTextView = (TextView) v.findViewById(R.id.custom_listview_header_title);
                timeHeaderTextView.setText(activity.getString(R.string.setting_alarm_set_time_and_repeat));
                break;
            case 3:
                //アラーム時間
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_content_time_and_repeat, null);

                TextView timeTitleTextView = (TextView) v.findViewById(R.id.custom_listview_voice_random_title);
                timeTitleTextView.setText(activity.getString(R.string.setting_alarm_set_time_title));

                TextView timeTextView = (TextView) v.findViewById(R.id.custom_listview_set_time);
                if(timeTextView != null) {
                    // Zero-pads both parts and joins them with the time_colon string: hour 7 and
                    // minute 5 give "07", the colon string, then "05". This row only shows the
                    // time and registers no listener.
                    timeTextView.setText(String.format("%02d", item.getHour())+activity.getString(R.string.time_colon)+String.format("%02d", item.getMinute()));
                }

                break;
            case 4:
                //繰り返し
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_content_repeat_week, null);

                ToggleButton sundayButton = (ToggleButton) v.findViewById(R.id.custom_listview_repeat_toggle_sun);
                // Each day follows the same rule. The red frame means the day is set and the gray
                // frame means it is not. The initial frame and checked state come from the item,
                // and each later toggle redraws the frame and then reports the new state to the
                // activity.
                if(sundayButton != null) {
                    if(item.isSunday()) {
                        sundayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                    }else{
                        sundayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                    }
                    // The checked state is set before the listener is attached, so loading the
                    // stored value does not run onCheckedChanged and does not report a change to
                    // the activity.
                    sundayButton.setChecked(item.isSunday());
                    sundayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                            }else{
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                            }

                            // Only the activity is told. The adapter's item is left unchanged, so
                            // if this row is rebuilt, the button starts from whatever item then
                            // holds.
                            settingAlarmSetActivity.changeSunday(isChecked);
                        }
                    });
                }
                // Monday follows the same rule as Sunday: frame and checked state from item first,
                // then a listener that redraws the frame and calls changeMonday.
                ToggleButton mondayButton = (ToggleButton) v.findViewById(R.id.custom_listview_repeat_toggle_mon);
                if(mondayButton != null) {
                    if(item.isMonday()) {
                        mondayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                    }else{
                        mondayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                    }
                    mondayButton.setChecked(item.isMonday());
                    mondayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                            }else{
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                            }

                            settingAlarmSetActivity.changeMonday(isChecked);
                        }
                    });
                }
                // Tuesday through Saturday below follow the same rule. Each is skipped quietly if
                // its toggle id is missing from the layout.
                ToggleButton tuesdayButton = (ToggleButton) v.findViewById(R.id.custom_listview_repeat_toggle_tue);
                if(tuesdayButton != null) {
                    if(item.isTuesday()) {
                        tuesdayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                    }else{
                        tuesdayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                    }
                    tuesdayButton.setChecked(item.isTuesday());
                    tuesdayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                            }else{
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                            }

                            settingAlarmSetActivity.changeTuesday(isChecked);
                        }
                    });
                }
                ToggleButton wednesdayButton = (ToggleButton) v.findViewById(R.id.custom_listview_repeat_toggle_wed);
                if(wednesdayButton != null) {
                    if(item.isWednesday()) {
                        wednesdayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                    }else{
                        wednesdayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                    }
                    wednesdayButton.setChecked(item.isWednesday());
                    wednesdayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                            }else{
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                            }

                            settingAlarmSetActivity.changeWednesday(isChecked);
                        }
                    });
                }
                ToggleButton thursdayButton = (ToggleButton) v.findViewById(R.id.custom_listview_repeat_toggle_thur);
                if(thursdayButton != null) {
                    if(item.isThursday()) {
                        thursdayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                    }else{
                        thursdayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                    }
                    thursdayButton.setChecked(item.isThursday());
                    thursdayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                            }else{
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                            }

                            settingAlarmSetActivity.changeThursday(isChecked);
                        }
                    });
                }
                ToggleButton fridayButton = (ToggleButton) v.findViewById(R.id.custom_listview_repeat_toggle_fri);
                if(fridayButton != null) {
                    if(item.isFriday()) {
                        fridayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                    }else{
                        fridayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                    }
                    fridayButton.setChecked(item.isFriday());
                    fridayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                            }else{
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                            }

                            settingAlarmSetActivity.changeFriday(isChecked);
                        }
                    });
                }
                ToggleButton saturdayButton = (ToggleButton) v.findViewById(R.id.custom_listview_repeat_toggle_sat);
                if(saturdayButton != null) {
                    if(item.isSaturday()) {
                        saturdayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                    }else{
                        saturdayButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                    }
                    saturdayButton.setChecked(item.isSaturday());
                    saturdayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_red));
                            }else{
                                buttonView.setBackground(ContextCompat.getDrawable(buttonView.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                            }

                            settingAlarmSetActivity.changeSaturday(isChecked);
                        }
                    });
                }
                break;
            case 5:
                //ボイス
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_header, null);

                ((TextView) v.findViewById(R.id.custom_listview_header_title))
                        .setText(activity.getString(R.string.setting_alarm_set_voice_title));
                break;
            case 6:
                //ボイス・ランダム
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_content_voice_random, null);

                TextView randomTextView = (TextView)  v.findViewById(R.id.custom_listview_switch_voice_random_title);
                randomTextView.setText(activity.getString(R.string.setting_alarm_set_voice_random_title));

                // Mirrors the stored random-voice flag before the listener is attached, so the
                // initial value is not reported back to the activity.
                Switch randomVoiceSwitch = (Switch) v.findViewById(R.id.custom_listview_switch_voice_random);
                if(randomVoiceSwitch != null) {
                    if(item.isVoiceRandom()) {
                        randomVoiceSwitch.setChecked(true);
                    }else{
                        randomVoiceSwitch.setChecked(false);
                    }
                    randomVoiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Random on grays the three voice rows and random off restores the
                            // default alarm color. A voice row not yet built still has null fields
                            // and is skipped here; when it is built later, it picks its color from
                            // item.isVoiceRandom instead.
                            if (isChecked) {
                                if (titleTextView1 != null) {
                                    titleTextView1.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                                }
                                if (titleTextView2 != null) {
                                    titleTextView2.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                                }
                                if (titleTextView3 != null) {
                                    titleTextView3.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                                }
                                if (voiceTextView1 != null) {
                                    voiceTextView1.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                                }
                                if (voiceTextView2 != null) {
                                    voiceTextView2.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                                }
                                if (voiceTextView3 != null) {
                                    voiceTextView3.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                                }
                            } else {
                                if (titleTextView1 != null) {
                                    titleTextView1.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));
                                }
                                if (titleTextView2 != null) {
                                    titleTextView2.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));
                                }
                                if (titleTextView3 != null) {
                                    titleTextView3.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));
                                }
                                if (voiceTextView1 != null) {
                                    voiceTextView1.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));
                                }
                                if (voiceTextView2 != null) {
                                    voiceTextView2.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));
                                }
                                if (voiceTextView3 != null) {
                                    voiceTextView3.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));

                                }
                            }
                            // The activity is notified after the visible rows are recolored, so it
                            // gets every change of the switch, whether or not the voice rows exist
                            // yet.
                            settingAlarmSetActivity.changeRandomVoice(isChecked);
                        }
                    });
                }
                break;
            case 7:
                //ボイス1
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_content_voice_set, null);

                // Assigned to the field, not a local, so the random switch in row 6 can recolor it
                // later. If the row is rebuilt, the field moves to the new view.
                titleTextView1 = (TextView) v.findViewById(R.id.custom_listview_voice_set_title);
                if(titleTextView1 != null) {
                    titleTextView1.setText(activity.getString(R.string.setting_alarm_set_voice_set_title1));

                    voiceTextView1 = (TextView) v.findViewById(R.id.custom_listview_voice_content);

                    // Looks up the voice whose id equals the alarm's first voice number. A
                    // matching VoiceData must exist, because with no match the results are empty
                    // and get(0) throws.
                    RealmResults<VoiceData> voiceDatas = VariableClass.realm.where(VoiceData.class)
                            .equalTo("id", item.getVoice1No())
                            .findAll();

                    voiceTextView1.setTypeface(fontHeavy);
                    voiceTextView1.setText(voiceDatas.get(0).getName());
                    voiceTextView1.setTag(voiceDatas.get(0).getId());

                    // Sets the starting color by the same rule the random switch listener uses, so
                    // a freshly built voice row agrees with the switch state stored in item.
                    if(item != null) {
                        if(item.isVoiceRandom()) {
                            titleTextView1.setTextColor(ContextCompat.getColor(v.getContext(), android.R.color.darker_gray));
                            voiceTextView1.setTextColor(ContextCompat.getColor(v.getContext(), android.R.color.darker_gray));
                        }else{
                            titleTextView1.setTextColor(ContextCompat.getColor(v.getContext(), R.color.alarmDefault));
                            voiceTextView1.setTextColor(ContextCompat.getColor(v.getContext(), R.color.alarmDefault));
                        }
                    }
                }
                break;
            case 8:
                //ボイス2
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_content_voice_set2, null);

                // Second voice row: same steps as the first, using voice2No and the layout's "2"
                // ids.
                titleTextView2 = (TextView) v.findViewById(R.id.custom_listview_voice_set_title2);
                if(titleTextView2 != null) {
                    titleTextView2.setText(activity.getString(R.string.setting_alarm_set_voice_set_title2));

                    voiceTextView2 = (TextView) v.findViewById(R.id.custom_listview_voice_content2);
                    // As with voice 1, a VoiceData whose id is voice2No must exist, or get(0) on
                    // the empty results throws.
                    RealmResults<VoiceData> voiceDatas2 = VariableClass.realm.where(VoiceData.class)
                            .equalTo("id", item.getVoice2No())
                            .findAll();

                    voiceTextView2.setTypeface(fontHeavy);
                    voiceTextView2.setText(voiceDatas2.get(0).getName());
                    voiceTextView2.setTag(voiceDatas2.get(0).getId());
                    if(item != null) {
                        if(item.isVoiceRandom()) {
                            titleTextView2.setTextColor(ContextCompat.getColor(v.getContext(), android.R.color.darker_gray));
                            voiceTextView2.setTextColor(ContextCompat.getColor(v.getContext(), android.R.color.darker_gray));
                        }else{
                            titleTextView2.setTextColor(ContextCompat.getColor(v.getContext(), R.color.alarmDefault));
                            voiceTextView2.setTextColor(ContextCompat.getColor(v.getContext(), R.color.alarmDefault));
                        }
                    }
                }

                break;
            case 9:
                //ボイス3
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_content_voice_set3, null);

                // Third voice row: same steps again, using voice3No and the layout's "3" ids.
                titleTextView3 = (TextView) v.findViewById(R.id.custom_listview_voice_set_title3);
                if(titleTextView3 != null) {
                    titleTextView3.setText(activity.getString(R.string.setting_alarm_set_voice_set_title3));

                    voiceTextView3 = (TextView) v.findViewById(R.id.custom_listview_voice_content3);
                    // As above, get(0) requires a VoiceData with id voice3No to be stored.
                    RealmResults<VoiceData> voiceDatas3 = VariableClass.realm.where(VoiceData.class)
                            .equalTo("id", item.getVoice3No())
                            .findAll();

                    voiceTextView3.setTypeface(fontHeavy);
                    voiceTextView3.setText(voiceDatas3.get(0).getName());
                    voiceTextView3.setTag(voiceDatas3.get(0).getId());
                    if(item != null) {
                        if(item.isVoiceRandom()) {
                            titleTextView3.setTextColor(ContextCompat.getColor(v.getContext(), android.R.color.darker_gray));
                            voiceTextView3.setTextColor(ContextCompat.getColor(v.getContext(), android.R.color.darker_gray));
                        }else{
                            titleTextView3.setTextColor(ContextCompat.getColor(v.getContext(), R.color.alarmDefault));
                            voiceTextView3.setTextColor(ContextCompat.getColor(v.getContext(), R.color.alarmDefault));
                        }
                    }
                }
                break;
            case 10:
                //スヌーズ
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_header, null);

                ((TextView) v.findViewById(R.id.custom_listview_header_title))
                        .setText(activity.getString(R.string.setting_alarm_set_snooze_title));
                break;
            case 11:
                //スヌーズ・タイトル
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_content_snooze, null);

                TextView snoozeTitleTextView = (TextView) v.findViewById(R.id.custom_listview_snooze_title);
                snoozeTitleTextView.setText(activity.getString(R.string.setting_alarm_set_snooze_title));

                //スヌーズ・内容
                int snoozeNum = item.getSnooze();
                // Zero or a negative value shows the "not set" string. Any positive count shows
                // the number followed by the unit string, so 5 gives "5" plus the unit text.
                if(snoozeNum <= 0) {
                    TextView snoozeNotTextView = (TextView) v.findViewById(R.id.custom_listview_snooze_content);
                    snoozeNotTextView.setText(activity.getString(R.string.setting_alarm_set_snooze_not));
                }else{
                    TextView snoozeTextView = (TextView) v.findViewById(R.id.custom_listview_snooze_content);
                    snoozeTextView.setText(Integer.toString(snoozeNum) + activity.getString(R.string.setting_alarm_set_snooze_unit));
                }
                break;
            case 12:
                //ボリューム
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_header, null);

                ((TextView) v.findViewById(R.id.custom_listview_header_title))
                        .setText(activity.getString(R.string.setting_alarm_volume_title));
                break;
            case 13:
                //ボリューム・振動
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_content_switch_vibration, null);

                TextView vibrationTextView = (TextView) v.findViewById(R.id.custom_listview_switch_title);
                vibrationTextView.setText(activity.getString(R.string.setting_alarm_set_vibration_title));

                Switch vibrationSwitch = (Switch) v.findViewById(R.id.custom_listview_switch_vibration);
                // As with the other switches, the stored value is set first and the listener
                // attached after. This listener only forwards the new state to the activity and
                // changes nothing on screen.
                if(item != null) {
                    if(vibrationSwitch != null) {
                        if(item.isVibration()) {
                            vibrationSwitch.setChecked(true);
                        }else{
                            vibrationSwitch.setChecked(false);
                        }
                        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                settingAlarmSetActivity.changeVibration(isChecked);
                            }
                        });
                    }
                }
                break;
            case 14:
                //ボリューム
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_content_volume_set, null);

                TextView volumeTextView = (TextView) v.findViewById(R.id.custom_listview_volume_set_title);
                volumeTextView.setText(activity.getString(R.string.setting_alarm_set_volume_title));

                SeekBar volumeSeekBar = (SeekBar) v.findViewById(R.id.custom_listview_volume_seekbar);
                if(volumeSeekBar != null) {
                    // Progress runs 0 to 100, and the stored volume is scaled by 100 and rounded.
                    // For example, 0.75 shows as 75 and 0.333 shows as 33.
                    volumeSeekBar.setMax(100);
                    // Unlike the switches, the listener is attached before the stored value is
                    // applied. The setProgress call below can therefore reach the activity's
                    // onProgressChanged with fromUser false, unless the new value equals the
                    // current progress.
                    volumeSeekBar.setOnSeekBarChangeListener(settingAlarmSetActivity);
                    if (item != null) {
                        volumeSeekBar.setProgress(Math.round(item.getVolume() * 100));
                    }
                }
                break;
            case 15:
                //立ち絵
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_header, null);

                ((TextView) v.findViewById(R.id.custom_listview_header_title))
                        .setText(activity.getString(R.string.setting_alarm_set_illust_title));
                break;
            case 16:
                //立ち絵
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_content_illust, null);

                TextView illustTitleTextView = (TextView) v.findViewById(R.id.custom_listview_illust_title);
                illustTitleTextView.setText(activity.getString(R.string.setting_alarm_set_illust_title));

                Bitmap bmp = null;

                //選択されているIllustNo
                RealmResults<IllustData> illustDatas = VariableClass.realm.where(IllustData.class)
                        .equalTo("illustNo", item.getIllustNo())
                        .findAll();
                if(illustDatas.size() > 0) {
                    ImageView illustImageView = (ImageView) v.findViewById(R.id.custom_listview_illust_content);
                    // The bytes are decoded into a bitmap only when the read returns data. If the
                    // read returns null or the bytes cannot be decoded, bmp stays null and
                    // setImageBitmap(null) leaves the image view empty.
                    byte[] fileData = VariableClass.readBytesFromIllustFile(illustDatas.get(0), false, v.getContext());
                    if (fileData != null) {
                        bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                    }
                    if (illustImageView != null) {
                        illustImageView.setImageBitmap(bmp);
                    }
                }
                break;
            default:
                //最後の「間隔」
                v = activity.getLayoutInflater().inflate(
                        R.layout.custom_listview_header, null);
                TextView blankTextView = (TextView) v.findViewById(R.id.custom_listview_header_title);
                blankTextView.setText("");
                break;
        }

        return v;
    }

    /**
     * Runs when the garbage collector finalizes the adapter. After the superclass finalizer, it
     * drops the references to the voice views, the activity, the alarm and the typeface.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        titleTextView1 = null;
        titleTextView2 = null;
        titleTextView3 = null;
        voiceTextView1 = null;
        voiceTextView2 = null;
        voiceTextView3 = null;
        activity = null;

        item = null;
        fontHeavy = null;
    }
}
