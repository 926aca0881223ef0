/*
 * Fills the list of one voice page from a RealmResults list, read by position. Each row shows a
 * voice's script, a check mark on the row whose id equals the current voice number, and a play
 * button. Tapping the script ends the activity with that voice id through backActivity; tapping
 * play hands the voice and its button to the fragment's playVoice.
 */
package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class SettingVoiceSetAdapter extends BaseAdapter {
    private RealmResults<VoiceData> voiceDatas;
    private Activity activity = null;
    private SettingVoiceSetFragment fragment = null;
    private Typeface fontHeavy;

    private int nowSetVoiceNo = 0;

    private List<View> viewList = new ArrayList<>();

    public SettingVoiceSetAdapter(Activity activity,
                                  SettingVoiceSetFragment fragment,
                                  RealmResults<VoiceData> voiceDatas,
                                  int nowSetVoiceNo) {
        super();
        VariableClass.dbg(activity.getApplicationContext());
        this.activity = activity;
        this.fragment = fragment;
        this.voiceDatas = voiceDatas;
        this.nowSetVoiceNo = nowSetVoiceNo;
        fontHeavy = VariableClass.getFontHeavyTypeface(activity.getApplicationContext());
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
        // Row ids are the voice ids, not the list positions.
        return voiceDatas.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled row still carries the previous row's text, listeners and check visibility, so
        // every one of them is set again on each call.
        if(convertView == null) {
            convertView =
                    activity.getLayoutInflater()
                            .inflate(R.layout.custom_listview_content_voice_select, null);
        }

        // セリフ表示。タップでそのボイスを選択して戻る
        TextView titleTextView = (TextView) convertView.findViewById(R.id.custom_listview_voice_select_title);
        if(titleTextView != null) {
            titleTextView.setText(voiceDatas.get(position).getScript());
        }
        titleTextView.setClickable(true);
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Precondition: the activity passed to the constructor must be a
                // SettingVoiceSetActivity, or this cast throws.
                SettingVoiceSetActivity settingVoiceSetActivity = (SettingVoiceSetActivity)activity;
                settingVoiceSetActivity.backActivity(voiceDatas.get(position).getId());
            }
        });
        titleTextView.setTypeface(fontHeavy);

        ImageView checkImageView = (ImageView)convertView.findViewById(R.id.custom_listview_voice_select_image);
        // Both branches are needed, since a recycled row may still show the check mark it had for
        // another voice.
        if(voiceDatas.get(position).getId() != nowSetVoiceNo) {
            checkImageView.setVisibility(View.INVISIBLE);
        } else {
            checkImageView.setVisibility(View.VISIBLE);
        }

        final ImageButton playImageButton = (ImageButton)convertView.findViewById(R.id.custom_listview_voice_select_image_button);
        playImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 押されたボイスをFragmentに渡して再生する
                fragment.playVoice(voiceDatas.get(position),playImageButton);
            }
        });


        return convertView;

    }




}
