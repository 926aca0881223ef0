/*
 * Hosts the etc settings list. onCreateView attaches a SettingEtcAdapter and maps taps on rows 2,
 * 6, 7 and 8 to opening the home illustration picker, opening the help or info link with an
 * ACTION_VIEW intent, or showing AboutActivity. The picker is started for a result;
 * onActivityResult stores the chosen number in MainSetting and posts an adapter reload on
 * mHandler. onDestroy cancels that pending Runnable and drops the adapter and the list.
 */
package jp.dranonex.alarmIllya;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class SettingEtcFragment extends Fragment {

    /**
     * Row positions that must match the cases in SettingEtcAdapter.getView; moving a row there
     * needs the same change here.
     */
    final int CELL_SET_WALL = 2;
    final int CELL_HELP = 6;
    final int CELL_INFORMATION = 7;
    final int CELL_ABOUT = 8;
    private static SettingEtcFragment settingEtcFragment = null;
    private SettingEtcAdapter adapter = null;
    private ListView listview = null;
    private Handler mHandler = new Handler();
    private Runnable runnable = null;

    /**
     * Returns the cached static instance when one is set, otherwise a new fragment.
     */
    public static SettingEtcFragment newInstance() {
        SettingEtcFragment fragment = settingEtcFragment;
        if (fragment == null){
            fragment = new SettingEtcFragment();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VariableClass.dbg(this.getContext());

        View rootView = inflater.inflate(R.layout.fragment_setting_etc, container, false);
        listview = (ListView)rootView.findViewById(R.id.setting_etc_listview);

        adapter = new SettingEtcAdapter(this.getActivity());
        if(listview != null){
            listview.setAdapter(adapter);
            listview.setItemsCanFocus(true);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                    //リストクリック時にこの中の処理が動く
                    MainSetting mainSetting = VariableClass.realm.where(MainSetting.class).findFirst();
                    // The wallpaper row opens the picker only while random wallpaper is off, which
                    // matches the grayed preview. The current home illustration number is passed
                    // to the picker.
                    if (position == CELL_SET_WALL && !mainSetting.isRandomTopWallpaper()){
                        Intent intent = new Intent(getContext(), SettingEtcWallpaperSetActivity.class);
                        intent.putExtra(getString(R.string.intent_selected_illustNo), mainSetting.getHomeIllustNo());
                        // The same integer resource serves as the request code here and as the
                        // result code the picker sets.
                        SettingEtcFragment.this.startActivityForResult(intent, getResources().getInteger(R.integer.result_code_alarm_setting_illust));
                    }
                    else if (position == CELL_HELP){
                        Uri uri = Uri.parse(getString(R.string.link_help));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    else if (position == CELL_INFORMATION){
                        Uri uri = Uri.parse(getString(R.string.link_info));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    else if (position == CELL_ABOUT){
                        Intent intent = new Intent(getContext(), AboutActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Tests resultCode, not requestCode: only a result that the picker set with this code is
        // saved.
        if (resultCode == this.getResources().getInteger(R.integer.result_code_alarm_setting_illust)){
            // A missing extra reads as 0. That 0 is still saved, but the refresh below is skipped.
            int selectedIllustNo = data.getIntExtra(getString(R.string.setting_alarm_set_illust), 0);
            //選択されたイラストNoを保存
            VariableClass.realm.beginTransaction();
            MainSetting mainSetting = VariableClass.realm.where(MainSetting.class).findFirst();
            mainSetting.setHomeIllustNo(selectedIllustNo);
            VariableClass.realm.commitTransaction();

            if (selectedIllustNo != 0) {

                //表示を変更
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null){
                            adapter.updateData();
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                // Posted so the adapter reloads mainSetting through updateData before
                // notifyDataSetChanged rebuilds the rows, after this callback returns.
                mHandler.post(runnable);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a refresh that has not yet run, then clears the references.
        if (mHandler != null){
            if (runnable != null){
                mHandler.removeCallbacks(runnable);
                runnable = null;
            }
            mHandler = null;
        }
        adapter = null;
        listview = null;
    }

}
