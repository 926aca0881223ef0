/*
 * Backs a ten-row settings list in which getView picks a fixed layout for each position: section
 * headers, a random-wallpaper switch, a preview of the home illustration, a system voice switch,
 * three link rows and a blank row. Both switches write their state into the MainSetting record
 * loaded by updateData, inside a Realm transaction, and then call notifyDataSetChanged so the
 * whole list is rebuilt from that record. The preview row reads the random flag to choose between
 * grayScale and colorScale. Those two methods post a Runnable on the shared mHandler and keep the
 * last one in runnable, so finalize can cancel it. updateData must run before any row is drawn,
 * because rows 1, 2 and 4 read mainSetting.
 */
package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class SettingEtcAdapter extends BaseAdapter {

    /**
     * Row count; positions 0 through 9 each have their own case in getView, so raising this
     * without adding cases only appends blank rows from the default branch.
     */
    private final int CELL_COUNT = 10;
    /**
     * First MainSetting record, reloaded by updateData; read by rows 1, 2 and 4 and written by
     * their switch listeners.
     */
    private MainSetting mainSetting;
    private Activity activity = null;
    /**
     * Posts the preview tint changes; created only after updateData has run in the constructor.
     */
    private Handler mHandler = null;
    /**
     * Last Runnable posted by grayScale or colorScale. Each new post overwrites it, so finalize
     * can cancel only the most recent one.
     */
    private Runnable runnable = null;

    public SettingEtcAdapter (Activity activity){
        VariableClass.dbg(activity.getApplicationContext());

        this.activity = activity;
        mainSetting = null;
        mHandler = null;
        runnable = null;
        // Loads mainSetting before the list can ask for any row.
        updateData();
        mHandler = new Handler();
    }

    /**
     * Replaces mainSetting with the first MainSetting record from Realm. The fragment calls this
     * after saving a new home illustration and before notifyDataSetChanged, so the preview row
     * rebuilds from the new number.
     */
    public void updateData(){
        //メイン
        mainSetting = VariableClass.realm.where(MainSetting.class).findFirst();
    }

    @Override
    public int getCount() {
        return CELL_COUNT;
    }

    @Override
    public Object getItem(int position) {
        return CELL_COUNT;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new view on every call and ignores convertView, so every refresh rebuilds each
     * row's text, listener and switch state from mainSetting. Positions 6 to 8 only show titles;
     * the fragment's item click listener handles their taps by position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView textView;
        ImageView imageView;
        Switch switchView;
        view = null;
        textView = null;
        imageView = null;
        switchView = null;

        switch (position){
            case 0:
                //壁紙のヘッダ
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_header, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_header_title);
                textView.setText(activity.getString(R.string.setting_etc_wall_title_header));
                break;
            case 1:
                //ランダムスイッチ
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_content_random_illust_switch, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_content_random_switch_textview);
                textView.setText(activity.getString(R.string.setting_etc_wall_title_random_switch));
                switchView = (Switch)view.findViewById(R.id.custom_listview_content_random_switch_switch);
                if (switchView != null){
                    //スイッチ動かした時のメソッド
                    switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The transaction is opened even when mainSetting is null, so begin
                            // and commit stay paired.
                            VariableClass.realm.beginTransaction();
                            if (mainSetting != null){
                                mainSetting.setRandomTopWallpaper(isChecked);
                            }
                            VariableClass.realm.commitTransaction();
                            notifyDataSetChanged();
                        }
                    });

                    //スイッチの状態をセット
                    if (mainSetting != null){
                        // Copies the stored flag onto the switch; a null mainSetting leaves the
                        // switch in its layout default.
                        if (mainSetting.isRandomTopWallpaper()){
                            //トグルON
                            switchView.setChecked(true);
                        }
                        else{
                            //トグルOFF
                            switchView.setChecked(false);
                        }
                    }
                }
                break;
            case 2:
                //イラスト
                view=  activity.getLayoutInflater().inflate(R.layout.custom_listview_content_illust, null);
                textView = (TextView) view.findViewById(R.id.custom_listview_illust_title);
                if (textView != null){
                    textView.setText(activity.getString(R.string.setting_etc_wall_title));
                }
                imageView = (ImageView) view.findViewById(R.id.custom_listview_illust_content);
                // Finds the IllustData whose illustNo equals the home illustration number stored
                // in MainSetting.
                IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", mainSetting.getHomeIllustNo()).findFirst();

                // When no bytes come back, image stays null and setImageBitmap clears the preview
                // instead of decoding.
                byte[] data = VariableClass.readBytesFromIllustFile(illustData, true, view.getContext());
                Bitmap image = null;
                if (data != null){
                    image = BitmapFactory.decodeByteArray(data, 0, data.length);
                }

                if (imageView != null){
                    imageView.setImageBitmap(image);
                }

                // With random wallpaper on, a fixed home image does not apply, so the preview is
                // grayed and the title dimmed; the fragment also ignores taps on this row in that
                // state.
                if (mainSetting.isRandomTopWallpaper()){
                    //ランダムがオンになっているのでグレースケールに設定
                    grayScale();
                    //タイトルの色も変更
                    if (textView != null){
                        textView.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), android.R.color.darker_gray));
                    }
                }
                else{
                    //ランダムがオンになっていないのでグレースケールを解除
                    colorScale();
                    //タイトルの色を変更
                    if (textView != null){
                        textView.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.alarmDefault));
                    }
                }
                break;
            case 3:
                //システムヘッダ
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_header, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_header_title);
                textView.setText(activity.getString(R.string.setting_etc_system));
                break;
            case 4:
                //システムボイス再生
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_content_system_voice_switch, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_content_system_voice_switch_textview);
                textView.setText(activity.getString(R.string.setting_etc_system_voice_switch));
                switchView = (Switch)view.findViewById(R.id.custom_listview_content_system_voice_switch_switch);
                // Same pattern as row 1, storing the system voice flag. Here mainSetting is used
                // without a null check.
                if (switchView != null){
                    //スイッチ動かした時のメソッド
                    switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            VariableClass.realm.beginTransaction();
                            mainSetting.setSystemVoice(isChecked);
                            VariableClass.realm.commitTransaction();
                            notifyDataSetChanged();
                        }
                    });

                    //スイッチの状態をセット
                    if (mainSetting.isSystemVoice()){
                        //トグルON
                        switchView.setChecked(true);
                    }
                    else{
                        //トグルOFF
                        switchView.setChecked(false);
                    }
                }
                break;
            case 5:
                //その他のヘッダ
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_header, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_header_title);
                textView.setText(activity.getString(R.string.setting_etc_about_header));
                break;
            case 6:
                //使い方
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_content_link, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_link_title);
                textView.setText(activity.getString(R.string.setting_etc_help));
                break;
            case 7:
                //開発元サイト
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_content_link, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_link_title);
                textView.setText(activity.getString(R.string.setting_etc_website));
                break;
            case 8:
                //このアプリについて
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_content_link, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_link_title);
                textView.setText(activity.getString(R.string.setting_etc_about));
                break;
            // Blank padding row at the end of the list, reusing the header layout with empty text.
            case 9:
                //空欄
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_header, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_header_title);
                textView.setText("");
                break;
            // With getCount at 10, positions stay within 0 to 9; any other position gets the same
            // blank row.
            default:
                //空欄
                view = activity.getLayoutInflater().inflate(R.layout.custom_listview_header, null);
                textView = (TextView)view.findViewById(R.id.custom_listview_header_title);
                textView.setText("");
                break;
        }
        return view;
    }


    /**
     * Builds a ColorMatrix with saturation 0, which turns each pixel into its gray level, and
     * applies it as a color filter. The change is posted to mHandler so it runs after getView
     * returns. The ImageView is looked up by id across the activity's view tree rather than in the
     * row just inflated.
     */
    private void grayScale(){
        runnable = new Runnable() {
            @Override
            public void run() {
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0); // 彩度を設定 (0～1)
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

                ImageView iv = (ImageView) activity.findViewById(R.id.custom_listview_illust_content);
                if (iv != null){
                    iv.setColorFilter(filter);
                    iv.invalidate();
                }
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Undoes grayScale by removing the color filter. It is posted on the same Handler, so posts
     * from the two methods run in the order they were made.
     */
    private void colorScale(){
        runnable = new Runnable() {
            @Override
            public void run() {
                ImageView iv = (ImageView) activity.findViewById(R.id.custom_listview_illust_content);
                if (iv != null){
                    iv.setColorFilter(null);
                    iv.invalidate();
                }
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Drops the activity and record references and cancels the last posted tint Runnable if it has
     * not yet run.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        activity = null;
        mainSetting = null;

        if (mHandler != null){
            if (runnable != null){
                mHandler.removeCallbacks(runnable);
                runnable = null;
            }
            mHandler = null;
        }
    }

}
