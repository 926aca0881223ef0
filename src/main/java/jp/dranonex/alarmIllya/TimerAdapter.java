/*
 * Feeds a four-row list of timer voice settings. Row 0 is a switch bound to the random-voice flag
 * of the first stored TimerSetting. Rows 1 to 3 show the title and script of the VoiceData whose
 * id matches each of the setting's three voice numbers. Each getView call inflates a fresh row,
 * and for rows 1 to 3 it stores the text views in fields. The switch listener uses those fields to
 * recolour the voice rows grey when random is on and alarmDefault when off, and writes the new
 * flag to Realm.
 */
package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import jp.dranonex.alarmIllya.dataModel.TimerSetting;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class TimerAdapter  extends BaseAdapter {

    /**
     * Supplies inflation, strings and colours for rows built outside the switch listener.
     */
    private Context context     = null;
    private Activity activity   = null;
    private TimerSetting timerSetting = null;
    /**
     * Applied to the three script views.
     */
    private Typeface fontHeavy = null; // フォント
    /**
     * Mirrors the switch; rows 1 to 3 read it when they are built to choose between grey and
     * alarmDefault.
     */
    private boolean randomSwitchOn = false;

    // リストアイテムのテキストビュー
    private TextView voice1TitleTextView = null;
    /**
     * These fields hold the views of the most recently built voice rows. The switch listener
     * recolours all six, so rows 1 to 3 must be built before the switch is toggled.
     */
    private TextView voice1ScriptTextView = null;
    private TextView voice2TitleTextView = null;
    private TextView voice2ScriptTextView = null;
    private TextView voice3TitleTextView = null;
    private TextView voice3ScriptTextView = null;

    public TimerAdapter(Context context, Activity activity) {

        VariableClass.dbg(context);

        this.context = context;
        this.activity = activity;
        // Loaded once here and reused for every script view.
        this.fontHeavy = VariableClass.getFontHeavyTypeface(context);

        // getView reads timerSetting for every row from row 0 on, so a TimerSetting must be
        // stored. Realm's findFirst yields null when there is none.
        updateData();
    }

    public void updateData() {
        // Reads only the first TimerSetting; rows built after this call use the newly fetched
        // object.
        timerSetting = VariableClass.realm.where(TimerSetting.class).findFirst();
    }

    @Override
    public int getCount() {
        // Fixed row count of one switch row plus three voice rows, regardless of how many
        // VoiceData records exist.
        return 4;
    }


    @Override
    public Object getItem(int i) {
        // Rows carry no data objects or distinct ids; getView reads Realm by position instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // The recycled view is ignored: every call inflates a new row, because each position has
        // its own layout.
        switch (i) {
            case 0:
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.custom_listview_timer_random, null);

                TextView randomTextView = (TextView) view.findViewById(R.id.custom_listview_timer_random_title);
                randomTextView.setText(context.getString(R.string.timer_random_title));

                final Switch randomSwitch =(Switch) view.findViewById(R.id.custom_listview_timer_random_switch);
                // The switch shows the stored TimerSetting (set before its listener). Rows 1 to 3
                // colour themselves from this flag, so they match the switch only if row 0 was
                // built before them.
                randomSwitch.setChecked(timerSetting.isRandomVoice());
                randomSwitchOn = randomSwitch.isChecked();
                randomSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Updates the shared flag first, so voice rows rebuilt later keep the new
                        // colour.
                        randomSwitchOn = isChecked;

                        // Recolours all six views at once, so toggling greys or restores rows 1 to
                        // 3 at once without rebuilding the list.
                        if(randomSwitchOn) {
                            voice1TitleTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                            voice2TitleTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                            voice3TitleTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                            voice1ScriptTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                            voice2ScriptTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                            voice3ScriptTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), android.R.color.darker_gray));
                        } else {
                            voice1TitleTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));
                            voice2TitleTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));
                            voice3TitleTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));
                            voice1ScriptTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));
                            voice2ScriptTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));
                            voice3ScriptTextView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.alarmDefault));
                        }

                        // Realm データを更新
                        VariableClass.realm.beginTransaction();
                        // Realm allows writes only inside the transaction opened above. The first
                        // TimerSetting is fetched again here rather than reusing timerSetting, and
                        // isChecked is stored to match randomSwitchOn.
                        TimerSetting ts = VariableClass.realm.where(TimerSetting.class).findFirst();
                        ts.setRandomVoice(isChecked);
                        VariableClass.realm.commitTransaction();
                    }
                });
                break;
            case 1:
                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.custom_listview_timer_voice, null);

                voice1TitleTextView = (TextView) view.findViewById(R.id.custom_listview_timer_voice_title);
                voice1TitleTextView.setText(context.getString(R.string.timer_voice1));

                // Looks up the VoiceData whose id equals the setting's first voice number; a
                // record with that id must exist, because data is dereferenced right after.
                VoiceData data = VariableClass.realm.where(VoiceData.class).equalTo("id", timerSetting.getTimerVoice1No()).findFirst();

                voice1ScriptTextView = (TextView) view.findViewById(R.id.custom_listview_timer_voice_script);
                voice1ScriptTextView.setText(data.getScript());
                voice1ScriptTextView.setTypeface(fontHeavy);

                // Colour follows randomSwitchOn as row 0 or the last toggle left it; for example,
                // random on gives a darker_gray title and script.
                if(randomSwitchOn) {
                    voice1TitleTextView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                    voice1ScriptTextView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                } else {
                    voice1TitleTextView.setTextColor(ContextCompat.getColor(context, R.color.alarmDefault));
                    voice1ScriptTextView.setTextColor(ContextCompat.getColor(context, R.color.alarmDefault));
                }
                break;
            case 2:
                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.custom_listview_timer_voice2, null);

                voice2TitleTextView = (TextView) view.findViewById(R.id.custom_listview_timer_voice_title2);
                voice2TitleTextView.setText(context.getString(R.string.timer_voice2));

                // Same lookup for the second voice number; the record must exist.
                data = VariableClass.realm.where(VoiceData.class).equalTo("id", timerSetting.getTimerVoice2No()).findFirst();

                voice2ScriptTextView = (TextView) view.findViewById(R.id.custom_listview_timer_voice_script2);
                voice2ScriptTextView.setText(data.getScript());
                voice2ScriptTextView.setTypeface(fontHeavy);

                if(randomSwitchOn) {
                    voice2TitleTextView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                    voice2ScriptTextView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                } else {
                    voice2TitleTextView.setTextColor(ContextCompat.getColor(context, R.color.alarmDefault));
                    voice2ScriptTextView.setTextColor(ContextCompat.getColor(context, R.color.alarmDefault));
                }
                break;
            case 3:
                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.custom_listview_timer_voice3, null);

                voice3TitleTextView = (TextView) view.findViewById(R.id.custom_listview_timer_voice_title3);
                voice3TitleTextView.setText(context.getString(R.string.timer_voice3));

                // Same lookup for the third voice number; the record must exist.
                data = VariableClass.realm.where(VoiceData.class).equalTo("id", timerSetting.getTimerVoice3No()).findFirst();

                voice3ScriptTextView = (TextView) view.findViewById(R.id.custom_listview_timer_voice_script3);
                voice3ScriptTextView.setText(data.getScript());
                voice3ScriptTextView.setTypeface(fontHeavy);

                if(randomSwitchOn) {
                    voice3TitleTextView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                    voice3ScriptTextView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                } else {
                    voice3TitleTextView.setTextColor(ContextCompat.getColor(context, R.color.alarmDefault));
                    voice3ScriptTextView.setTextColor(ContextCompat.getColor(context, R.color.alarmDefault));
                }
                break;
            // Any position other than 0 to 3 gets the plain title layout.
            default:
                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.custom_listview_timer_title, null);
                break;
        }
        return view;
    }

}
