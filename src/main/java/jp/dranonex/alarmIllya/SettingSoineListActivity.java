/*
 * Lists the Soine patterns in an expandable list, with one group per pattern and its voice lines
 * as children, and returns the chosen pattern ID to the caller. SettingSoineListAdapter builds the
 * rows and calls back into backActivity when a pattern is picked and into playSound when a preview
 * starts. playSound and UndoImageButtonTimerTask share the timer, handler and imageButton fields.
 * A preview marks its button as playing, and a timer set to the voice length posts back to the
 * main thread to restore it. The header's back button and the hardware back key both end in
 * backActivity(0), which stops all voices and finishes without a result.
 */
package jp.dranonex.alarmIllya;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import io.realm.RealmResults;

import java.util.Timer;
import java.util.TimerTask;

import jp.dranonex.alarmIllya.dataModel.SoinePattern;
import jp.dranonex.alarmIllya.dataModel.SoineSetting;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

public class SettingSoineListActivity extends AppCompatActivity implements CommonHeaderView.CommonHeaderViewListener {

    // ソインの種類
    private RealmResults<SoinePattern> soinePatterns = null;

    // ソインの設定
    private RealmResults<SoineSetting> soineSettings = null;

    // ボイスデータ
    private RealmResults<VoiceData> voiceDatas = null;

    // エキスパンダブルリストのアダプター
    private SettingSoineListAdapter expandableListAdapter = null;

    /**
     * Created in onCreate, used for previews and for stopping every voice on leaving, and dropped
     * in onDestroy.
     */
    private VoicePlayer voicePlayer = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VariableClass.dbg(getApplicationContext());

        // VoicePlayerを作成する。
        voicePlayer = VoicePlayer.newInstance(getApplicationContext());

        // 画面を縦画面に固定する。
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_setting_soine);

        // 繰り返し実行する用のハンドラーを初期化する。
        mHandler = new Handler();
        // The timer must exist before any preview, because playSound begins by cancelling it
        // through timerCancel.
        timer = new Timer();

        // タイマータスクの作成
        undoImageButtonTimerTask = new UndoImageButtonTimerTask();

        CommonHeaderView commonHeaderView = (CommonHeaderView)findViewById(R.id.commonHeader);
        if (commonHeaderView != null) {
            commonHeaderView.setHeaderTitle(getString(R.string.setting_soine_title));
            // Registers this activity so it receives headerBack when the header's back button is
            // pressed.
            commonHeaderView.setBackButtonListener(SettingSoineListActivity.this);
        }

        // ソインの種類をセットする。
        soinePatterns = VariableClass.realm.where(SoinePattern.class).findAll();

        // 設定しているソインの種類をセットする。
        soineSettings = VariableClass.realm.where(SoineSetting.class).findAll();

        // ボイスデータをセットする。
        voiceDatas = VariableClass.realm.where(VoiceData.class).findAll();

        // エキスパンダルリストのアダプターを作成する。
        expandableListAdapter = new SettingSoineListAdapter(getApplicationContext(), SettingSoineListActivity.this);

        // ExpandablelistVIewを設定する。
        ExpandableListView expandableListView = (ExpandableListView)findViewById(R.id.setting_soine_expandableListview);
        if (expandableListView != null) {
            // The adapter was given this activity so its row listeners can call backActivity and
            // playSound; it casts the Activity to SettingSoineListActivity for that.
            expandableListView.setAdapter(expandableListAdapter);

            // ExpandableListViewのグループの「＋」のインジーケータを表示しないようにする。
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                // Context.getDrawable(int) exists only from API 21, so older versions go through
                // Resources.getDrawable instead.
                expandableListView.setGroupIndicator(getDrawable(android.R.color.transparent));
            } else {
                expandableListView.setGroupIndicator(getResources().getDrawable(android.R.color.transparent));
            }

            // インジケータの表示位置を画面外に設定する。
            int indicatorPositionX = 1000;
            // Relative bounds are resolved by start and end, so the offset applies in both
            // left-to-right and right-to-left layouts.
            expandableListView.setIndicatorBoundsRelative(indicatorPositionX, 0);

            // ExpandableListViewのグループのクリックリスナーを設定する。
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning false lets the list handle the tap itself, so tapping a group row
                    // expands or collapses it and fires the listeners below.
                    return false;
                }
            });

            // グループを開いたときの処理をセットする。
            expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    if (expandableListAdapter != null) {
                        // Keeps the adapter's open/closed flags in step with the list, then
                        // redraws so the group's icon switches to the open image.
                        expandableListAdapter.setOpenedFlag(true, groupPosition);
                        expandableListAdapter.notifyDataSetChanged();
                    }
                }
            });

            // グループを折りたたんだときの処理をセットする。
            expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                    if (expandableListAdapter != null) {
                        // Also fires for each group collapsed by the adapter's open/close button,
                        // which collapses all groups before opening one.
                        expandableListAdapter.setOpenedFlag(false, groupPosition);
                        expandableListAdapter.notifyDataSetChanged();
                    }
                }
            });

            // ExpandableListViewの子項目のクリックリスナーを設定する。
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Returning false leaves child taps unhandled here; the adapter attaches its
                    // own click listeners to each child's text and play button.
                    return false;
                }
            });
        }
    }

    //-- timer Handler --
    //繰り返し実行するためのハンドラーを定義する。
    private Handler mHandler = null;
    /**
     * Runs one preview countdown at a time; a cancelled Timer cannot take new tasks, so playSound
     * replaces it for each preview.
     */
    private Timer timer = null;
    private UndoImageButtonTimerTask undoImageButtonTimerTask = null;
    /**
     * The play button currently showing the playing image, or null when none does; shared by
     * playSound, timerCancel and the timer task.
     */
    private ImageButton imageButton = null;

    /**
     * Fires on the Timer's own thread once the preview length has passed. The work is posted to
     * mHandler, created on the main thread in onCreate, because views may only be changed there.
     */
    public class UndoImageButtonTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post( new Runnable() {
                public void run() {
                    // Cancelling the timer from inside its own task lets its thread end after this
                    // task; the next preview creates a new timer.
                    timer.cancel();
                    if (imageButton != null) {
                        // Playのインジケータを解除する。
                        imageButton.setImageResource(R.drawable.btn_play_off);
                        // Cleared so a later timerCancel does not touch a button whose playing
                        // state has already ended.
                        imageButton = null;
                    }
                }
            });
        }
    }

    // 試し聞きを行う。
    public void playSound(VoiceData currentVoiceData, ImageButton imageButton) {

        // Stops the previous preview's countdown and turns its button back to off, so at most one
        // button shows the playing image.
        timerCancel();

        try {
            // ソインの再生中を表すタイマーを再度生成する。
            timer = new Timer(true);
            undoImageButtonTimerTask = new UndoImageButtonTimerTask();

            if (imageButton != null) {
                // ソインの再生中を表す画像に変更する。
                imageButton.setImageResource(R.drawable.btn_play_on);
            }
            if (imageButton != null) {
                this.imageButton = imageButton;
            }

            if (voicePlayer != null) {
                voicePlayer.trialPlay(currentVoiceData);
            }
            // 再生時間を取得する。
            int timerInterval = currentVoiceData.getTime();

            if (timer != null) {
                // getTime is treated as seconds: a voice whose time is 4 gets a 4 * 1000 = 4000 ms
                // delay before its button returns to off.
                timer.schedule(undoImageButtonTimerTask, timerInterval * 1000);
            }
        } catch( Exception e ) {
            // Any exception thrown while starting the preview is printed and swallowed, so the tap
            // does not end the activity.
            e.printStackTrace();
        }
    }

    private void timerCancel() {
        // timer must already be set, which onCreate does. Cancelling an already-cancelled Timer
        // has no effect, so this also works after the task has run.
        timer.cancel();

        if (imageButton != null) {
            // 再生中の表示を解除する。
            imageButton.setImageResource(R.drawable.btn_play_off);
            imageButton = null;
        }
    }

    // ヘッダーの戻るがタップされた。
    @Override
    public void headerBack() {
        // 0 means no selection, so the caller receives no result data.
        backActivity(0);
    }

    // アクティビティを終了する。
    public void backActivity(int selectedSoineNo) {
        // Pattern ID 0 is treated as no selection; only a nonzero ID is returned.
        if (selectedSoineNo != 0) {
            // 選択された項目を返す。
            Intent result = new Intent();
            result.putExtra(getString(R.string.intent_selected_soineNo), selectedSoineNo);
            // The fragment uses this same resource integer as its request code, and it checks only
            // the request code and the extra.
            int resultCode = getResources().getInteger(R.integer.result_code_setting_soine);
            // Set before finish so the caller sees it; when skipped, the caller gets the default
            // canceled result with no data.
            setResult(resultCode, result);
        }

        // Play中の音声を全て停止する。
        voicePlayer.stopAllVoices(VoicePlayer.PlayModeType.ALL);

        // このアクティビティを終了させる。
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        soinePatterns = null;
        soineSettings = null;
        voiceDatas = null;
        expandableListAdapter = null;

        // The preview timer is stopped before the handler it posts to is dropped.
        timer.cancel();
        timer = null;
        mHandler = null;

        imageButton = null;

        undoImageButtonTimerTask = null;

        voicePlayer = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's down event is consumed and sent to headerBack, so it follows the
        // same path as the header's back button. Every other event, including the back key's up
        // event, goes to the default handling.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        headerBack();
                        return true;

                    default:
                        break;
                }
                break;

            case KeyEvent.ACTION_UP:
                break;

            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

}
