/*
 * Shows the illustration grid. Tapping an unlocked card opens IllustActivity for it. Long-pressing
 * an unlocked card opens an OK/Cancel dialog, and OK writes that illustration number to
 * MainSetting's home illustration inside a Realm transaction. newInstance hands out one instance
 * held in a static field, which the constructor and finalize reset.
 */
package jp.dranonex.alarmIllya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class AlbumIllustFragment extends Fragment implements CommonDialogFragment.CommonDialogListener {

    // インスタンス変数
    private static AlbumIllustFragment albumIllustFragment = null;
    // 選択しているイラストNo
    private long selectedIllustNo = 0;

    /**
     * The constructor clears the static reference before newInstance stores the new object in it.
     */
    public AlbumIllustFragment() {
        // インスタンス参照をリセット
        albumIllustFragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VariableClass.dbg(getContext());
        super.onCreate(savedInstanceState);
    }

    public static AlbumIllustFragment newInstance() {

        // Later calls get the same object back until the static field is cleared.
        if (albumIllustFragment == null) {
            albumIllustFragment = new AlbumIllustFragment();
        }
        return albumIllustFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // フラグメントのレイアウトを表示
        View rootView = inflater.inflate(R.layout.fragment_album_illust, container, false);
        // グリッドビューの実装
        GridView gridView = (GridView) rootView.findViewById(R.id.album_illust_gridview);
        // Passing 0 as the selected number means only an illustration whose number is 0 gets the
        // light and check marks.
        AlbumIllustGridAdapter adapter = new AlbumIllustGridAdapter(getActivity(), getContext(), 0);
        if(gridView != null) {
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // id comes from the adapter's getItemId, which returns the row's illustNo, so
                    // the lookup matches on illustNo and not on grid position. The findFirst
                    // result is used without a null check.
                    IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", id).findFirst();
                    if(illustData.isUnlockFlag()) {
                        // イラストビューへ移動
                        Intent intent = new Intent(getContext(), IllustActivity.class);
                        // The illustration number is cast to int and passed under the key
                        // ACT_ILLUST_ACTIVITY.
                        intent.putExtra("ACT_ILLUST_ACTIVITY", (int)id);
                        startActivity(intent);
                    }
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Kept in a field because the dialog calls onOKClick later, with no argument
                    // saying which card was pressed.
                    selectedIllustNo = id;
                    IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", selectedIllustNo).findFirst();
                    if(illustData.isUnlockFlag()) {
                        CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(
                                getString(R.string.dialog_set_home_wallpaper), CommonDialogFragment.DialogType.ok_cancel
                        );
                        commonDialogFragment.setListenerFragment(AlbumIllustFragment.this);
                        commonDialogFragment.show(getActivity().getSupportFragmentManager(), "");
                        // Returning true consumes the long press so onItemClick does not also run.
                        // A locked card returns false and its tap handler does nothing.
                        return true;
                    }
                    return false;
                }
            });
        }
        return rootView;
    }
    // Dialog押下時処理
    @Override
    public void onOKClick() {
        // The unlock flag is checked again when the user confirms, not only when the dialog
        // opened.
        IllustData illustData = VariableClass.realm.where(IllustData.class).equalTo("illustNo", selectedIllustNo).findFirst();
        if (illustData.isUnlockFlag()) {
            // ホーム壁紙を変更
            VariableClass.realm.beginTransaction();
            // 背景イラスト番号を設定
            MainSetting mainSetting = VariableClass.realm.where(MainSetting.class).findFirst();
            // With no MainSetting row, the transaction commits without any change.
            if(mainSetting != null){
                mainSetting.setHomeIllustNo((int) selectedIllustNo);
            }
            VariableClass.realm.commitTransaction();
        }
    }
    /**
     * Cancel leaves the home illustration as it was.
     */
    @Override
    public void onCancelClick() {

    }
    // 開放処理
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        albumIllustFragment = null;
    }
}
