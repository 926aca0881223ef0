/*
 * Loads the bundled CSV assets into Realm on a worker thread and reports back to the caller
 * through the callback interface. The caller can first ask checkAllInitilized whether a load is
 * needed; execute then runs onPreExecute, doInBackground and one onProgressUpdate per file, and
 * finally either onPostExecute or onCancelled. The context and callback fields are the only state,
 * and both are set once in the constructor. In doInBackground, each file name's position in the
 * array selects its loader through the switch, so the array and the cases must stay in step.
 */
package jp.dranonex.alarmIllya.etc;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crash.FirebaseCrash;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.dranonex.alarmIllya.R;
import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.SoinePattern;
import jp.dranonex.alarmIllya.dataModel.SoineSetting;
import jp.dranonex.alarmIllya.dataModel.StampData;
import jp.dranonex.alarmIllya.dataModel.TimerSetting;
import jp.dranonex.alarmIllya.dataModel.VoiceData;

/**
 * Fills the Realm store with the first-run data shipped in the assets: one CSV file per model, a
 * header line and then one row per object, cells separated by plain commas (no quoting). Flags are
 * 1 for true and 0 for false.
 *
 * Everything is written in one transaction that starts from an empty store, and MainSetting goes
 * in last, because its presence is what checkAllInitilized takes as "already loaded". A load that
 * is cancelled or fails stops before MainSetting, so the next launch loads everything again.
 */
public class LoadSettingAsyncTask extends AsyncTask<Void, String, String> {

    /** AllInitilizedActivity gets told about the load through these. */
    public interface LoadingSettingAsyncTaskCallback {
        /**
         * preExecute, progressUpdate, postExecute and cancelled are all called on the main thread
         * by AsyncTask, so they may touch views.
         */
        void preExecute();
        /**
         * Only called after the transaction was committed and the task was not cancelled.
         */
        void postExecute();
        /** { file name, files done, files in all } */
        void progressUpdate(String[] progressArray);
        /**
         * Receives MESSAGE_CANCELLED, or MESSAGE_FAILED followed by the exception text, or
         * MESSAGE_CANCELLED again when the result was null.
         */
        void cancelled(String message);
    }

    // 初回起動時に読み込むCSV（assets直下）。AlarmSetting は R.string.alarmSettingDefaultCSV_name
    private static final String CSV_VOICE_DATA = "voice_data.csv";
    private static final String CSV_ILLUST_DATA = "illust_data.csv";
    private static final String CSV_SOINE_PATTERN = "soine_pattern.csv";
    private static final String CSV_TIMER_SETTING = "timer_setting.csv";
    private static final String CSV_SOINE_SETTING = "soine_setting.csv";
    private static final String CSV_STAMP_DATA = "stamp_data.csv";
    private static final String CSV_PURCHASE_HISTORY = "purchase_history.csv";
    private static final String CSV_MAIN_SETTING = "main_setting.csv";

    /**
     * Returned by doInBackground when a cancel is seen between files, and used by onCancelled when
     * the result is null.
     */
    private static final String MESSAGE_CANCELLED = "Loading the first-run data was cancelled.";
    private static final String MESSAGE_FAILED = "Loading the first-run data failed: ";

    /**
     * The worker thread also uses this context, for getString, getAssets and the Realm
     * configuration.
     */
    private Context context;
    private LoadingSettingAsyncTaskCallback callback;

    /**
     * @param context     used for the assets and the Realm name; pass the application context
     * @param application kept by the caller's signature; the load itself needs only the context
     * @param callback    told about start, progress, end and cancellation
     */
    public LoadSettingAsyncTask(Context context, Application application, LoadingSettingAsyncTaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Tells whether the store already holds the app's settings, that is whether a MainSetting row
     * exists.
     */
    public boolean checkAllInitilized() {
        // Opens a Realm of the calling thread with the shared configuration and closes it in
        // finally, so it can run before VariableClass.realm exists.
        Realm realm = Realm.getInstance(VariableClass.getRealmConfiguration(context));
        try {
            // findFirst gives null on an empty table, so a store with no MainSetting row reads as
            // not loaded.
            return realm.where(MainSetting.class).findFirst() != null;
        } finally {
            realm.close();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.preExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // The switch below loads them in this order.
        String[] fileNames = {
                CSV_VOICE_DATA,
                CSV_ILLUST_DATA,
                CSV_SOINE_PATTERN,
                context.getString(R.string.alarmSettingDefaultCSV_name),
                CSV_TIMER_SETTING,
                CSV_SOINE_SETTING,
                CSV_STAMP_DATA,
                CSV_PURCHASE_HISTORY,
                CSV_MAIN_SETTING,   // 読み込み完了の目印なので最後
        };

        // Realm instances belong to the thread that opened them, so the worker opens its own
        // instead of using VariableClass.realm.
        Realm realm = Realm.getInstance(VariableClass.getRealmConfiguration(context));
        try {
            // One transaction for all nine files: either every table is written or, after
            // cancelTransaction, none is.
            realm.beginTransaction();
            // 途中で止まった前回の読み込みが残っていても、空の状態から入れ直す
            realm.deleteAll();

            for (int i = 0; i < fileNames.length; i++) {
                // Cancellation is only checked before each file, so a file already being read is
                // finished first. Cancelling the transaction also undoes the deleteAll above.
                if (isCancelled()) {
                    realm.cancelTransaction();
                    return MESSAGE_CANCELLED;
                }

                List<String[]> rows = readCSV(fileNames[i]);
                // The index picks the loader; any index from 8 up falls to default and goes to
                // loadMainSetting.
                switch (i) {
                    case 0: loadVoiceData(realm, rows); break;
                    case 1: loadIllustData(realm, rows); break;
                    case 2: loadSoinePattern(realm, rows); break;
                    case 3: loadAlarmSetting(realm, rows); break;
                    case 4: loadTimerSetting(realm, rows); break;
                    case 5: loadSoineSetting(realm, rows); break;
                    case 6: loadStampData(realm, rows); break;
                    case 7: loadPurchaseHistory(realm, rows); break;
                    default: loadMainSetting(realm, rows); break;
                }

                // Counts files done, not rows. After the first file it sends ("voice_data.csv",
                // "1", "9"), and after the last one "9" of "9".
                publishProgress(fileNames[i], String.valueOf(i + 1), String.valueOf(fileNames.length));
            }

            realm.commitTransaction();
            // If cancel arrives after the last check, the data is still committed, but AsyncTask
            // then calls onCancelled with this null result instead of onPostExecute.
            return null;
        } catch (Exception e) {
            // The check avoids cancelling when no transaction is open, for example when the
            // exception came from beginTransaction itself.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            FirebaseCrash.report(e);
            // 読み込めなかったことは cancelled で伝える（onCancelled に回る）
            cancel(false);
            // cancel(false) makes AsyncTask pass this string to onCancelled. Any exception counts
            // as a failure here: a missing asset, a bad number, a short row or a duplicate primary
            // key.
            return MESSAGE_FAILED + e.toString();
        } finally {
            // Runs on every path, after the commit or the cancel, so the worker's Realm is always
            // released.
            realm.close();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        callback.progressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The result is ignored; a successful load always returns null.
        callback.postExecute();
    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
        // result is null when the task was cancelled after the data had been stored.
        callback.cancelled(result != null ? result : MESSAGE_CANCELLED);
    }

    /**
     * Reads one CSV file from the assets: the header line is skipped, every other line is split
     * at each comma.
     */
    private List<String[]> readCSV(String fileName) throws IOException {
        List<String[]> rows = new ArrayList<>();
        // open throws IOException when the asset is missing, which fails the whole load.
        InputStream inputStream = context.getAssets().open(fileName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            // This first read takes the header. On an empty file it gives null, the loop below
            // reads null again, and the list stays empty.
            String line = reader.readLine();    // タイトル行は飛ばす
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty cells, so "1,a," becomes three cells, not
                // two. readLine has already removed "\n" or "\r\n". A blank line becomes a
                // one-cell row, which the loaders then reject when they read its second cell.
                rows.add(line.split(",", -1));
            }
        } finally {
            // Closing the reader also closes the asset stream under it.
            reader.close();
        }
        return rows;
    }

    private static int toInt(String cell) {
        // Throws NumberFormatException on an empty cell, surrounding spaces or a decimal, which
        // aborts the load.
        return Integer.parseInt(cell);
    }

    private static long toLong(String cell) {
        // Used for the timer's time columns, which can exceed the int range.
        return Long.parseLong(cell);
    }

    private static boolean toBoolean(String cell) {
        // Only "1" gives true; "0", "2" or "-1" give false, and a non-numeric cell throws.
        return Integer.parseInt(cell) == 1;
    }

    // id,name,fileName,categoryID,time,soineFlag,unlocked,homeTapFlag,wakeupFlag,timerFlag,systemFlag,
    // soineBreath,script,alarmCount,timerCount,albumCount,assetFlag,soineTalkFlag,wakeupRandomFlag
    private void loadVoiceData(Realm realm, List<String[]> rows) {
        for (String[] row : rows) {
            // Objects without a primary key are created empty and then filled cell by cell, in
            // column order.
            VoiceData voiceData = realm.createObject(VoiceData.class);
            voiceData.setId(toInt(row[0]));
            voiceData.setName(row[1]);
            voiceData.setFileName(row[2]);
            voiceData.setCategoryID(toInt(row[3]));
            voiceData.setTime(toInt(row[4]));
            voiceData.setSoineFlag(toBoolean(row[5]));
            voiceData.setUnlocked(toBoolean(row[6]));
            voiceData.setHomeTapFlag(toBoolean(row[7]));
            voiceData.setWakeupFlag(toBoolean(row[8]));
            voiceData.setTimerFlag(toBoolean(row[9]));
            voiceData.setSystemFlag(toBoolean(row[10]));
            voiceData.setSoineBreath(toBoolean(row[11]));
            voiceData.setScript(row[12]);
            voiceData.setAlarmCount(toInt(row[13]));
            voiceData.setTimerCount(toInt(row[14]));
            voiceData.setAlbumCount(toInt(row[15]));
            voiceData.setAssetFlag(toBoolean(row[16]));
            voiceData.setSoineTalkFlag(toBoolean(row[17]));
            voiceData.setWakeupRandomFlag(toBoolean(row[18]));
        }
    }

    // illustNo,name,category,topWallpeperCount,alarmCount,illustPath,thumbnailPath,assetFlag,
    // unlockFlag,albumFlag,albumCount
    private void loadIllustData(Realm realm, List<String[]> rows) {
        for (String[] row : rows) {
            IllustData illustData = realm.createObject(IllustData.class);
            illustData.setIllustNo(toInt(row[0]));
            illustData.setName(row[1]);
            illustData.setCategory(toInt(row[2]));
            illustData.setTopWallpeperCount(toInt(row[3]));
            illustData.setAlarmCount(toInt(row[4]));
            illustData.setIllustPath(row[5]);
            illustData.setThumbnailPath(row[6]);
            illustData.setAssetFlag(toBoolean(row[7]));
            illustData.setUnlockFlag(toBoolean(row[8]));
            illustData.setAlbumFlag(toBoolean(row[9]));
            illustData.setAlbumCount(toInt(row[10]));
        }
    }

    // patternID,patternName,voice1No,voice2No
    private void loadSoinePattern(Realm realm, List<String[]> rows) {
        for (String[] row : rows) {
            SoinePattern soinePattern = realm.createObject(SoinePattern.class);
            soinePattern.setPatternID(toInt(row[0]));
            soinePattern.setPatternName(row[1]);
            soinePattern.setVoice1No(toInt(row[2]));
            soinePattern.setVoice2No(toInt(row[3]));
        }
    }

    /**
     * The same 20 columns that AlarmListAdapter.add() reads: id, name, hour, minute, snooze,
     * Monday to Sunday, voice 1 to 3, voice random, volume, vibration, illustration number, on/off.
     * Like add(), the name gets a running number: the rows become name1, name2, ... and add()
     * carries on from 4.
     */
    private void loadAlarmSetting(Realm realm, List<String[]> rows) {
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            // The id is the primary key given at creation. A second row with the same id makes
            // Realm throw, and the whole load fails.
            AlarmSetting alarmSetting = realm.createObject(AlarmSetting.class, toInt(row[0]));
            // The running number comes from the row position, not the id. A name cell "Alarm" on
            // the third data row is stored as "Alarm3".
            alarmSetting.setName(row[1] + String.valueOf(i + 1));
            alarmSetting.setHour(toInt(row[2]));
            alarmSetting.setMinute(toInt(row[3]));
            alarmSetting.setSnooze(toInt(row[4]));
            alarmSetting.setMonday(toBoolean(row[5]));
            alarmSetting.setTuesday(toBoolean(row[6]));
            alarmSetting.setWednesday(toBoolean(row[7]));
            alarmSetting.setThursday(toBoolean(row[8]));
            alarmSetting.setFriday(toBoolean(row[9]));
            alarmSetting.setSaturday(toBoolean(row[10]));
            alarmSetting.setSunday(toBoolean(row[11]));
            alarmSetting.setVoice1No(toInt(row[12]));
            alarmSetting.setVoice2No(toInt(row[13]));
            alarmSetting.setVoice3No(toInt(row[14]));
            alarmSetting.setVoiceRandom(toBoolean(row[15]));
            // The only decimal column; a value such as "0.5" is parsed as a float, not through
            // toInt.
            alarmSetting.setVolume(Float.parseFloat(row[16]));
            alarmSetting.setVibration(toBoolean(row[17]));
            alarmSetting.setIllustNo(toInt(row[18]));
            // This load schedules nothing itself. Alarms stored as on are handed to AlarmManager
            // later by AlarmIntentService.
            alarmSetting.setAlarmON(toBoolean(row[19]));
        }
    }

    // onOff,leftTime,endUnixTime,randomVoice,timerVoice1No,timerVoice2No,timerVoice3No
    private void loadTimerSetting(Realm realm, List<String[]> rows) {
        for (String[] row : rows) {
            TimerSetting timerSetting = realm.createObject(TimerSetting.class);
            timerSetting.setOnOff(toBoolean(row[0]));
            timerSetting.setLeftTime(toLong(row[1]));
            timerSetting.setEndUnixTime(toLong(row[2]));
            timerSetting.setRandomVoice(toBoolean(row[3]));
            timerSetting.setTimerVoice1No(toInt(row[4]));
            timerSetting.setTimerVoice2No(toInt(row[5]));
            // Each data row makes its own TimerSetting object; the file decides how many exist.
            timerSetting.setTimerVoice3No(toInt(row[6]));
        }
    }

    // voicePattern,useCount
    private void loadSoineSetting(Realm realm, List<String[]> rows) {
        for (String[] row : rows) {
            SoineSetting soineSetting = realm.createObject(SoineSetting.class);
            soineSetting.setVoicePattern(toInt(row[0]));
            soineSetting.setUseCount(toInt(row[1]));
        }
    }

    // progress,archivementCount,reward1,reward2,reward3,reward4,reward5,reward6
    private void loadStampData(Realm realm, List<String[]> rows) {
        for (String[] row : rows) {
            StampData stampData = realm.createObject(StampData.class);
            stampData.setProgress(toInt(row[0]));
            stampData.setArchivementCount(toInt(row[1]));
            stampData.setReward1(toInt(row[2]));
            stampData.setReward2(toInt(row[3]));
            stampData.setReward3(toInt(row[4]));
            stampData.setReward4(toInt(row[5]));
            stampData.setReward5(toInt(row[6]));
            // The eight cells are stored as written.
            stampData.setReward6(toInt(row[7]));
        }
    }

    // id,isSoine,isIfPack01,isIfPack02
    private void loadPurchaseHistory(Realm realm, List<String[]> rows) {
        for (String[] row : rows) {
            PurchaseHistory purchaseHistory = realm.createObject(PurchaseHistory.class);
            purchaseHistory.setId(toInt(row[0]));
            purchaseHistory.setSoine(toBoolean(row[1]));
            purchaseHistory.setIfPack01(toBoolean(row[2]));
            // Each flag column takes 1 or 0, like the others.
            purchaseHistory.setIfPack02(toBoolean(row[3]));
        }
    }

    // homeIllustNo,doneTutorial,randomTopWallpaper,systemVoice (lastStartupDate は未設定のまま)
    private void loadMainSetting(Realm realm, List<String[]> rows) {
        for (String[] row : rows) {
            // This row is the marker checkAllInitilized looks for. If the file has no data rows,
            // the commit still happens, but the next launch sees the store as not loaded and loads
            // everything again.
            MainSetting mainSetting = realm.createObject(MainSetting.class);
            mainSetting.setHomeIllustNo(toInt(row[0]));
            mainSetting.setDoneTutorial(toBoolean(row[1]));
            mainSetting.setRandomTopWallpaper(toBoolean(row[2]));
            mainSetting.setSystemVoice(toBoolean(row[3]));
        }
    }
}
