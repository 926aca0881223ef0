/*
 * Shows the alarm settings stored in the shared Realm as a list, with a floating button that adds
 * alarms up to the max_alarm_setting resource limit. A long press opens a delete dialog, and a tap
 * opens SettingAlarmSetActivity. The long press stores the row id in alarmID, and the dialog's OK
 * callback deletes that record. The tap stores selectedAlarmID, which onActivityResult reads to
 * switch that alarm on and register it again. The "no alarm" label is refreshed through a Runnable
 * posted to a Handler, so onCreateView must create the handler before checkNoAlarmSetting runs.
 */
package jp.dranonex.alarmIllya;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.VariableClass;

/**
 * Receives the OK and Cancel callbacks of the delete dialog it opens on a long press.
 */
public class SettingAlarmFragment extends Fragment implements CommonDialogFragment.CommonDialogListener{

    /**
     * The one shared instance that newInstance hands out, so its fields carry over between uses.
     * Dialogs go to the fragment they were opened from, which after a recreation is a new one.
     */
    private static SettingAlarmFragment settingAlarmFragment = null;

    //アラーム毎に格納する配列
    ArrayList<AlarmSetting> data = null;

    //アラームリストのリスト
    ListView listView = null;

    //コンテキスト
    Context context = null;

    //リスト毎のアダプター
    AlarmListAdapter adapter = null;

    //handler
    Handler handler = null;
    /**
     * Holds the most recently posted label check so onDestroy can remove it if it is still
     * pending.
     */
    Runnable runnable = null;

    //選択されたセルのインデックス
    int selectedIndex = 0;

    //アラーム番号
    int selectedAlarmID = 0;

    //テキストビュー
    TextView noSetTextView = null;

    /**
     * Row id from the latest long press, read later by onOKClick to find and delete the matching
     * record.
     */
    private long alarmID = 0;

    //ボタン画面らへんの透明度
    private final float floatButtonAlpha = 0.6f;

    //追加ボタン
    private FloatingActionButton floatingActionButton = null;

    public SettingAlarmFragment() {}

    /**
     * After the first call, every later call returns the same instance.
     */
    public static SettingAlarmFragment newInstance() {
        if(settingAlarmFragment == null){
            settingAlarmFragment = new SettingAlarmFragment();
        }

        return settingAlarmFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        VariableClass.dbg(getContext());

        final View rootView = inflater.inflate(R.layout.fragment_setting_alarm, container, false);

        // Kept for the dialog strings and the alarm cancel and set calls made after this method
        // returns.
        context = rootView.getContext();

        // A Handler created here posts to the looper of the calling thread, which is the one
        // running onCreateView.
        handler = new Handler();

        data = new ArrayList<>();

        //テキストビュー
        noSetTextView = (TextView)rootView.findViewById(R.id.setting_alarm_no_set_textview);

        //リストビュー
        ListView list = (ListView) rootView.findViewById(R.id.setting_alarm_listview);

        //アダプターを設定
        adapter = new AlarmListAdapter(getActivity(), getContext(), R.layout.custom_setting_alarm_cell, list);

        //アダプター配置
        if (list != null) {
            list.setAdapter(adapter);
            list.setItemsCanFocus(true);
        }

        //アラーム追加ボタン
        floatingActionButton = (FloatingActionButton)rootView.findViewById(R.id.setting_alarm_listview_addFloatingButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts stored alarms on every click, so the limit check follows deletions made
                // since the view was built.
                RealmResults<AlarmSetting> alarmSettings = VariableClass.realm.where(AlarmSetting.class).findAll();

                //追加ボタンを押してアラーム追加
                if (alarmSettings.size() < getResources().getInteger(R.integer.max_alarm_setting)) {

                    if (getResources().getInteger(R.integer.max_alarm_setting) <= alarmSettings.size() + 1) {

                        //追加ボタン歩行を薄くすることで押せないように
                        if (floatingActionButton != null) {
                            floatingActionButton.setAlpha(floatButtonAlpha);
                        }
                    }
                    else{
                        //追加ボタン濃くすることで押せるように
                        if (floatingActionButton != null) {
                            floatingActionButton.setAlpha(1f);
                        }
                    }

                    //アラームセルアイテム追加
                    adapter.add();

                    //アラーム設定の有無を確認する
                    checkNoAlarmSetting();
                }
                //アラーム最大数ダイアログ
                else{
                    CommonDialogFragment commonDialogFragment = CommonDialogFragment
                            .newInstance("アラームは最大10個までです。", CommonDialogFragment.DialogType.ok_only);
                    commonDialogFragment.show(getActivity().getSupportFragmentManager(), "");

                    if (floatingActionButton != null) {
                        floatingActionButton.setAlpha(floatButtonAlpha);
                    }
                }
            }
        });

        //追加ボタン透明度処理
        RealmResults<AlarmSetting> alarmSettings = VariableClass.realm.where(AlarmSetting.class).findAll();
        // Sets the starting alpha when the view is built, dimming the button if the list is
        // already full.
        if(getResources().getInteger(R.integer.max_alarm_setting) <= alarmSettings.size()) {

            //追加ボタン歩行を薄くすることで押せないように
            if(floatingActionButton != null){
                floatingActionButton.setAlpha(floatButtonAlpha);
            }
        }

        //リストセル長押しでメニューが出る
        if(list != null) {
            // Returning true consumes the long press, so the item click listener does not also
            // fire for it.
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { // 長押しメニュー処理
                @Override
                public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {

                    //選択されたセルのidを一時的に格納
                    alarmID = id;

                    //ダイアログを出すためのフラグメント
                    CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(
                            context.getResources().getString(R.string.delete_alarm_dialog_message_title),
                            context.getResources().getString(R.string.delete_alarm_dialog_message_content),
                            context.getResources().getString(R.string.delete_alarm_dialog_message_ok),
                            context.getResources().getString(R.string.delete_alarm_dialog_message_cancel),
                            CommonDialogFragment.DialogType.ok_cancel
                    );

                    // The callbacks go to this fragment, which holds alarmID.
                    commonDialogFragment.setListenerFragment(SettingAlarmFragment.this);
                    commonDialogFragment.show(getActivity().getSupportFragmentManager(), "");

                    return true;
                }
            });


            //リストセルクリックでアラームの詳細設定画面へ
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //インデックスを格納
                    selectedIndex = position;

                    // Narrowed to int here and matched against the "id" field in onActivityResult.
                    selectedAlarmID = (int)id;

                    //インテント
                    Intent intent = new Intent(rootView.getContext(), SettingAlarmSetActivity.class);
                    // Only the row position travels to the detail screen.
                    intent.putExtra(SettingAlarmFragment.this.getResources().getString(R.string.intent_position_int), position);

                    final int requestCode = SettingAlarmFragment.this.getResources().getInteger(R.integer.result_code_alarm_setting);
                    // Called on the fragment, so the result is delivered to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, requestCode);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        // The list and the empty label are refreshed for any request or result code.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

        checkNoAlarmSetting();

        //詳細からの戻り
        if(requestCode == getResources().getInteger(R.integer.result_code_alarm_setting)){

            //ONのアラーム設定を一度キャンセルして再設定する
            RealmResults<AlarmSetting> nowSettings = VariableClass.realm.where(AlarmSetting.class).findAll();
            // Each alarm that is ON is cancelled and then set again, so its registration matches
            // the settings that may have just been edited.
            for(int index = 0; index < nowSettings.size(); index++){
                AlarmSetting alarmSetting = nowSettings.get(index);
                if(alarmSetting.isAlarmON()){
                    VariableClass.cancelAlarmData(alarmSetting, context);
                    VariableClass.setAlarmData(alarmSetting, context);
                }
            }

            //アラームON/OFF変更処理
            VariableClass.realm.beginTransaction();

            AlarmSetting alarmSetting = VariableClass
                    .realm.where(AlarmSetting.class)
                    .equalTo("id", selectedAlarmID)
                    .findFirst();

            alarmSetting.setAlarmON(true);

            //変更を保存
            VariableClass.realm.commitTransaction();

            //アラームキャンセル
            VariableClass.cancelAlarmData(alarmSetting, context);

            //アラーム追加
            VariableClass.setAlarmData(alarmSetting, context);
        }
    }

    /**
     * The check is posted instead of run at once, so it reads the database after the current work
     * finishes. Each call replaces runnable, so onDestroy can remove only the latest one.
     */
    public void checkNoAlarmSetting(){

        //アラームが設定されてるかどうか確認する処理
        runnable = new Runnable() {
            @Override
            public void run() {
                RealmResults<AlarmSetting> alarmSettings = VariableClass.realm.where(AlarmSetting.class).findAll();

                // INVISIBLE hides the label but keeps its space in the layout.
                if(alarmSettings.size() > 0){
                    if(noSetTextView != null){
                        noSetTextView.setVisibility(View.INVISIBLE);
                    }
                }
                else{
                    if(noSetTextView != null){
                        noSetTextView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        handler.post(runnable);
    }

    @Override
    public void onOKClick() {

        //追加ボタン透明度
        if(floatingActionButton != null){
            // A deletion drops the count below the limit, so the add button is shown at full
            // strength again.
            floatingActionButton.setAlpha(1f);
        }

        //アラームキャンセルセット
        AlarmSetting alarmSetting = VariableClass.realm
                .where(AlarmSetting.class)
                .equalTo("id", alarmID)
                .findFirst();

        // The alarm is cancelled while the record still exists, because the cancel call is given
        // the record itself.
        VariableClass.cancelAlarmData(alarmSetting, context);

        //アラーム削除処理
        VariableClass.realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                //アラームをDBから消す
                RealmResults<AlarmSetting> settings = realm.where(AlarmSetting.class)
                        .equalTo("id", alarmID)
                        .findAll();
                // Deletes every record with this id; if none match, nothing is removed.
                settings.deleteAllFromRealm();

                //DBから消したことを反映する
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
                // The posted check runs after this transaction has been committed, so it counts
                // what remains after the delete.
                checkNoAlarmSetting();
            }
        });
    }

    @Override
    public void onCancelClick() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //リスト毎の設定を消す
        data = null;

        //リストビュー削除
        listView = null;

        //コンテキスト
        context = null;

        //リストアダプター
        adapter = null;

        if(handler != null){
            if(runnable != null) {
                // Removes a check that is still pending so it cannot run after the fragment is
                // destroyed.
                handler.removeCallbacks(runnable);
                runnable = null;
            }

            handler = null;
        }
        noSetTextView = null;

        if(floatingActionButton != null){
            floatingActionButton = null;
        }
    }
}
