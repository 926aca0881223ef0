/*
 * Backs a four-row list for the soine setting: a header, the current pattern's name, and two
 * script rows showing that pattern's voice1 and voice2 lines. updateData chains Realm lookups from
 * the first SoineSetting to the SoinePattern whose patternID matches its voice pattern, and then
 * to the two VoiceData records the pattern names. getView reads those records directly. Each
 * script row posts a Runnable that resizes its background image to fit the wrapped text once
 * layout has run.
 */
package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.dranonex.alarmIllya.dataModel.SoinePattern;
import jp.dranonex.alarmIllya.dataModel.SoineSetting;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class SettingSoineAdapter extends BaseAdapter {

    /**
     * Records loaded by updateData; getView reads soinePattern, voice1 and voice2, so updateData
     * must succeed before the list is drawn.
     */
    private SoineSetting soineSetting;
    private SoinePattern soinePattern;
    private VoiceData voice1;
    private VoiceData voice2;
    private Activity  activity;
    /**
     * Starts with all records null, then loads them at once through updateData.
     */
    public SettingSoineAdapter(Activity activity){
        VariableClass.dbg(activity.getApplicationContext());

        this.soineSetting = null;
        this.soinePattern = null;
        this.voice1 = null;
        this.voice2= null;
        this.activity = activity;
        updateData();
    }

    /**
     * Each query uses a value from the previous result, so the steps cannot be reordered. A
     * missing SoineSetting or pattern makes the next getter fail on null.
     */
    public void updateData(){
        //セットする
        this.soineSetting = VariableClass.realm.where(SoineSetting.class).findFirst();
        this.soinePattern = VariableClass.realm.where(SoinePattern.class).equalTo("patternID",soineSetting.getVoicePattern()).findFirst();
        this.voice1 = VariableClass.realm.where(VoiceData.class).equalTo("id",soinePattern.getVoice1No()).findFirst();
        this.voice2 = VariableClass.realm.where(VoiceData.class).equalTo("id",soinePattern.getVoice2No()).findFirst();
    }

    @Override
    public int getCount() {
        // Fixed row count, matching cases 0 to 3 in getView.
        return 4;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inflates a new view on every call and ignores convertView; a position past 3 gets a bare
     * header layout with no text set.
     */
    @Override
    public View getView(int position,View convertView, ViewGroup parent) {
        View view = null;
        TextView textView = null;
        ImageView imageView = null;

        switch (position){
            case 0:
                //ヘッダ
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_header, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_header_title);
                textView.setText(activity.getString(R.string.setting_soine_name));
                break;
            case 1:
                //パターン選択
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_content_soine_pattern, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_content_soine_pattern_title);
                textView.setText(soinePattern.getPatternName());
                imageView = (ImageView)view.findViewById(R.id.custom_listview_content_soine_pattern_arrow);
                if (imageView != null) {
                    imageView.setImageResource(R.drawable.icn_arrow);
                }
                break;
            case 2:
                //シーン1
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_content_soine_script, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_content_soine_script_content);

                if (textView != null){
                    //スクリプトに応じて背景の長さを変える
                    textView.setText(voice1.getScript());
                    // Posted so it runs after the TextView has been laid out, when getLineCount
                    // reflects the wrapped script. For example, a line height of 40 and 3 lines
                    // give 40 * 3 + 50 = 170 pixels.
                    textView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The views are found by id through the activity rather than through
                            // view, so the first matching pair in the activity's tree is resized.
                            TextView textView = (TextView) activity.findViewById(R.id.custom_listview_content_soine_script_content);
                            ImageView imageView = (ImageView) activity.findViewById(R.id.custom_listview_content_soine_background);
                            //50は余白を表す
                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                            layoutParams.height = textView.getLineHeight() * textView.getLineCount() + 50;
                            imageView.setLayoutParams(layoutParams);
                        }
                    });
                }
                break;
            case 3:
                //シーン2
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_content_soine_script2, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_content_soine_script_content2);
                if (textView != null){

                    textView.setText(voice2.getScript());
                    // Same resizing as row 2, using the second script layout and its own view ids.
                    textView.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView textView = (TextView) activity.findViewById(R.id.custom_listview_content_soine_script_content2);
                            ImageView imageView = (ImageView) activity.findViewById(R.id.custom_listview_content_soine_background2);
                            //50は余白を表す
                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                            layoutParams.height = textView.getLineHeight() * textView.getLineCount() + 50;
                            imageView.setLayoutParams(layoutParams);
                        }
                    });

                }
                break;
            default:
                //ヘッダ
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_header, null);
                break;
        }

        return view;
    }

    /**
     * Clears the record and activity references held by the adapter.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.soineSetting = null;
        this.soinePattern = null;
        this.voice1 = null;
        this.voice2= null;
        this.activity = null;
    }
}
