package jp.dranonex.alarmIllya.etc;

import android.app.IntentService;
import android.content.Intent;

import io.realm.Realm;
import io.realm.RealmResults;

import jp.dranonex.alarmIllya.dataModel.AlarmSetting;

/**
 * アラーム再登録サービス。Started at every launch by AllInitilizedActivity: schedules again every
 * alarm that is on, so the AlarmManager matches the stored settings.
 */
public class AlarmIntentService extends IntentService {

    public AlarmIntentService() {
        super("AlarmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the service's worker thread, so it opens its own Realm with the shared
        // configuration instead of using VariableClass.realm.
        Realm.init(getApplicationContext());
        Realm realm = Realm.getInstance(VariableClass.getRealmConfiguration(this));
        try {
            RealmResults<AlarmSetting> alarmSettings =
                    realm.where(AlarmSetting.class).equalTo("isAlarmON", true).findAll();
            for (int i = 0; i < alarmSettings.size(); i++) {
                VariableClass.setAlarmData(alarmSettings.get(i), getApplicationContext(), realm);
            }
        } finally {
            realm.close();
        }
    }
}
