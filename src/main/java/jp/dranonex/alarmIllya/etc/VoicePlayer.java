/*
 * Plays voice clips through one MediaPlayer, one clip at a time from a queue, for alarm, timer,
 * system sound, sleep talk, sleep loop and trial modes. Each public play method first stops
 * whatever is playing, sets playModeType and volume, fills voiceDataList from Realm queries, and
 * calls playVoiceList, which writes the head clip's bytes to a temp file and starts it.
 * onCompletion removes the finished head and either plays the next entry or, once the queue is
 * empty, acts by mode: sleep talk moves into the random sleep loop, the sleep loop ends with a
 * Handler-driven fade-out after a set time, and alarm notifies its listener. The mode, the queue,
 * volume and restoreVolume are state shared by all these paths, and stopAllVoices and allClear
 * reset it.
 */
package jp.dranonex.alarmIllya.etc;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.crash.FirebaseCrash;

import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.dranonex.alarmIllya.R;
import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.dataModel.SoinePattern;
import jp.dranonex.alarmIllya.dataModel.SoineSetting;
import jp.dranonex.alarmIllya.dataModel.TimerSetting;
import jp.dranonex.alarmIllya.dataModel.VoiceData;

/**
 * 音声再生クラス
 */
public class VoicePlayer implements MediaPlayer.OnCompletionListener {
    /** 再生クラスのインスタンス */
    private static VoicePlayer voicePlayer = null;

    /** 再生する音声データのリスト */
    private List<VoiceData> voiceDataList = new ArrayList<>();

    /** 音声再生の MediaPlayer */
    private MediaPlayer mediaPlayer = null;

    /** コンテキスト情報 */
    private Context context = null;

    /** 音声音量 */
    private float volume = 0.0f;

    /** 音量を復元するための音量をキャッシュします */
    private float restoreVolume = 0.0f;

    /** 睡眠音声の再生を開始した時刻 */
    private long soineStartUnixTime = 0;

    /** アラームのリピート回数 */
    private int alarmLoopCounter = 0;

    /** スレッドHandler */
    private Handler handler = null;

    /** 処理ランナー */
    private Runnable runnable = null;

    /** VoicePlayerイベントリスナー */
    private VoicePlayerListener voicePlayerListener = null;

    /** VoicePlayerイベントリスナー（アラーム用） */
    private VoicePlayerAlarmListener voicePlayerAlarmListener = null;

    /** 再生モード */
    private PlayModeType playModeType;

    /**
     * インスタンスのコンストラクタ
     *
     * @param context コンテキスト情報
     */
    public VoicePlayer(Context context) {
        try {
            this.context = context;

            // Registering this object as the completion listener means every finished clip drives
            // onCompletion, which advances the queue; the player starts in STOP mode at volume 1.0
            // until a play method sets its own value.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            playModeType = PlayModeType.STOP;
            volume = 1.0f;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * VoicePlayerクラスのインスタンスを取得します
     *
     * @param context コンテキスト
     * @return VoicePlayerクラスのインスタンス
     */
    public static VoicePlayer newInstance(Context context) {
        // A single shared instance is created lazily; the context given on the first call is kept,
        // and the argument on later calls is ignored.
        if (voicePlayer == null) {
            voicePlayer = new VoicePlayer(context);
        }

        return  voicePlayer;
    }

    /**
     * VoicePlayerListener を取得します
     *
     * @return VoicePlayerListenr
     */
    public VoicePlayerListener getVoicePlayerListener() {
        return voicePlayerListener;
    }

    /**
     * VoicePlayerListener を設定します
     *
     * @param voicePlayerListener VoicePlayerListener
     */
    public void setVoicePlayerListener(VoicePlayerListener voicePlayerListener) {
        // onCompletion clears this listener after doneSoineTalkPlay fires once, so it must be set
        // again before each sleep-talk session that should report.
        this.voicePlayerListener = voicePlayerListener;
    }

    /**
     * VoicePlayerAlarmListener を設定します
     *
     * @param voicePlayerAlarmListener VoicePlayerAlarmListener
     */
    public void setVoicePlayerAlarmListener(VoicePlayerAlarmListener voicePlayerAlarmListener) {
        // onCompletion clears this listener after doneAlarmPlay fires once, so each alarm that
        // should report needs it set again.
        this.voicePlayerAlarmListener = voicePlayerAlarmListener;
    }

    /** Soine再生イベント用のリスナー */
    public interface VoicePlayerListener {
        /**
         * 再生が終了したことを通知します
         */
        void doneSoineTalkPlay();

        /**
         * この眠音声モードの実行時間を通知します
         */
        void fixSoineTalkTime(int time);
    }

    /** アラーム再生完了リスナー */
    public interface VoicePlayerAlarmListener {
        /**
         * アラーム再生が完了しました
         */
        void doneAlarmPlay();
    }

    /** 音声再生タイプ */
    public enum PlayModeType {
        /** 無再生状態  */
        STOP,

        /** タイマー再生中 */
        TIMER,

        /**  アラーム再生中  */
        ALARM,

        /**  システム再生中 */
        SYSTEM,

        /**  眠音声再生中  */
        SLEEP_TALK,

        /**  睡眠音声リピート再生中  */
        SLEEP_LOOP,

        /**  睡眠音声終了時のフェードアウト再生中 */
        SLEEP_LOOP_FADE_OUT,

        /**  テスト再生中  */
        TRIAL,

        /**  上記すべて  */
        ALL,

        /** 該当なし */
        NONE,
    }

    /**
     * アラーム再生で音声を再生します
     *
     * @param alarmSetting アラーム設定情報
     */
    public void alarmVoicePlay(AlarmSetting alarmSetting) {
        // The queue and any previous mode are cleared before the alarm sequence is built; volume
        // comes from the alarm setting alone and restoreVolume is left untouched, so stopping
        // later reverts volume to whatever the last other mode stored.
        stopAllVoices(PlayModeType.ALL);
        playModeType = PlayModeType.ALARM;
        volume = alarmSetting.getVolume();

        VoiceData voiceData1;
        VoiceData voiceData2;
        VoiceData voiceData3;

        if (alarmSetting.isVoiceRandom()) {
            // Random で再生
            RealmResults<VoiceData> voiceDatas =
                    VariableClass.realm.where(VoiceData.class)
                            .equalTo("wakeupFlag", true)
                            .equalTo("unlocked", true)
                            .findAll();
            // copyFromRealm gives a detached list, so removing picks does not touch the Realm
            // results; at least three unlocked wakeup voices are needed, since nextInt rejects a
            // bound of zero.
            List<VoiceData> candidateList = VariableClass.realm.copyFromRealm(voiceDatas);
            Random random = new Random();

            // ランダム（内容重複なし）で選択
            int index = random.nextInt(candidateList.size());
            voiceData1 = candidateList.get(index);
            // Removing each pick before the next draw keeps the three voices distinct; with five
            // candidates the draws use bounds 5, 4 and 3.
            candidateList.remove(index);

            index = random.nextInt(candidateList.size());
            voiceData2 = candidateList.get(index);
            candidateList.remove(index);

            index = random.nextInt(candidateList.size());
            voiceData3 = candidateList.get(index);
            candidateList.remove(index);
        } else {
            // 固定で再生
            voiceData1 =
                    VariableClass.realm.where(VoiceData.class)
                            .equalTo("id", alarmSetting.getVoice1No())
                            .findFirst();
            // Each fixed slot is looked up by id, and findFirst returns null when no voice has
            // that id.
            voiceData2 =
                    VariableClass.realm.where(VoiceData.class)
                            .equalTo("id", alarmSetting.getVoice2No())
                            .findFirst();
            voiceData3 =
                    VariableClass.realm.where(VoiceData.class)
                            .equalTo("id", alarmSetting.getVoice3No())
                            .findFirst();
        }

        // The three voices are queued as a block repeated alarm_loop_count times; with a count of
        // 3 the queue holds nine entries, v1 v2 v3 v1 v2 v3 v1 v2 v3, each started in turn by
        // onCompletion.
        for (int i = 0; i < context.getResources().getInteger(R.integer.alarm_loop_count); i++) {
            this.voiceDataList.add(voiceData1);
            this.voiceDataList.add(voiceData2);
            this.voiceDataList.add(voiceData3);
        }

        // Only the head of the queue starts here; the rest follow through onCompletion.
        playVoiceList();
    }

    /**
     * 指定された音声をリストに追加し、再生します
     *
     * @param voiceData 再生するVoiceData
     */
    public void systemVoicePlay(VoiceData voiceData) {
        if (context == null) {
            // Without a context nothing plays and the case is only written to the crash log.
            FirebaseCrash.log("VoicePlayer systemVoicePlay context == null");
        } else {
            MainSetting mainSetting =
                    VariableClass.realm.where(MainSetting.class).findFirst();

            // When the system voice option is off, current playback keeps running, since
            // stopAllVoices is reached only inside this branch.
            if (mainSetting.isSystemVoice()) {
                // 効果音が有効になっているときのみ再生
                stopAllVoices(PlayModeType.ALL);
                playModeType = PlayModeType.SYSTEM;

                AudioManager am =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                int max_volume_level = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The stream's current level sets both volume and restoreVolume; level 7 of
                // maximum 15 gives about 0.467.
                volume = (float) volume_level / max_volume_level;
                restoreVolume = (float) volume_level / max_volume_level;

                voiceDataList.add(voiceData);

                playVoiceList();
            }
        }
    }

    /**
     * タイマー再生を行います
     */
    public void timerVoicePlay() {
        stopAllVoices(PlayModeType.ALL);
        playModeType = PlayModeType.TIMER;

        // タイマーの実行ボリュームを取得してVoicePlayerにセット
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max_volume_level = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = (float) volume_level / max_volume_level;
        restoreVolume = (float) volume_level / max_volume_level;

        // タイマーの音声を再生
        TimerSetting timerSetting =
                VariableClass.realm.where(TimerSetting.class).findFirst();

        VoiceData voiceData1;
        VoiceData voiceData2;
        VoiceData voiceData3;

        // Random mode copies the managed results into a plain list so picks can be removed; at
        // least three timer voices are needed, and the third pick is not removed because no
        // further draw follows.
        if (timerSetting.isRandomVoice()) {
            RealmResults<VoiceData> voiceDatas =
                    VariableClass.realm.where(VoiceData.class)
                            .equalTo("timerFlag", true)
                            .findAll();
            List<VoiceData> candidateList = new ArrayList<>();
            for(int i = 0; i < voiceDatas.size(); i++) {
                candidateList.add(voiceDatas.get(i));
            }

            Random random = new Random();
            int index = random.nextInt(candidateList.size());
            voiceData1 = candidateList.get(index);
            candidateList.remove(index);
            index = random.nextInt(candidateList.size());
            voiceData2 = candidateList.get(index);
            candidateList.remove(index);
            index = random.nextInt(candidateList.size());
            voiceData3 = candidateList.get(index);
        } else {
            voiceData1 = VariableClass.realm.where(VoiceData.class)
                    .equalTo("id", timerSetting.getTimerVoice1No())
                    .findFirst();
            voiceData2 = VariableClass.realm.where(VoiceData.class)
                    .equalTo("id", timerSetting.getTimerVoice2No())
                    .findFirst();
            voiceData3 = VariableClass.realm.where(VoiceData.class)
                    .equalTo("id", timerSetting.getTimerVoice3No())
                    .findFirst();
        }

        // Unlike the alarm, the timer queue holds each voice once, so the timer sequence plays
        // three clips in total.
        voiceDataList.add(voiceData1);
        voiceDataList.add(voiceData2);
        voiceDataList.add(voiceData3);

        playVoiceList();
    }

    /**
     * 眠音声の再生を行います
     */
    public void soineTalkPlay() {
        stopAllVoices(PlayModeType.ALL);
        playModeType = PlayModeType.SLEEP_TALK;

        // 眠音声モードのボリュームを取得してセット
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max_volume_level = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = (float) volume_level / max_volume_level;
        restoreVolume = (float) volume_level / max_volume_level;

        // 眠音声の再生開始時刻をキャッシュ
        soineStartUnixTime = System.currentTimeMillis();

        // 眠音声を設定されているパターンに従って再生
        SoineSetting soineSetting =
                VariableClass.realm.where(SoineSetting.class).findFirst();
        // The pattern number in SoineSetting selects a SoinePattern row whose two voice ids give
        // the talk clips, played in that order. The start time stored above is set only in this
        // method, so the later sleep loop measures its end from here, not from each loop pass.
        int soinePatternNo = soineSetting.getVoicePattern();
        SoinePattern soinePattern =
                VariableClass.realm.where(SoinePattern.class)
                        .equalTo("patternID", soinePatternNo)
                        .findFirst();

        int sleepTalkNo1 = soinePattern.getVoice1No();
        int sleepTalkNo2 = soinePattern.getVoice2No();

        VoiceData sleepTalk1VoiceData =
                VariableClass.realm.where(VoiceData.class)
                        .equalTo("id", sleepTalkNo1)
                        .findFirst();
        VoiceData sleepTalk2VoiceData =
                VariableClass.realm.where(VoiceData.class)
                        .equalTo("id", sleepTalkNo2)
                        .findFirst();

        if (voicePlayerListener != null) {
            // The listener receives the sum of the two clips' getTime values, so 120 and 95 give
            // 215, as the length of the talk phase.
            voicePlayerListener.fixSoineTalkTime(sleepTalk1VoiceData.getTime() + sleepTalk2VoiceData.getTime());
        }

        voiceDataList.add(sleepTalk1VoiceData);
        voiceDataList.add(sleepTalk2VoiceData);
        playVoiceList();
    }

    /**
     * 眠音声リピート再生を行います
     */
    public void soineBreathPlay() {
        // Each call picks a fresh random pair, one soineTalkFlag voice and one soineBreath voice,
        // and queues them talk first; both sets must be non-empty for nextInt. Called again from
        // onCompletion after each pair, this forms the repeating sleep loop.
        stopAllVoices(PlayModeType.ALL);
        playModeType = PlayModeType.SLEEP_LOOP;

        // 眠音声モードのボリュームを取得してセット
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volumeLevel = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolumeLevel = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = (float) volumeLevel / maxVolumeLevel;
        restoreVolume = (float) volumeLevel / maxVolumeLevel;

        // リピートする眠音をランダムに選択して再生
        RealmResults<VoiceData> sleepNegoto =
                VariableClass.realm.where(VoiceData.class)
                        .equalTo("soineTalkFlag", true)
                        .findAll();
        RealmResults<VoiceData> sleepNeiki =
                VariableClass.realm.where(VoiceData.class)
                        .equalTo("soineBreath", true)
                        .findAll();

        Random random = new Random();
        int negotoRandomIndex = random.nextInt(sleepNegoto.size());
        int neikiRandomIndex = random.nextInt(sleepNeiki.size());

        VoiceData negotoVoiceData = sleepNegoto.get(negotoRandomIndex);
        VoiceData neikiVoiceData = sleepNeiki.get(neikiRandomIndex);

        voiceDataList.add(negotoVoiceData);
        voiceDataList.add(neikiVoiceData);
        playVoiceList();
    }

    /**
     * 指定された音声データをテスト再生します
     *
     * @param voiceData 再生する音声データ
     */
    public void trialPlay(VoiceData voiceData) {
        stopAllVoices(PlayModeType.ALL);
        playModeType = PlayModeType.TRIAL;

        // With no context, volume keeps the value stopAllVoices just restored from restoreVolume.
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max_volume_level = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = (float) volume_level / max_volume_level;
            restoreVolume = (float) volume_level / max_volume_level;
        }

        // The clip is queued alone, so once it ends onCompletion stops the TRIAL mode.
        if (voiceDataList != null) {
            voiceDataList.add(voiceData);
        }

        playVoiceList();
    }

    /**
     * 指定された音声データを指定された音量で再生します
     *
     * @param voiceData 再生する音声データ
     * @param volume 音声音量
     */
    public void trialPlayVolume(VoiceData voiceData, float volume) {
        stopAllVoices(PlayModeType.ALL);
        playModeType = PlayModeType.TRIAL;

        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max_volume_level = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The given volume drives this playback while restoreVolume still takes the stream
            // ratio, so stopping reverts volume to the stream level rather than the trial level.
            this.volume = volume;
            restoreVolume = (float) volume_level / max_volume_level;
        }

        voiceDataList.add(voiceData);
        playVoiceList();
    }

    /**
     * 音声再生を行います
     */
    private void playVoiceList() {
        // Audio focus is requested for every clip, including each queued follow-up, and abandoned
        // in stopAllVoices.
        VariableClass.requestAudioFoucs(context);

        try {
            // Only the head entry is loaded, so the queue must hold at least one entry; it stays
            // in place until onCompletion removes it after the clip ends.
            byte[] bytes =
                    VariableClass.readBytesFromSoundFile(voiceDataList.get(0), context);

            // The bytes go through a cache temp file so MediaPlayer can read them from a file
            // descriptor; the suffix has no leading dot, so the name simply ends in mp3.
            File temp = File.createTempFile("temp", "mp3", context.getCacheDir());
            temp.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(bytes);
            fos.close();

            mediaPlayer.reset();
            FileInputStream fis = new FileInputStream(temp);
            mediaPlayer.setDataSource(fis.getFD());
            // The player keeps its own copy of the descriptor, so the stream and the file can go
            // now.
            fis.close();
            temp.delete();
            // prepare is synchronous, so start can follow at once; looping is off so onCompletion
            // fires at the end of each clip.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 音声リピート再生を行います
     *
     * @param voiceData 再生するVoiceData
     */
    private void playLoopVoice(VoiceData voiceData) {
        try {
            byte[] bytes =
                    VariableClass.readBytesFromSoundFile(voiceData, context);

            File temp = File.createTempFile("temp", "mp3", context.getCacheDir());
            temp.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(bytes);
            fos.close();

            mediaPlayer.reset();
            FileInputStream fis = new FileInputStream(temp);
            mediaPlayer.setDataSource(fis.getFD());
            // The player keeps its own copy of the descriptor, so the stream and the file can go
            // now.
            fis.close();
            temp.delete();
            mediaPlayer.prepare();
            mediaPlayer.setVolume(volume, volume);
            // Looping is on, so the clip repeats until stopped and onCompletion does not fire; the
            // fade-out runnable set up in onCompletion is what ends it.
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 指定した音声モードの音声再生を終了します
     *
     * @param type 再生終了する音声モード
     */
    public void stopAllVoices(PlayModeType type) {
        if (mediaPlayer != null) {
            // Playback stops only when asked for ALL or for the mode now playing, so stopping one
            // mode leaves another mode's playback alone.
            if (type == PlayModeType.ALL || type == playModeType) {
                playModeType = PlayModeType.STOP;
                mediaPlayer.stop();
                mediaPlayer.reset();

                voiceDataList.clear();
                // Resetting volume to restoreVolume undoes a fade-out or a trial volume before the
                // next mode starts.
                volume = restoreVolume;

                VariableClass.abandonAudioFocus();
            }
        }
    }

    /**
     * 再生が完了しました
     *
     * @param mp MediaPlayer
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // 再生されていた音声を削除
        voiceDataList.remove(0);

        // The finished clip was the head and has just been removed; any remaining entry plays next
        // whatever the mode, so mode-specific handling runs only when the queue is empty.
        if (voiceDataList.size() > 0) {
            // 再生する音声があるほうが優先
            playVoiceList();
        } else if (playModeType == PlayModeType.SLEEP_TALK) {
            // 眠音声再生モードが実行されています
            if (voicePlayerListener != null) {
                voicePlayerListener.doneSoineTalkPlay();
                // Clearing the listener keeps the talk-done notice to one per session.
                voicePlayerListener = null;
            }

            // 睡眠テンプレートの回数を+1して保存
            VariableClass.realm.beginTransaction();
            SoineSetting soineSetting =
                    VariableClass.realm.where(SoineSetting.class).findFirst();

            // The use count is read and incremented inside the transaction, then committed; a
            // count of 4 becomes 5, and that value is sent as the Soine_count string.
            soineSetting.setUseCount(soineSetting.getUseCount() + 1);
            VariableClass.realm.commitTransaction();

            // アプリイベントに睡眠時に利用されたテンプレート回数を記録
            Bundle bundle = new Bundle();
            bundle.putString("Soine_count",
                    String.valueOf(soineSetting.getUseCount()));

            // After the count is logged, the session moves on to the repeating loop of random talk
            // and breath pairs.
            VariableClass.firebaseAnalytics.logEvent("select_content",
                    bundle);

            // リピート再生を開始します
            soineBreathPlay();
        } else if (playModeType == PlayModeType.SLEEP_LOOP) {
            // リピート再生終了判定を実行
            long nowUnixTime = System.currentTimeMillis();
            int endMinutes = context.getResources().getInteger(R.integer.soine_end_time_minutes);
            // The loop ends once the time elapsed since the sleep talk began exceeds endMinutes in
            // milliseconds; 30 minutes gives a limit of 1,800,000 ms. Until then another random
            // pair is played.
            if (((endMinutes * 60) * 1000) < (nowUnixTime - soineStartUnixTime)) {
                // フェードアウトモードで音声を再生してthreadのタイマーで終了します
                VoiceData lastSleepVoice = VariableClass.realm.where(VoiceData.class)
                        .equalTo("soineBreath",true)
                        .findFirst();
                // The first soineBreath voice is looped while the volume fades, and the mode stays
                // SLEEP_LOOP during the fade.
                playLoopVoice(lastSleepVoice);

                final int volumeInterval = context.getResources().getInteger(R.integer.soine_end_fadeout_repeat_milliseconds_time);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Each step lowers volume by restoreVolume divided by the interval
                        // resource, so the fade takes about as many steps as that value; with 100
                        // and restoreVolume 0.5, each step removes 0.005 and the fade runs about
                        // 100 steps, roughly 10 seconds.
                        float diffVolume = restoreVolume / context.getResources().getInteger(R.integer.soine_end_fadeout_repeat_milliseconds_time);

                        volume = volume - diffVolume;
                        // Clamping keeps a step that overshoots zero from passing a negative
                        // volume to setVolume.
                        if (volume < 0.0f) volume = 0.0f;

                        if (volume <= 0.0f) {
                            // 音声再生を終了して次の動作の待機状態へ
                            if (handler != null) {
                                // Stopping resets the player and clears the queue; the pending
                                // callback is then removed and the handler dropped so no further
                                // step runs.
                                stopAllVoices(PlayModeType.ALL);
                                if (runnable != null) {
                                    handler.removeCallbacks(runnable);
                                    runnable = null;
                                }

                                handler = null;
                            }

                            // Volume is set back to restoreVolume so the next mode starts at the
                            // stream level rather than at zero.
                            volume = restoreVolume;
                            mediaPlayer.setVolume(volume, volume);
                        } else {
                            // 再生音量を更新して次のパスを生成
                            mediaPlayer.setVolume(volume, volume);
                            // The runnable reschedules itself, one step per interval, until volume
                            // reaches zero.
                            handler.postDelayed(runnable, volumeInterval);
                        }
                    }
                };

                // new Handler() binds to the calling thread's looper, so fade steps run on the
                // thread that delivered this completion.
                handler = new Handler();
                handler.postDelayed(runnable,volumeInterval);
            } else {
                // リピート再生をします
                soineBreathPlay();
            }
        } else if (playModeType == PlayModeType.ALARM) {
            // Alarm再生終了
            if (voicePlayerAlarmListener != null) {
                // Once the whole alarm queue has played, the listener is notified once and
                // cleared; the mode stays ALARM and nothing is stopped here.
                voicePlayerAlarmListener.doneAlarmPlay();
                voicePlayerAlarmListener = null;
            }
        } else {
            // Timer, system and trial modes end by stopping their own mode, which also resets
            // volume and abandons audio focus.
            stopAllVoices(playModeType);
        }
    }

    /**
     * 再生中のすべての音声を停止します
     *
     * @param isForce true タイマー・アラーム再生中でも強制停止, false タイマー・アラーム再生中は停止しない
     */
    public void allClear(boolean isForce) {
        // Without force, TIMER and ALARM playback keeps running; every other mode, including STOP,
        // is cleared.
        if (isForce ||
                !((playModeType == PlayModeType.TIMER) || (playModeType == PlayModeType.ALARM))) {
            // Any pending fade-out step is cancelled first so it cannot act on the player after
            // the stop.
            if (handler != null) {
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                    runnable = null;
                }

                handler = null;
            }

            stopAllVoices(PlayModeType.ALL);

            // stopAllVoices clears the queue only when mediaPlayer exists, so this clear also
            // covers a null player.
            if (voiceDataList != null) {
                voiceDataList.clear();
            }
        }
    }

    /**
     * オブジェクトファイナライズ時の処理
     *
     * @throws Throwable 例外
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // A forced clear runs when the object is garbage collected, cancelling any fade and
        // stopping playback.
        allClear(true);
    }
}
