/*
 * Backs the alarm list screen with every AlarmSetting stored in the shared Realm held by
 * VariableClass. Each row shows the alarm's name, its HH:mm time, a bracketed list of weekdays and
 * an on/off switch. Toggling a switch writes the new state in a Realm transaction, then asks
 * VariableClass to schedule or cancel that alarm. add() builds a new alarm from the first data row
 * of a default CSV asset, using the current time and a counter kept in SharedPreferences, then
 * refreshes the list. The Realm initialisation call in the constructor must run before the query,
 * since every other method uses the results it stores.
 */
package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class AlarmListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Live query of all AlarmSetting objects; list positions map straight to indexes in these
     * results.
     */
    private RealmResults<AlarmSetting> alarmSettings;
    /**
     * Layout resource inflated for each new row in getView.
     */
    private int resource;
    private Activity activity;
    private ListView listView;
    static final int REQUEST_CODE = 9919;

    /**
     * listView may be null, in which case add() skips scrolling.
     */
    public AlarmListAdapter(Activity activity, Context context, int resource, ListView listView) {
        super();

        //realm初期化
        VariableClass.dbg(context);

        this.activity = activity;
        this.context = context;
        this.resource = resource;
        this.listView = listView;

        // Runs after the Realm initialisation call so VariableClass.realm is ready; findAll()
        // applies no filter or sort.
        alarmSettings = VariableClass.realm.where(AlarmSetting.class).findAll();
    }

    @Override
    public int getCount() {
        return alarmSettings.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        if (position < alarmSettings.size()) {
            return alarmSettings.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the alarm's own id as the row id, or -1 for positions past the end.
        if (position < alarmSettings.size()) {
            return alarmSettings.get(position).getId();
        }
        return -1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Casts the context given to the constructor, so that context must itself be an Activity
        // or this throws ClassCastException.
        Activity activity = (Activity) context;
        AlarmSetting alarmSetting;
        // Positions past the end still get a row, drawn from alarm 0 so it has the same height and
        // hidden further down; this needs at least one stored alarm.
        if (position < alarmSettings.size()) {
            alarmSetting = (AlarmSetting)getItem(position);
        }
        else {  //高さ合わせ
            alarmSetting = (AlarmSetting)getItem(0);
        }

        // Recycled rows keep their old state, so every text, check state and visibility below is
        // set on every call.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(resource, null);
        }
        ((TextView) convertView.findViewById(R.id.cell_alarm_title)).setText(alarmSetting.getName()); //タイトル
        // %02d pads to two digits, so hour 7 and minute 5 give 07:05.
        String alarmTime = String.format("%02d", alarmSetting.getHour()) + ":"  //時間
                + String.format("%02d", alarmSetting.getMinute());
        ((TextView) convertView.findViewById(R.id.cell_alarm_time)).setText(alarmTime);
        // The opening bracket is added only before the first enabled day, while the builder is
        // still empty, and each day from Monday to Sunday is followed by week_segment.
        StringBuilder week = new StringBuilder();
        if (alarmSetting.isMonday()) {
            if (week.length() == 0) {
                week.append(activity.getString(R.string.pre_parentheses));
            }
            week.append(activity.getString(R.string.monday) + activity.getString(R.string.week_segment));
        }
        if (alarmSetting.isTuesday()) {
            if (week.length() == 0) {
                week.append(activity.getString(R.string.pre_parentheses));
            }
            week.append(activity.getString(R.string.tuesday) + activity.getString(R.string.week_segment));
        }
        if (alarmSetting.isWednesday()) {
            if (week.length() == 0) {
                week.append(activity.getString(R.string.pre_parentheses));
            }
            week.append(activity.getString(R.string.wednesday) + activity.getString(R.string.week_segment));
        }
        if (alarmSetting.isThursday()) {
            if (week.length() == 0) {
                week.append(activity.getString(R.string.pre_parentheses));
            }
            week.append(activity.getString(R.string.thursday) + activity.getString(R.string.week_segment));
        }
        if (alarmSetting.isFriday()) {
            if (week.length() == 0) {
                week.append(activity.getString(R.string.pre_parentheses));
            }
            week.append(activity.getString(R.string.friday) + activity.getString(R.string.week_segment));
        }
        if (alarmSetting.isSaturday()) {
            if (week.length() == 0) {
                week.append(activity.getString(R.string.pre_parentheses));
            }
            week.append(activity.getString(R.string.saturday) + activity.getString(R.string.week_segment));
        }
        if (alarmSetting.isSunday()) {
            if (week.length() == 0) {
                week.append(activity.getString(R.string.pre_parentheses));
            }
            week.append(activity.getString(R.string.sunday) + activity.getString(R.string.week_segment));
        }

        if (week.length() == 0) {   //曜日未設定の場合
            // With no day set the text is the opening bracket plus week_not_set, and nothing is
            // trimmed.
            week.append(activity.getString(R.string.pre_parentheses) +
                    activity.getString(R.string.week_not_set));
        }
        else {
            // Removes the last character, which is the trailing week_segment when that string is
            // one character long; Monday and Friday give bracket, Monday, separator, Friday, then
            // the closing bracket.
            week.deleteCharAt(week.length() - 1);
        }

        // The closing bracket is appended in both cases.
        week.append(activity.getString(R.string.post_parentheses));

        ((TextView) convertView.findViewById(R.id.cell_alarm_week)).setText(week.toString());

        Switch alarm_switch = (Switch) convertView.findViewById(R.id.cell_alarm_switch);
        if (alarm_switch != null) {
            // 再利用されたビューの古いリスナーが別の行のアラームを書き換えないように外す
            alarm_switch.setOnCheckedChangeListener(null);
            // setChecked runs while no listener is attached, so showing the stored state writes
            // nothing back.
            if (alarmSetting.isAlarmON()) {
                alarm_switch.setChecked(true);
            }
            else {
                alarm_switch.setChecked(false);
            }
            // The tag carries this row's position so the listener can find its alarm when it
            // fires.
            alarm_switch.setTag(position);
            alarm_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Switch sw = (Switch)buttonView;
                    // The tag was stored as an Integer, so toString then parseInt recovers the
                    // position.
                    int pos = Integer.parseInt(sw.getTag().toString());

                    // The new on/off state is committed before the alarm is scheduled or
                    // cancelled.
                    VariableClass.realm.beginTransaction();
                    alarmSettings.get(pos).setAlarmON(isChecked);
                    VariableClass.realm.commitTransaction();

                    if (isChecked) {
                        // Switching on schedules the alarm through VariableClass; switching off
                        // cancels it.
                        VariableClass.setAlarmData(alarmSettings.get(pos), context);
                    }
                    else {
                        VariableClass.cancelAlarmData(alarmSettings.get(pos), context);
                    }

                }
            });
        }

        TextView alarm_title = (TextView) convertView.findViewById(R.id.cell_alarm_title);
        TextView alarm_time = (TextView) convertView.findViewById(R.id.cell_alarm_time);
        TextView alarm_week = (TextView) convertView.findViewById(R.id.cell_alarm_week);

        // A recycled view may have been hidden as a filler row, so real rows must set every view
        // back to VISIBLE.
        if (position < alarmSettings.size()) {
            if (alarm_title != null) {
                alarm_title.setVisibility(View.VISIBLE);
            }
            if (alarm_time != null) {
                alarm_time.setVisibility(View.VISIBLE);
            }
            if (alarm_week != null) {
                alarm_week.setVisibility(View.VISIBLE);
            }
            if (alarm_switch != null) {
                alarm_switch.setVisibility(View.VISIBLE);
            }
        }
        else {
            // INVISIBLE rather than GONE keeps the filler row's height while showing nothing.
            if (alarm_title != null) {
                alarm_title.setVisibility(View.INVISIBLE);    //InVisible(非表示)する
            }
            if (alarm_time != null) {
                alarm_time.setVisibility(View.INVISIBLE);    //InVisible(非表示)する
            }
            if (alarm_week != null) {
                alarm_week.setVisibility(View.INVISIBLE);    //InVisible(非表示)する
            }
            if (alarm_switch != null) {
                alarm_switch.setVisibility(View.INVISIBLE);    //InVisible(非表示)する
            }
        }

        return convertView;
    }

    public void add() {
        // The counter, 4 when absent, is appended to the default name and then stored incremented,
        // so the first added alarm carries 4 and the next 5.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.shared_preferences_main_key),
                Context.MODE_PRIVATE);
        int addAlarmNum = sharedPreferences.getInt(context.getString(R.string.shared_preferences_add_alarm_counter), 4);

        // The new alarm takes the current hour and minute instead of the CSV's time columns.
        Calendar nowCal = Calendar.getInstance();   //今の時間
        int nowHours = nowCal.get(Calendar.HOUR_OF_DAY);
        int nowMinutes = nowCal.get(Calendar.MINUTE);

        // This transaction covers createObject below and stays open until the commit at the end of
        // the method.
        VariableClass.realm.beginTransaction();
        List<List<String>> alarmSettingList = new ArrayList<>();

        AssetManager assetManager = context.getResources().getAssets();
        // try-with-resources closes the reader chain whether parsing succeeds or throws.
        try (InputStream inputStream = assetManager.open(context.getResources().getString(R.string.alarmSettingDefaultCSV_name));
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line = "";
            int line_count = 0;
            while ((line = reader.readLine()) != null) {
                if (line_count == 0) {  //タイトル行は飛ばす
                    line_count++;
                    continue;
                }
                // Resulting indexes: 0 id, 1 name, 2 hour, 3 minute, 4 snooze, 5 to 11 Monday to
                // Sunday, 12 to 14 voices, 15 random, 16 volume, 17 vibration, 18 illustration, 19
                // on flag; the setters below read these indexes.
                List<String> alarmSettingElement = new ArrayList<>();
                // StringTokenizer skips empty fields, so every column must hold a value; a short
                // line throws NoSuchElementException, which the catch below logs.
                StringTokenizer st = new StringTokenizer(line, ",");
                String token = st.nextToken();  //id
                alarmSettingElement.add(token);
                token = st.nextToken(); //タイトル
                alarmSettingElement.add(token + String.valueOf(addAlarmNum));
                alarmSettingElement.add(String.valueOf(nowHours));  //時
                alarmSettingElement.add(String.valueOf(nowMinutes));    //分
                st.nextToken(); st.nextToken(); //CSVの時・分の列はスキップ（今の時間を使う）
                token = st.nextToken(); //スヌーズ間隔
                alarmSettingElement.add(token);
                token = st.nextToken(); //月
                alarmSettingElement.add(token);
                token = st.nextToken(); //火
                alarmSettingElement.add(token);
                token = st.nextToken(); //水
                alarmSettingElement.add(token);
                token = st.nextToken(); //木
                alarmSettingElement.add(token);
                token = st.nextToken(); //金
                alarmSettingElement.add(token);
                token = st.nextToken(); //土
                alarmSettingElement.add(token);
                token = st.nextToken(); //日
                alarmSettingElement.add(token);
                token = st.nextToken(); //ボイス1
                alarmSettingElement.add(token);
                token = st.nextToken(); //ボイス2
                alarmSettingElement.add(token);
                token = st.nextToken(); //ボイス3
                alarmSettingElement.add(token);
                token = st.nextToken(); //ボイスランダム
                alarmSettingElement.add(token);
                token = st.nextToken(); //音量
                alarmSettingElement.add(token);
                token = st.nextToken(); //バイブレーション
                alarmSettingElement.add(token);
                token = st.nextToken(); //立ち絵No
                alarmSettingElement.add(token);
                token = st.nextToken(); //アラームがONか否か
                alarmSettingElement.add(token);

                alarmSettingList.add(alarmSettingElement);
            }

            // The counter advances only after the whole file has been read without an exception.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(context.getString(R.string.shared_preferences_add_alarm_counter), addAlarmNum + 1);
            editor.apply();
        }
        catch (Exception excp) {
            // Read failures are logged and reported to Firebase Crash Reporting instead of being
            // thrown.
            FirebaseCrash.log("readFromCSV_alarmSettingDefault");
            FirebaseCrash.logcat(
                    Log.ERROR,
                    context.getResources().getString(R.string.firebase_mainApplication_setAlarmSetting),
                    "readFromCSV_alarmSettingDefault"
            );
            FirebaseCrash.report(excp);
            Log.e("エラー", excp.toString());
        }

        // Only the first data row is applied, so the CSV must have been read into at least one
        // row.
        List<String> data = alarmSettingList.get(0);

        // The primary key is the last six digits of the clock's milliseconds times ten, so it
        // stays between 0 and 9,999,990 and fits an int; for example 1234567 ms gives 234567, then
        // 2345670.
        long id = System.currentTimeMillis() % 1000000;
        id = id * 10;
        AlarmSetting alarmSetting = VariableClass.realm.createObject(AlarmSetting.class,
                (int)id);

        if (alarmSetting != null) {
            try {
                alarmSetting.setName(data.get(1));
                alarmSetting.setHour(Integer.parseInt(data.get(2)));
                alarmSetting.setMinute(Integer.parseInt(data.get(3)));
                alarmSetting.setSnooze(Integer.parseInt(data.get(4)));
                // Flag columns count as true only when the value is exactly 1; any other integer
                // gives false.
                alarmSetting.setMonday(Integer.parseInt(data.get(5)) == 1);
                alarmSetting.setTuesday(Integer.parseInt(data.get(6)) == 1);
                alarmSetting.setWednesday(Integer.parseInt(data.get(7)) == 1);
                alarmSetting.setThursday(Integer.parseInt(data.get(8)) == 1);
                alarmSetting.setFriday(Integer.parseInt(data.get(9)) == 1);
                alarmSetting.setSaturday(Integer.parseInt(data.get(10)) == 1);
                alarmSetting.setSunday(Integer.parseInt(data.get(11)) == 1);
                alarmSetting.setVoice1No(Integer.parseInt(data.get(12)));
                alarmSetting.setVoice2No(Integer.parseInt(data.get(13)));
                alarmSetting.setVoice3No(Integer.parseInt(data.get(14)));
                alarmSetting.setVoiceRandom(Integer.parseInt(data.get(15)) == 1);
                // Volume is parsed as a float, unlike the other numeric columns.
                alarmSetting.setVolume(Float.parseFloat(data.get(16)));
                alarmSetting.setVibration(Integer.parseInt(data.get(17)) == 1);
                alarmSetting.setIllustNo(Integer.parseInt(data.get(18)));
                alarmSetting.setAlarmON(Integer.parseInt(data.get(19)) == 1);

            }
            catch (Exception excp) {
                // A bad value stops the remaining setters, but the object already exists and is
                // still committed below with whatever fields were set.
                FirebaseCrash.log("setDefaultAlarmSetting");
                FirebaseCrash.logcat(
                        Log.ERROR,
                        context.getResources().getString(R.string.firebase_mainApplication_setAlarmSetting),
                        "setDefaultAlarmSetting"
                );
                FirebaseCrash.report(excp);
                Log.e("エラー", excp.toString());
            }
        }

        List<AlarmSetting> tmpalarmSettings = VariableClass.realm.copyToRealm(alarmSettings);
        tmpalarmSettings.add(alarmSetting);
        // Commits the transaction begun before the CSV read, persisting the new alarm.
        VariableClass.realm.commitTransaction();

        if (listView != null) {
            // Scrolls the list toward its end when a ListView was supplied.
            listView.setSelection(alarmSettings.size());
        }
        // Tells the attached list its data is invalid so its rows are rebuilt from the results.
        this.notifyDataSetInvalidated();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Drops the held references when the adapter is finalized.
        this.context = null;
        this.alarmSettings = null;
        this.activity = null;
        this.listView = null;
    }
}
