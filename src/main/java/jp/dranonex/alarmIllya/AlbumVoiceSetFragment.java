/*
 * Shows one voice album page. It reads the type from its arguments, queries VoiceData from the
 * shared Realm by category according to that type and the purchase history, and gives the results
 * to AlbumVoiceSetAdapter for the list. For the default type the category set grows with each pack
 * owned. A pack type lists only that pack's voices and hides voice_album_layout when the pack is
 * not owned. Any other type falls back to the default category and reports the bad type to
 * FirebaseCrash.
 */
package jp.dranonex.alarmIllya;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.firebase.crash.FirebaseCrash;

import io.realm.RealmResults;

import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class AlbumVoiceSetFragment extends Fragment {
    /**
     * Taken from the inflated root view and cleared in onDestroy.
     */
    private Context context = null;

    private int type = 0;
    private RealmResults<VoiceData> voiceDatas = null;
    private ListView listView = null;

    /**
     * Type travels in the arguments, so a fragment recreated by the system through the no-arg
     * constructor gets it back in onCreateView.
     */
    public static AlbumVoiceSetFragment newInstance(int type) {
        AlbumVoiceSetFragment albumVoiceSetFragment = new AlbumVoiceSetFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        albumVoiceSetFragment.setArguments(bundle);
        return albumVoiceSetFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_voice_set, container, false);
        context = rootView.getContext();
        // Requires the arguments that newInstance sets; without a Bundle, getArguments() gives
        // null and this call throws.
        type = getArguments().getInt("type");
        VariableClass.dbg(context);

        //ifpackを持っているか否か
        PurchaseHistory purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();


        // Hidden below when the page's pack is not owned; the list is still filled.
        RelativeLayout voice_album_layout = (RelativeLayout) rootView.findViewById(R.id.voice_album_layout);
        //まずはtypeを見て、標準か課金かでcategoryIDを決めてrealmから取得。
        if (type == VoiceData.VOICE_CATEGORY_DEFAULT) {
            // Needs a PurchaseHistory record; findFirst gives null when none exists, and these
            // calls would then throw. Owning only pack 01, for example, takes the second branch
            // and lists the default, system and ADD1 categories.
            if(purchaseHistory.isIfPack01() == false && purchaseHistory.isIfPack02() == false) {
                // The field name comes from a string resource; each or() joins the next equalTo,
                // so a record matches any listed category.
                voiceDatas = VariableClass.realm.where(VoiceData.class).
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT).or().
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_SYSTEM).findAll();
            } else if(purchaseHistory.isIfPack01() == true && purchaseHistory.isIfPack02() == false) {
                voiceDatas = VariableClass.realm.where(VoiceData.class).
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT).or().
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_SYSTEM).or().
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT_ADD1).findAll();
            } else if(purchaseHistory.isIfPack01() == false && purchaseHistory.isIfPack02() == true) {
                voiceDatas = VariableClass.realm.where(VoiceData.class).
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT).or().
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_SYSTEM).or().
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT_ADD2).findAll();
            } else {
                voiceDatas = VariableClass.realm.where(VoiceData.class).
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT).or().
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_SYSTEM).or().
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT_ADD1).or().
                        equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT_ADD2).findAll();
            }
        } else if (type == VoiceData.VOICE_CATEGORY_IFPACK1) {
            // Only this pack's voices, whether or not the pack is owned.
            voiceDatas = VariableClass.realm.where(VoiceData.class).
                    equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_IFPACK1).findAll();
            //ifpackを持っていなかったら音声没入を非表示
            if (purchaseHistory.isIfPack01() == false && voice_album_layout != null) voice_album_layout.setVisibility(View.GONE);
        } else if (type == VoiceData.VOICE_CATEGORY_IFPACK2) {
            voiceDatas = VariableClass.realm.where(VoiceData.class).
                    equalTo(context.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_IFPACK2).findAll();
            //ifpackを持っていなかったら音声没入を非表示
            if (purchaseHistory.isIfPack02() == false && voice_album_layout != null) voice_album_layout.setVisibility(View.GONE);
        } else {
            // Unknown type: show the default category so the page still has content, and report
            // the call.
            voiceDatas = VariableClass.realm.where(VoiceData.class).
                    equalTo(context.getString(R.string.voiceData_categoryID),VoiceData.VOICE_CATEGORY_DEFAULT).findAll();
            FirebaseCrash.report(new Exception("Voice Albumにてcallされたtypeが不正です。"));
        }

        //そのリストを渡してアダプターの生成
        AlbumVoiceSetAdapter albumVoiceSetAdapter = new AlbumVoiceSetAdapter(rootView.getContext(), voiceDatas);
        // A new adapter is built on every onCreateView, so its constructor also clears the static
        // row selection.
        listView = (ListView) rootView.findViewById(R.id.setting_voice_set_listview);
        if (listView != null){
            listView.setAdapter(albumVoiceSetAdapter);
            // Lets the row's title and button take focus, since each handles its own clicks.
            listView.setItemsCanFocus(true);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks for a redraw on return to the page; the adapter is not told of any data change.
        if (listView != null) listView.invalidate();
    }

    @Override
    public void onDestroy() {
        // Drops this fragment's references; the adapter still holds the query results through the
        // list.
        super.onDestroy();

        context = null;
        voiceDatas = null;
        listView = null;
    }
}
