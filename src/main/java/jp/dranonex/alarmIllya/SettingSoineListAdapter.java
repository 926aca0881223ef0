/*
 * Feeds the Soine pattern list: one group per SoinePattern row and, under each, the voice lines
 * found through the pattern's voice1 and voice2 numbers. Group and child views are built straight
 * from the query results by position, not through the item and id getters. Tapping a group title
 * or a child's text reports the pattern ID to SettingSoineListActivity.backActivity, and a child's
 * play button starts a preview through playSound, so the activity passed in must be of that class.
 * openedFlag is set from the activity's expand and collapse listeners and read when drawing each
 * group's open/close icon.
 */
package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.RealmResults;

import jp.dranonex.alarmIllya.dataModel.SoinePattern;
import jp.dranonex.alarmIllya.dataModel.SoineSetting;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class SettingSoineListAdapter extends BaseExpandableListAdapter {
    /**
     * Used for inflating views and resolving colours; row actions go through activity instead.
     */
    private Context context = null;

    private Activity activity = null;
    // ソインパターンの情報
    private RealmResults<SoinePattern> soinePatterns = null;

    // 選択済みのソイン
    private SoineSetting soineSetting = null;

    // グループごとに開いているかどうかのフラグ
    private boolean[] openedFlag = null;

    // グループを選択したポジション
    private long openedGroupPosition = -1;

    /**
     * Queries all patterns and the first SoineSetting once. openedFlag is sized from the pattern
     * count at this moment, so setOpenedFlag and getGroupView need positions below that count.
     */
    public SettingSoineListAdapter(Context context, Activity activity) {
        VariableClass.dbg(context);

        this.context = context;
        this.activity = activity;
        // ソインの種類を設定する。
        this.soinePatterns = VariableClass.realm.where(SoinePattern.class).findAll();

        // 選択済みのソインを取得する。
        soineSetting = VariableClass.realm.where(SoineSetting.class).findFirst();

        // グループの数分ソインの各パターンの開閉状態を保持する。
        openedFlag = new boolean[this.getGroupCount()];

        for (int index = 0 ; index < openedFlag.length ; index++) {
            // 開閉状態を「閉じている」にする。
            openedFlag[index] = false;
        }
    }

    // ソインの各パターンの開閉状態を設定する。
    public void setOpenedFlag(final boolean isOpened, final int index) {
        // index is a group position passed from the activity's expand or collapse listener.
        openedFlag[index] = isOpened;
    }

    @Override
    public int getGroupCount() {
        // The group count comes straight from the query result.
        return soinePatterns.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group reports the same child count, read from a resource; getChildView uses voice1
        // for position 0 and voice2 for any other position.
        return this.activity.getResources().getInteger(R.integer.soine_pattern_voice_count);
    }

    /**
     * No group or child objects are exposed; the views read soinePatterns by position instead.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // All ids are 0, so the list is told they are not stable.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertViewが空の場合は、レイアウトから生成する。
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. Recycled views keep their widgets, so every listener and
            // image below is set again on each call and nothing carries over from the group the
            // view showed before.
            convertView = layoutInflater.inflate(R.layout.custom_listview_content_soine_setting_title, null);
        }

        // 不必要なクリック音の発生を止める。
        convertView.setSoundEffectsEnabled(false);

        // グループのタイトルのテキストを設定する。
        TextView textViewPatternName = (TextView)convertView.findViewById(R.id.custom_listview_content_soine_setting_title_textview);
        textViewPatternName.setText(soinePatterns.get(groupPosition).getPatternName());
        textViewPatternName.setClickable(true);
        // Tapping the title selects this pattern: its ID goes to backActivity, which returns it to
        // the caller and finishes.
        textViewPatternName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SettingSoineListActivity)activity).backActivity(soinePatterns.get(groupPosition).getPatternID());
            }
        });

        // ボイスパターンの情報を取得する。
        final SoinePattern soinePattern = VariableClass.realm.where(SoinePattern.class).equalTo("patternName", soinePatterns.get(groupPosition).getPatternName()).findFirst();

        // チェックマークを取得する。
        ImageView imageViewCheckMark = (ImageView)convertView.findViewById(R.id.custom_listview_content_soine_setting_title_check);

        // チェックマークの画像を設定する。
        imageViewCheckMark.setImageResource(R.drawable.icn_select);

        // 既に選択しているパターンかを判定し、選択中のパターンの場合はチェックマークを表示し、
        // そうでなければ選択可能なように何も表示しない。
        if (soineSetting.getVoicePattern() == soinePattern.getPatternID()) {
            // 「選択されている」いることを示すチェックマークを表示する。
            imageViewCheckMark.setVisibility(View.VISIBLE);
        } else {
            // Hidden with INVISIBLE, not GONE, so the space stays reserved. The mark is visible
            // only when the stored voicePattern equals this pattern's ID; for example,
            // voicePattern 3 marks just the group whose patternID is 3.
            imageViewCheckMark.setVisibility(View.INVISIBLE);
        }

        // 開閉状態を表すイメージを表示する。
        ImageButton titleTapImageButton = (ImageButton)convertView.findViewById(R.id.custom_listview_content_soine_setting_title_tap);

        // openedFlag, not isExpanded, picks the icon; the activity's listeners keep it current and
        // redraw after each change.
        if (openedFlag[groupPosition]) {
            // 開いている場合
            titleTapImageButton.setImageResource(R.drawable.icn_open);
        } else {
            // 閉じている場合
            titleTapImageButton.setImageResource(R.drawable.icn_close);
        }
        titleTapImageButton.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        titleTapImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ソイン設定のパターンの「開く」「閉じる」を設定する。
                ExpandableListView expandableListView = (ExpandableListView)activity.findViewById(R.id.setting_soine_expandableListview);

                // Collapses every group first so at most one stays open; each collapse also clears
                // that group's flag through the activity's collapse listener.
                int groupCount = soinePatterns.size();
                // グループの数分だけ繰り返す
                for (int index = 0 ; index < groupCount ; index++) {
                    expandableListView.setSoundEffectsEnabled(false);

                    // 全てのグループを閉じる。
                    expandableListView.collapseGroup(index);
                }

                // 今まで選択したポジションと違う場合は、開く。
                if (openedGroupPosition != groupPosition) {
                    // Toggle rule: tapping the group remembered as open leaves all groups closed
                    // and forgets it, and any other tap opens that group. Example: tapping group 2
                    // opens it (field 2), tapping 2 again closes it (field -1), and tapping 0 then
                    // opens 0. Expansions made by tapping the row itself do not update
                    // openedGroupPosition.
                    expandableListView.expandGroup(groupPosition);

                    // 選択されているポジションを保持しておく。
                    openedGroupPosition = groupPosition;
                } else {
                    // 既に開いている場合は、閉じるだけ
                    openedGroupPosition = -1;
                }

                expandableListView.invalidate();
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // convertViewが空の場合は、レイアウトから生成する。
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled child views are reused as they are; the text, height, listeners and play
            // image are set again below for this position.
            convertView = layoutInflater.inflate(R.layout.custom_listview_content_soine_setting_content, null);
        }

        // ボイスパターンの情報を取得する。
        final SoinePattern soinePattern = VariableClass.realm.where(SoinePattern.class).equalTo("patternName", soinePatterns.get(groupPosition).getPatternName()).findFirst();

        // ボイスデータを取得する。
        VoiceData voiceData = null;

        // 0なら1つ目のセリフ、１なら２つ目のセリフが選択されている。
        if (childPosition == 0) {
            // Looks the pattern up again by name, then fetches the voice line by id; position 0
            // uses voice1 and any other position uses voice2.
            voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", soinePattern.getVoice1No()).findFirst();
        } else {
            voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", soinePattern.getVoice2No()).findFirst();
        }

        final TextView textViewVoice = (TextView)convertView.findViewById(R.id.custom_listview_content_soine_setting_content_textview);
        textViewVoice.setText(voiceData.getScript());

        // セットしたScriptのテーブルの高さとセリフの高さを合わせるようにする。
        textViewVoice.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, once the line count is known; the height becomes lines times
                // line height, e.g. 3 lines of 40 px give 120 px.
                int scriptHeight = textViewVoice.getLineCount() * textViewVoice.getLineHeight();
                textViewVoice.setHeight(scriptHeight);
            }
        });

        textViewVoice.setClickable(true);
        // Tapping a voice line selects its whole pattern, the same as tapping the group title.
        textViewVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SettingSoineListActivity)activity).backActivity(soinePatterns.get(groupPosition).getPatternID());

            }
        });

        final ImageButton playButton = (ImageButton)convertView.findViewById(R.id.custom_listview_content_soine_setting_content_playButton);
        // Reset to the off image because a recycled view may still show another row's playing
        // state.
        playButton.setImageResource(R.drawable.btn_play_off);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The voice is fetched again at click time by the same position rule, and this
                // button goes to playSound so it can show and later clear the playing state.
                VoiceData currentVoiceData = null;
                // 0なら1つ目のセリフ、１なら２つ目のセリフが選択されている。
                if (childPosition == 0) {
                    currentVoiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", soinePattern.getVoice1No()).findFirst();
                } else {
                    currentVoiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", soinePattern.getVoice2No()).findFirst();
                }
                ((SettingSoineListActivity)activity).playSound(currentVoiceData, playButton);

            }
        });

        // 不必要なクリック音の発生を止める。
        convertView.setSoundEffectsEnabled(false);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable; their text and play button handle taps through their own
        // listeners.
        return false;
    }
}
