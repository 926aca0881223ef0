/*
 * Fills a list with voice lines, each row showing its script and a play button; tapping either one
 * plays a trial of that voice and highlights the row. Selection state lives in three places: the
 * static selectedView and selectedImageButton hold the currently lit views, and
 * VoiceAlbumFragment's selected voice ID lets getView redraw the lit state on recycled rows. Each
 * tap cancels the previous timer and pending reset, then schedules a new timer. After the voice's
 * length plus half a second, that timer posts a reset to the handler, which clears the highlight
 * and the ID and calls notifyDataSetChanged.
 */
package jp.dranonex.alarmIllya;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.RealmResults;

import java.util.Timer;
import java.util.TimerTask;

import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

public class AlbumVoiceSetAdapter extends BaseAdapter {
    /**
     * Static, so these outlive any one adapter; the constructor nulls them so a new list never
     * dims views that belong to an earlier one.
     */
    private static View selectedView = null;
    private static ImageButton selectedImageButton = null;

    /**
     * Alpha for the play button of the selected row versus every other row.
     */
    private final float onImageButtonAlpha = 1.0F;
    private final float offImageButtonAlpha = 0.3F;

    private RealmResults<VoiceData> voiceDatas = null;
    private LayoutInflater layoutInflater = null;
    private Drawable speakerDrawable = null;
    private Typeface fontHeavy = null;
    private VoicePlayer voicePlayer = null;

    private Timer timer = null;
    private Handler mHandler = null;
    private Runnable runnable = null;

    public AlbumVoiceSetAdapter(Context context, RealmResults<VoiceData> voiceDatas) {
        VariableClass.dbg(context);

        selectedView = null;
        selectedImageButton = null;

        this.voiceDatas = voiceDatas;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //トライアル再生用インスタンス作成
        this.voicePlayer = VoicePlayer.newInstance(context);
        // A timer exists from the start so the first tap can cancel it without a special case;
        // each tap replaces it.
        timer = new Timer();
        // The Handler binds to the constructing thread's looper; built from onCreateView, that is
        // the main thread, where the reset must touch views.
        mHandler = new Handler();
        //play用の画像取得
        speakerDrawable = ContextCompat.getDrawable(context, R.drawable.btn_play_off);
        fontHeavy = VariableClass.getFontHeavyTypeface(context);
    }

    @Override
    public int getCount() {
        return voiceDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return voiceDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The record's own ID, the same value compared with the fragment's selected voice ID in
        // getView.
        return voiceDatas.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (null == convertView) convertView = layoutInflater.inflate(R.layout.custom_listview_content_album_voice, null);

        TextView titleTextView = (TextView) convertView.findViewById(R.id.custom_listview_album_voice_title);
        if (titleTextView != null) titleTextView.setTypeface(fontHeavy);
        final ImageButton playImageButton = (ImageButton) convertView.findViewById(R.id.custom_listview_album_voice_image_button);
        final ImageView selectedColor = (ImageView) convertView.findViewById(R.id.custom_listview_album_voice_selectedColor);


        //選択ボイスの再生後フィードバック
        //selectedVoiceIDはstatic変数で定義しているので初めから読み込まれているはず。
        if (VoiceAlbumFragment.getSelectedVoiceID() == voiceDatas.get(position).getId()) {
            // A recycled row may still show another row's highlight, so both branches set the
            // marker visibility and the button alpha explicitly.
            if (selectedColor != null) {
                selectedColor.setVisibility(View.VISIBLE);
            }
            if (playImageButton != null) {
                playImageButton.setAlpha(onImageButtonAlpha);
            }
        } else {
            if (selectedColor != null) {
                selectedColor.setVisibility(View.INVISIBLE);
            }
            if (playImageButton != null) {
                playImageButton.setAlpha(offImageButtonAlpha);
            }
        }

        if (titleTextView != null) {
            titleTextView.setText(voiceDatas.get(position).getScript());
            titleTextView.setClickable(true);
            // The tag holds the marker of the record this view now shows, and the click handler
            // reads it at click time, so a recycled view lights the right row.
            titleTextView.setTag(selectedColor);
            titleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTrialVoice(voiceDatas.get(position), (ImageView) v.getTag(), playImageButton, position);
                }
            });
        }
        if (playImageButton != null) {
            playImageButton.setImageDrawable(speakerDrawable);
            // This replaces the 1.0 or 0.3 chosen above, so a redrawn button shows 0.5 until a tap
            // sets it again.
            playImageButton.setAlpha(0.5F);
            playImageButton.setTag(selectedColor);
            playImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTrialVoice(voiceDatas.get(position), (ImageView) v.getTag(), playImageButton, position);
                }
            });
        }

        return convertView;
    }

    /**
     * Plays the voice, dims the previous selection, lights this row, records its ID and arms a
     * timer that undoes the highlight once playback should be over.
     */
    private void playTrialVoice(VoiceData voiceData, final ImageView imageView, ImageButton imageButton, int position) {
        //実際の再生
        if (voicePlayer != null) voicePlayer.trialPlay(voiceData);

        //色付けなど
        if (selectedView != null) {
            selectedView.setVisibility(View.INVISIBLE);
        }
        if (selectedImageButton != null) {
            selectedImageButton.setAlpha(offImageButtonAlpha);
        }
        // 0 stands for no selection; the new ID is written a few steps later.
        VoiceAlbumFragment.setSelectedVoiceID(0);

        // Without this, the reset from an earlier, longer voice could fire during this one and
        // clear the new highlight early.
        if (timer != null) timer.cancel();
        if (mHandler != null && runnable != null) mHandler.removeCallbacks(runnable);

        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
        if (imageButton != null) {
            imageButton.setAlpha(onImageButtonAlpha);
        }
        VoiceAlbumFragment.setSelectedVoiceID(voiceData.getId());

        selectedView = imageView;
        selectedImageButton = imageButton;

        // A daemon timer, so its thread never keeps the process alive. Delay and period are both
        // getTime() * 1000 + 500 ms; a 3-second voice resets after 3500 ms.
        timer = new Timer(true);
        final Timer ownTimer = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread, so view changes go through the handler; the
                // runnable is kept in the field so a later tap can remove it while it is still
                // queued.
                mHandler.post(runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A reset from a timer that a newer tap has replaced leaves the new
                        // selection alone.
                        if (timer != ownTimer) return;
                        // Cancelling on the first run makes the fixed-rate timer fire once per
                        // tap.
                        if (timer != null) timer.cancel();
                        if (mHandler != null) mHandler.removeCallbacks(runnable);

                        if (selectedView != null) {
                            selectedView.setVisibility(View.INVISIBLE);
                        }
                        if (selectedImageButton != null) {
                            selectedImageButton.setAlpha(offImageButtonAlpha);
                        }
                        VoiceAlbumFragment.setSelectedVoiceID(0);

                        //チェックの見た目を変える。notifyDataSetChangeは以下で実行できる。
                        notifyDataSetChanged();
                    }
                });
            }
        }, voiceData.getTime() * 1000 + 500, voiceData.getTime() * 1000 + 500);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Stops any pending reset once the adapter is collected, so it cannot run against views of
        // a discarded list.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mHandler != null) {
            if (runnable != null) {
                mHandler.removeCallbacks(runnable);
                runnable = null;
            }
            mHandler = null;
        }
        voiceDatas = null;
        if (voicePlayer != null) {
            voicePlayer = null;
        }
        layoutInflater = null;
        speakerDrawable = null;
        fontHeavy = null;
    }
}
