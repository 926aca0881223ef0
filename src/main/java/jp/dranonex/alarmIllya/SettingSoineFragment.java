/*
 * Shows the Soine setting screen: a lock image that is shown or hidden from the stored purchase
 * flag, and a list whose taps open SettingSoineListActivity only while that flag is set. The
 * chosen pattern number comes back through onActivityResult. It is written into the first
 * SoineSetting row inside a Realm transaction. The list adapter is then reloaded through the
 * handler created in onCreateView.
 */
package jp.dranonex.alarmIllya;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.SoineSetting;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class SettingSoineFragment extends Fragment {
    private View rootView = null;
    private SettingSoineAdapter settingSoineAdapter = null;
    private Handler handler = null;

    /**
     * Cached single instance: newInstance creates it on the first call and returns that same
     * object on every later call.
     */
    private static SettingSoineFragment settingSoineFragment = null;
    public static SettingSoineFragment newInstance() {
        if (settingSoineFragment == null) {
            settingSoineFragment = new SettingSoineFragment();
        }
        return settingSoineFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        VariableClass.dbg(getContext());

        // UIのセットアップをする。
        rootView = inflater.inflate(R.layout.fragment_setting_soine, container, false);

        // Created on the thread running onCreateView, so Runnables posted from onActivityResult
        // run on that thread's looper.
        handler = new Handler();

        // 課金していない場合、鍵をかける。
        PurchaseHistory purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();
        ImageView imageView_locked = (ImageView)rootView.findViewById(R.id.setteing_soine_locked);
        // Expects a PurchaseHistory row to exist; its soine flag alone decides whether the lock
        // image covers the list.
        if (purchaseHistory.isSoine()) {
            imageView_locked.setVisibility(View.GONE);
        } else {
            imageView_locked.setVisibility(View.VISIBLE);
        }

        settingSoineAdapter = new SettingSoineAdapter(getActivity());
        ListView listView = (ListView)rootView.findViewById(R.id.setting_soine_listview);
        listView.setAdapter(settingSoineAdapter);

        // The purchase flag is read again on each tap instead of reusing the one above, so a
        // purchase recorded after the view was built unlocks selection without rebuilding the
        // view; while locked, a tap does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 課金情報を取得する。
                PurchaseHistory purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();

                if (purchaseHistory.isSoine()) {
                    // 選択された音声を設定する画面へ遷移する。
                    Intent intent = new Intent(rootView.getContext(), SettingSoineListActivity.class);
                    // SettingSoineListActivity returns this same resource integer as its result
                    // code, and onActivityResult matches on it as the request code.
                    int requestCode = getResources().getInteger(R.integer.result_code_setting_soine);
                    // Started from the fragment rather than the activity, so the result is
                    // delivered to this fragment's onActivityResult.
                    startActivityForResult(intent, requestCode);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Refreshes the lock image each time the fragment returns to the front, since onCreateView
        // is not necessarily rerun then.
        super.onResume();

        // 課金情報を取得する。
        PurchaseHistory purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();
        ImageView imageView_locked = (ImageView)rootView.findViewById(R.id.setteing_soine_locked);

        if (purchaseHistory.isSoine()) {
            imageView_locked.setVisibility(View.GONE);
        } else {
            imageView_locked.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The list activity sets no result data when it closes without a choice (backActivity(0)),
        // so a null intent means there is nothing to save.
        if (intent == null) {
            return;
        }

        // 音声の設定画面から戻って来た場合
        if (requestCode == getResources().getInteger(R.integer.result_code_setting_soine)) {
            // 選択されたソインの種類を取得する。
            int selectedSoineNo = intent.getIntExtra(getString(R.string.intent_selected_soineNo), 0);

            // 何か選択されている場合
            if (0 < selectedSoineNo) {
                // 選択されたソインが設定されるよう、設定を変更する。
                VariableClass.realm.beginTransaction();

                // ソイン設定を取得する。
                SoineSetting soineSetting = VariableClass.realm.where(SoineSetting.class).findFirst();
                // Example: choosing the pattern whose ID is 3 makes the activity return 3 in the
                // extra, 3 passes the 0 < check, and voicePattern becomes 3; a missing extra
                // defaults to 0 and writes nothing. Only the request code and this extra are
                // checked, not resultCode.
                soineSetting.setVoicePattern(selectedSoineNo);

                // Commits the write opened by beginTransaction above; Realm rejects changes to
                // managed objects outside a transaction.
                VariableClass.realm.commitTransaction();

                // Posted rather than run inline, so the adapter reload happens after this callback
                // returns, on the handler's thread.
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Reloads the adapter's data before notifying, so the list redraws
                                // from the newly committed pattern.
                                settingSoineAdapter.updateData();
                                settingSoineAdapter.notifyDataSetChanged();
                            }
                        }
                );
            }
        }
    }
}
