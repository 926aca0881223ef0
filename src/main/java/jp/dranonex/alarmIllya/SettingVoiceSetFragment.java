/*
 * Shows the voice entries of one category as a list and hands playback to the hosting
 * SettingVoiceSetActivity. newInstance stores the current voice id and a category type in the
 * arguments, and onCreateView reads them. It then chooses a VoiceData query from the type and the
 * stored PurchaseHistory flags, binds the results to a SettingVoiceSetAdapter and scrolls to the
 * current voice. The adapter is given this fragment, so its rows can reach playVoice, which
 * forwards to the activity.
 */
package jp.dranonex.alarmIllya;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import io.realm.RealmResults;

import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class SettingVoiceSetFragment extends Fragment  {

    /**
     * Query result for the chosen categories; the same results are given to the adapter and
     * searched for the current voice's row.
     */
    private RealmResults<VoiceData> voiceDatas;
    int nowSetVoiceNo;
    SettingVoiceSetActivity activity;
    Context context;
    int type;//この値によってデータの取得元を変える
    /**
     * Set to the first stored PurchaseHistory row in onCreateView. The branches call its getters
     * without a null check, so a row must exist before this view is built.
     */
    private PurchaseHistory purchaseHistory=null;

    private static SettingVoiceSetFragment settingVoiceSetFragment = null;

    /**
     * Returns the instance held in settingVoiceSetFragment when one is set, otherwise a new one.
     * Either way nowSetVoiceNo and type are put into its arguments, which onCreateView reads, so
     * they also hold for the fragment that the system recreates.
     */
    public static SettingVoiceSetFragment newInstance(int nowSetVoiceNo ,int type) {
        SettingVoiceSetFragment settingVSF = settingVoiceSetFragment;
        if(settingVSF==null) {
            settingVSF = new SettingVoiceSetFragment();
        }
        Bundle arguments = new Bundle();
        arguments.putInt("nowSetVoiceNo", nowSetVoiceNo);
        arguments.putInt("type", type);
        settingVSF.setArguments(arguments);
        return settingVSF;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        VariableClass.dbg(this.getContext());
        // getArguments() is only filled by newInstance, so the fragment has to be created through
        // it.
        nowSetVoiceNo = getArguments().getInt("nowSetVoiceNo");
        type = getArguments().getInt("type");
        // The cast needs the host to be a SettingVoiceSetActivity, and playVoice depends on this
        // reference.
        activity = (SettingVoiceSetActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_setting_voice_set, container, false);
        context = rootView.getContext();

        //購入状況の確認
        purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();
        //未所持の場合表示をグレーにする
        ImageView whiteView = rootView.findViewById(R.id.whiteView);

        //typeから取得するdataをかえる
        if(type==VoiceData.VOICE_CATEGORY_DEFAULT){
            // For the default type, the list grows with each owned pack. With both packs owned,
            // three categories are matched (DEFAULT, ADD1, ADD2). With only pack 1 owned, DEFAULT
            // and ADD1 are matched. With only pack 2 owned, DEFAULT and ADD2 are matched. With
            // neither owned, only DEFAULT is matched.
            if(purchaseHistory.isIfPack01()&&purchaseHistory.isIfPack02()){
                voiceDatas = VariableClass.realm.where(VoiceData.class)
                        .equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT).or()
                        .equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT_ADD1).or()
                        .equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT_ADD2)
                        .findAll();
            }else if(purchaseHistory.isIfPack01()&&!purchaseHistory.isIfPack02()){
                voiceDatas = VariableClass.realm.where(VoiceData.class)
                        .equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT).or()
                        .equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT_ADD1)
                        .findAll();
            }else if(!purchaseHistory.isIfPack01()&&purchaseHistory.isIfPack02()){
                voiceDatas = VariableClass.realm.where(VoiceData.class)
                        .equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT).or()
                        .equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT_ADD2)
                        .findAll();
            }else{
                voiceDatas = VariableClass.realm.where(VoiceData.class)
                        .equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT)
                        .findAll();
            }
        }else if(type==VoiceData.VOICE_CATEGORY_IFPACK1){
            // A pack category is always listed, whether or not it is owned. Ownership only
            // switches whiteView, which greys the list when the pack has not been bought.
            voiceDatas = VariableClass.realm.where(VoiceData.class)
                    .equalTo(getString(R.string.voiceData_categoryID),VoiceData.VOICE_CATEGORY_IFPACK1)
                    .findAll();
            if(purchaseHistory.isIfPack01()){
                whiteView.setVisibility(View.GONE);
            }else{
                whiteView.setVisibility(View.VISIBLE);
            }
        }else if(type==VoiceData.VOICE_CATEGORY_IFPACK2){
            voiceDatas = VariableClass.realm.where(VoiceData.class)
                    .equalTo(getString(R.string.voiceData_categoryID),VoiceData.VOICE_CATEGORY_IFPACK2)
                    .findAll();
            if(purchaseHistory.isIfPack02()){
                whiteView.setVisibility(View.GONE);
            }else{
                whiteView.setVisibility(View.VISIBLE);
            }
        }else{
            // Any other type value falls back to the DEFAULT category alone, without any purchase
            // check.
            voiceDatas = VariableClass.realm.where(VoiceData.class)
                    .equalTo(getString(R.string.voiceData_categoryID),VoiceData.VOICE_CATEGORY_DEFAULT)
                    .findAll();
        }

        // The adapter receives this fragment so that a row's play button can call playVoice, and
        // it receives nowSetVoiceNo so that it can mark the current voice.
        SettingVoiceSetAdapter settingVoiceSetAdapter = new SettingVoiceSetAdapter(getActivity() , this,  voiceDatas,nowSetVoiceNo);
        ListView listView = rootView.findViewById(R.id.setting_voice_set_listview);
        listView.setAdapter(settingVoiceSetAdapter);
        // This lets focusable widgets inside a row, such as its buttons, take focus instead of the
        // row as a whole.
        listView.setItemsCanFocus(true);

        //選択中の目盛りを合わせる
        int selectedPosition = 0;
        // If nowSetVoiceNo is not in the list, or the list is empty, selectedPosition stays 0 and the list
        // opens at the top.
        for(int i=0 ; i<voiceDatas.size() ; i++){
            // The match is by stored id, not by index. For example, with ids [3, 5, 9] and
            // nowSetVoiceNo 9, the loop stops at i = 2.
            if(voiceDatas.get(i).getId()==nowSetVoiceNo){
                selectedPosition = i;
                break;
            }
        }
        listView.setSelection(selectedPosition);

        return rootView;
    }

    //再生処理はアクティビティに任せる
    public void playVoice(VoiceData voiceData,ImageButton playButton){
        // activity is the one this fragment is shown in, taken in onCreateView.
        activity.playSound(voiceData,playButton);
    }

}
