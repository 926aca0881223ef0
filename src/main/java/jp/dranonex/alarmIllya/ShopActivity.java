/*
 * Runs the in-app shop screen: it binds to the Play Store billing service, shows prices for four
 * products, runs the purchase flow, records bought content in the Realm database and sends
 * receipts to a server. Binding is asynchronous, so onServiceConnected stores the binder and calls
 * shopGetDetail, which loads prices and then refreshes the list through restorePurchased. A buy
 * request from the detail dialog goes to shopBuy, which launches the Play purchase screen with
 * request code 1001. onActivityResult then unlocks content with unlockVoices, logs analytics,
 * uploads the receipt and re-reads owned items with shopRestore. List updates go through the
 * main-thread handler, and nowBuyProductID links a purchase request to its result.
 */
package jp.dranonex.alarmIllya;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.IOUtils;
import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.dtechno.apigateway.iap.ProdiapvalidateClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;

import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.ShopDetailDialogFragment;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

import org.json.JSONObject;

/**
 * ショップアクティビティ
 */
public class ShopActivity extends AppCompatActivity implements ShopDetailDialogFragment.OnDialogButtonClickListener, CommonHeaderView.CommonHeaderViewListener, CommonDialogFragment.CommonDialogListener {
    /**
     * Its decimal string form, not the number, is the key of the extra that headerBack puts into
     * the result intent, with the value "1".
     */
    public static final int SHOP_RESULT_CODE = 821;

    // Billing Response codes
    private int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * These values match the RESPONSE_CODE integers of the Play in-app billing API; the checks in
     * this class compare only against OK (0) and ITEM_ALREADY_OWNED (7).
     */
    private int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    private int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private int BILLING_RESPONSE_RESULT_ERROR = 6;
    private int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;


    /**
     * Created in onCreate on the main thread, so every runnable posted to it updates views on the
     * UI thread; onDestroy sets it to null.
     */
    private Handler handler = null;
    /**
     * Holds the task most recently posted by shopGetDetail or restorePurchased, so that onDestroy
     * can remove it if it has not run yet.
     */
    private Runnable runnable = null;

    /**
     * Set by displayDetailItem and cleared to null when the dialog is closed or the activity is
     * destroyed, so a null check tells whether a dialog is open.
     */
    private ShopDetailDialogFragment shopDetailDialogFragment = null;   //ダイアログフラグメント

    private ShopAdapter shopAdapter = null;
    private ListView shopListView = null;

    /**
     * shopBuy stores the product ID here before the purchase screen opens. onActivityResult reads
     * it back in the ITEM_ALREADY_OWNED case, where no purchase data is parsed, and resets it to
     * "" after any result for request 1001.
     */
    private String nowBuyProductID = "";


    //FirebaseAnalytics
    private FirebaseAnalytics firebaseAnalytics = null;

    //音声プレーヤー
    private VoicePlayer voicePlayer = null;


/*******************************************************************************
 * Activity標準メソッド
 *******************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("チェック", "onCreate");
        super.onCreate(savedInstanceState);
        VariableClass.dbg(getApplicationContext());
        //タイトル非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //ステータスバーを非表示にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //画面を縦固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Comes after requestWindowFeature, because the platform accepts window features only
        // before the content view is set.
        setContentView(R.layout.activity_shop);

        RelativeLayout shopBackground = (RelativeLayout)findViewById(R.id.shopBackground);
        // The wallpaper drawable is shared through a static field of VariableClass instead of
        // being loaded here.
        shopBackground.setBackground(VariableClass.commonWallpaperDrawable);

        //ソフトキーボードを非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //音声プレーヤーを初期化
        voicePlayer = VoicePlayer.newInstance(getApplicationContext());

        handler = new Handler();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());

        // The intent names the Play Store package explicitly, and the binding completes later.
        // billingService stays null until onServiceConnected runs, so nothing in this method may
        // call it.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        //ヘッダビューを設定
        CommonHeaderView commonHeaderView = (CommonHeaderView)findViewById(R.id.commonHeader);
        commonHeaderView.setHeaderTitle(getString(R.string.header_title_shop));
        commonHeaderView.setBackButtonListener(this);

        shopListView = (ListView)findViewById(R.id.shop_listview);
        shopListView.setDivider(null);
        // The adapter starts without prices; shopGetDetail fills them in after the billing service
        // connects.
        shopAdapter = new ShopAdapter (this);
        shopListView.setAdapter(shopAdapter);

    }


/*******************************************************************************
 * ローカルメソッド
 *******************************************************************************/
    //アイテムの詳細情報を取得する
    private void shopGetDetail() {
        // Sends the four product codes to getSkuDetails and builds a map from productId to the
        // price string shown in the shop. For example, a DETAILS_LIST with an entry whose
        // productId is the soine code sets only the sleep-pack price, and any product missing from
        // the reply gives the adapter a null price. The method always ends with
        // restorePurchased(false, false), which refreshes the list without a popup.
        Log.d("チェック", "shopGetDetail");
        try {
            //情報を取得する商品カテゴリコードをセット
            ArrayList<String> request_id_list = new ArrayList<>();

            request_id_list.add(getString(R.string.shop_item_code_matomete_pack));
            request_id_list.add(getString(R.string.shop_item_code_kaleid_a_pack));
            request_id_list.add(getString(R.string.shop_item_code_kaleid_b_pack));
            request_id_list.add(getString(R.string.shop_item_code_soine_pack));

            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", request_id_list);
            // A blocking remote call to the billing service. The API version comes from a resource
            // integer, and "inapp" limits the query to one-time products.
            Bundle details = billingService.getSkuDetails(getResources().getInteger(R.integer.inapp_billing_api_version), getPackageName(), "inapp", query);
            final Map<String, String> priceMap = new HashMap<>();

            int response = details.getInt("RESPONSE_CODE");
            // Any code other than OK shows the error message with the numeric code appended, for
            // example the message followed by "3", and reports it to Firebase Crash.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> response_list = details.getStringArrayList("DETAILS_LIST");
                for (String thisResponse : response_list) {
                    JSONObject object = new JSONObject(thisResponse);
                    Log.v("result", "productId = " + object.getString("productId"));	// 商品ID
                    Log.v("result", "type = " + object.getString("type"));            // 商品種別
                    Log.v("result", "price = " + object.getString("price"));        // 値段
                    Log.v("result", "title = " + object.getString("title"));        // 商品名
                    Log.v("result", "description = " + object.getString("description")); // 商品説明
                    priceMap.put(object.getString("productId"), object.getString("price"));

                }

                // The map is final so the runnable can capture it; posting to the handler keeps
                // the adapter setters and notifyDataSetChanged on the UI thread.
                handler.post(runnable = new Runnable() {
                    @Override
                    public void run() {
                        shopAdapter.setAll(priceMap.get(getString(R.string.shop_item_code_matomete_pack)));
                        shopAdapter.setPackA(priceMap.get(getString(R.string.shop_item_code_kaleid_a_pack)));
                        shopAdapter.setPackB(priceMap.get(getString(R.string.shop_item_code_kaleid_b_pack)));
                        shopAdapter.setSleep(priceMap.get(getString(R.string.shop_item_code_soine_pack)));
                        shopListView.invalidate();
                        shopAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                //正常にレスポンスが取得できなかった場合
                CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(getString(R.string.shop_error_message) + response, CommonDialogFragment.DialogType.ok_only);
                commonDialogFragment.show(getSupportFragmentManager(), "");
                FirebaseCrash.report(new Exception(getString(R.string.shop_error_message) + response));
            }

            //購入済を復元する
            restorePurchased(false, false);
        }
        catch (Exception e){
            // A RemoteException, a JSONException from a missing key, or a null billingService ends
            // here with only a stack trace. In that case prices stay unset and restorePurchased is
            // skipped.
            e.printStackTrace();
        }

    }


    //購入済の商品を復元する
    private void shopRestore(final boolean isPopup) {
        // Reads the owned in-app items from Play, unlocks each product locally and then refreshes
        // the list. When isPopup is true, restorePurchased shows a dialog saying whether anything
        // was restored.
        Log.d("チェック", "shopRestore");
        try {
            Bundle ownedItems = billingService.getPurchases(getResources().getInteger(R.integer.inapp_billing_api_version), getPackageName(), "inapp", null);
            boolean isNotBuy = false;

            int response = ownedItems.getInt("RESPONSE_CODE");
            // ITEM_ALREADY_OWNED is accepted here alongside OK, so both codes lead to reading the
            // purchase lists.
            if ( (response == BILLING_RESPONSE_RESULT_OK) || (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) ) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                Log.d("購入履歴：", ownedSkus.toString());
                Log.d("購入履歴：", purchaseDataList.toString());
                Log.d("購入履歴：", signatureList.toString());
                Log.d("購入履歴：", ownedItems.toString());

                // isNotBuy becomes true only when the service answered successfully with an empty
                // list. On any other response code it stays false, and the popup then shows the
                // "restored" message.
                if (purchaseDataList.size() <= 0){
                    isNotBuy = true;
                }

                //ローカルでも解放処理
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject object = new JSONObject(purchaseData);
                    String productId = object.getString("productId");
                    object.getString("purchaseToken");
                    // Calling unlockVoices again for content that is already unlocked only sets
                    // the same flags to true, so restoring twice does not change the result.
                    unlockVoices(productId);
                }
            }

            // Placed outside the response check so the list refresh, and the popup when requested,
            // also happen after a failed query.
            restorePurchased(isPopup, isNotBuy);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //アイテム購入
    private void shopBuy(String itemCode) {
        // Requests a buy intent for itemCode with the developer payload from resources, then
        // branches on the response code. OK launches the Play purchase screen, whose result
        // arrives in onActivityResult. ITEM_ALREADY_OWNED unlocks the item locally and shows a
        // dialog whose OK button leads to onOKClick. Any other code shows the error dialog and
        // reports the code.
        Log.d("チェック", "shopBuy");
        try {
            Log.d("購入 buy()", "呼ばれました。");

            //itemCodeを控えておく
            nowBuyProductID = itemCode;

            // アイテムを購入する
            Bundle buyIntentBundle = billingService.getBuyIntent(
                    getResources().getInteger(R.integer.inapp_billing_api_version), getPackageName(),
                    itemCode, "inapp", getString(R.string.inapp_developer_payload));

            int response = buyIntentBundle.getInt("RESPONSE_CODE");

            if (response == BILLING_RESPONSE_RESULT_OK) {
                // 購入フローを開始する
                Log.d("購入 response = 0", "購入フローが呼ばれました。");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The request code 1001 must match the check in onActivityResult. The three zeros
                // are the flagsMask, flagsValues and extraFlags arguments of
                // startIntentSenderForResult.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001,
                        new Intent(),
                        Integer.valueOf(0),
                        Integer.valueOf(0),
                        Integer.valueOf(0));
            }           //response == BILLING_RESPONSE_RESULT_OK
            else if ( response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ) {
                //既にそのアイテムを所有している時
                unlockVoices(itemCode);
                CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(getString(R.string.shop_bought_already), CommonDialogFragment.DialogType.ok_only);
                // Registering this activity as the listener routes the dialog's OK press to
                // onOKClick, which refreshes the list and shows the "restored" dialog.
                commonDialogFragment.setListenerFragment(this);
                commonDialogFragment.show(getSupportFragmentManager(), "");

            } else {
                //購入に失敗したときの処理
                CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(getString(R.string.shop_error_message) + response, CommonDialogFragment.DialogType.ok_only);
                commonDialogFragment.show(getSupportFragmentManager(), "");
                FirebaseCrash.report(new Exception(getString(R.string.shop_error_message) + response));
            }
        } catch (Exception e) {
            //購入に失敗したときの処理
            e.printStackTrace();
            Log.d("購入失敗", "buy unsuccessfully finished.");
        }

    }




    // -----------------------------------------------------------------------
    // アプリ内課金時の各種イベント処理
    // -----------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs to Answers and Firebase Crash whether the returned intent was null, for every
        // request code, before the purchase result is handled.
        Log.d("チェック", "onActivityResult");
        if (data == null){
            Answers.getInstance().logCustom(new CustomEvent("アプリ内課金通信時にサーバーからnullが帰って来た。"));
            FirebaseCrash.log("アプリ内課金通信時にサーバーからnullが帰って来た。");
        }
        else{
            Answers.getInstance().logCustom(new CustomEvent("アプリ内課金通信時にサーバーからresponseが帰って来た（nullじゃなかった。)"));
            FirebaseCrash.log("アプリ内課金通信時にサーバーからresponseが帰って来た（nullじゃなかった。)");
        }

        // アイテム購入フロー結果
        if (requestCode == 1001 && data != null) {
            // When the extra is absent, the default 0 compares equal to
            // BILLING_RESPONSE_RESULT_OK.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // getString throws JSONException when a key is missing. The catch below then skips the
            // whole block, so nothing is unlocked, logged or uploaded.
            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String packageName = jo.getString("packageName");
                    String productId = jo.getString("productId");
                    String purchaseToken = jo.getString("purchaseToken");
                    Log.d("", "購入成功しました");
                    Log.d("purchase data=", purchaseData.toString());

                    //購入履歴テーブルに書き込む
                    unlockVoices(productId);

                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, productId);
                    // The purchase token is logged as ITEM_ID of a SELECT_CONTENT event, with the
                    // product ID as ITEM_NAME.
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, purchaseToken);
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                    Answers.getInstance().logPurchase(new PurchaseEvent()
                            .putItemName(packageName)
                            .putItemType("inapp")
                            .putItemId(productId)
                            .putSuccess(true));

                    // Runs the upload on its own thread and returns at once; the server reply is
                    // only logged and does not affect the unlock already done.
                    saveToServerReceipt(purchaseData, signature, productId);

                    // Re-reads all owned items so that the local data and the list match Play,
                    // without showing a popup.
                    shopRestore(false);

                } catch (Exception e) {
                    Log.d("", "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            } else if ( responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ) {
                try {
                    // This result carries no parsed purchase data, so the product comes from
                    // nowBuyProductID as stored by shopBuy.
                    unlockVoices(nowBuyProductID);
                    shopRestore(false);
                } catch (Exception e) {
                    Log.d("", "Failed to parse purchase data.");
                    e.printStackTrace();
                }

            } else {
                Log.d("", "課金に失敗しました");
            }
            // Reset after every request-1001 result, whether it succeeded, was already owned or
            // failed.
            nowBuyProductID = "";
        }

    }

    //データベースに読み込んだ音声データを解放済にする
    private void unlockVoices(String productID){

        // Each known product ID runs one Realm transaction that sets its flag on the first
        // PurchaseHistory row and unlocks matching VoiceData and IllustData rows. For example, the
        // A pack sets ifPack01, unlocks voices in the IFPACK1 or DEFAULT_ADD1 categories and
        // illustrations in ILLUST_CATEGORY_IFPACK1. A PurchaseHistory row must exist, because
        // findFirst returns null otherwise. An unknown or empty ID, such as the "" held in
        // nowBuyProductID after a reset, changes nothing and is only reported.
        if ( productID.equals(getString(R.string.shop_item_code_kaleid_a_pack)) ){
            VariableClass.realm.beginTransaction();
            PurchaseHistory purchaseHistory = (PurchaseHistory)VariableClass.realm.where(PurchaseHistory.class).findFirst();
            purchaseHistory.setIfPack01(true);

            // The voice category field name comes from a string resource, while the illustration
            // queries use the literal field "category".
            RealmResults<VoiceData> voiceDatas = VariableClass.realm.where(VoiceData.class).equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_IFPACK1).or().equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT_ADD1).findAll();
            for (int i=0; i<voiceDatas.size(); i++) {
                VoiceData voiceData = voiceDatas.get(i);
                voiceData.setUnlocked(true);
            }
            RealmResults<IllustData> illustDatas = VariableClass.realm.where(IllustData.class).equalTo("category", IllustData.ILLUST_CATEGORY_IFPACK1).findAll();
            for (int i=0; i<illustDatas.size(); i++) {
                IllustData illustData = illustDatas.get(i);
                illustData.setUnlockFlag(true);
            }
            VariableClass.realm.commitTransaction();
        }
        else if ( productID.equals(getString(R.string.shop_item_code_kaleid_b_pack)) ){
            VariableClass.realm.beginTransaction();
            PurchaseHistory purchaseHistory = (PurchaseHistory)VariableClass.realm.where(PurchaseHistory.class).findFirst();
            purchaseHistory.setIfPack02(true);

            RealmResults<VoiceData> voiceDatas = VariableClass.realm.where(VoiceData.class).equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_IFPACK2).or().equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_DEFAULT_ADD2).findAll();
            for (int i=0; i<voiceDatas.size(); i++) {
                VoiceData voiceData = voiceDatas.get(i);
                voiceData.setUnlocked(true);
            }
            RealmResults<IllustData> illustDatas = VariableClass.realm.where(IllustData.class).equalTo("category", IllustData.ILLUST_CATEGORY_IFPACK2).findAll();
            for (int i=0; i<illustDatas.size(); i++) {
                IllustData illustData = illustDatas.get(i);
                illustData.setUnlockFlag(true);
            }
            VariableClass.realm.commitTransaction();
        }
        else if ( productID.equals(getString(R.string.shop_item_code_soine_pack)) ){
            VariableClass.realm.beginTransaction();
            PurchaseHistory purchaseHistory = (PurchaseHistory)VariableClass.realm.where(PurchaseHistory.class).findFirst();
            purchaseHistory.setSoine(true);

            // The sleep pack unlocks a single voice category and does not include an extra default
            // category.
            RealmResults<VoiceData> voiceDatas = VariableClass.realm.where(VoiceData.class).equalTo(getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_SOINE).findAll();
            for (int i=0; i<voiceDatas.size(); i++) {
                VoiceData voiceData = voiceDatas.get(i);
                voiceData.setUnlocked(true);
            }
            RealmResults<IllustData> illustDatas = VariableClass.realm.where(IllustData.class).equalTo("category", IllustData.ILLUST_CATEGORY_SOINE).findAll();
            for (int i=0; i<illustDatas.size(); i++) {
                IllustData illustData = illustDatas.get(i);
                illustData.setUnlockFlag(true);
            }
            VariableClass.realm.commitTransaction();

        }
        else if ( productID.equals(getString(R.string.shop_item_code_matomete_pack)) ){
            VariableClass.realm.beginTransaction();
            PurchaseHistory purchaseHistory = (PurchaseHistory)VariableClass.realm.where(PurchaseHistory.class).findFirst();
            purchaseHistory.setIfPack01(true);
            purchaseHistory.setIfPack02(true);
            purchaseHistory.setSoine(true);

            // This query has no filter, so the bundle unlocks every VoiceData row, whatever its
            // category.
            RealmResults<VoiceData> voiceDatas = VariableClass.realm.where(VoiceData.class).findAll();
            for (int i=0; i<voiceDatas.size(); i++) {
                VoiceData voiceData = voiceDatas.get(i);
                voiceData.setUnlocked(true);
            }
            // Only the illustrations of the three pack categories are unlocked here, unlike the
            // voices above.
            RealmResults<IllustData> illustDatas = VariableClass.realm.where(IllustData.class).equalTo("category", IllustData.ILLUST_CATEGORY_IFPACK1 ).or().equalTo("category", IllustData.ILLUST_CATEGORY_IFPACK2).or().equalTo("category", IllustData.ILLUST_CATEGORY_SOINE).findAll();
            for (int i=0; i<illustDatas.size(); i++) {
                IllustData illustData = illustDatas.get(i);
                illustData.setUnlockFlag(true);
            }

            VariableClass.realm.commitTransaction();

        }
        else{
            FirebaseCrash.report(new Exception("購入後のDBデータunlocked処理でproductIDが不正です。"));
        }

    }


    public void consume(String purchaseToken){

    }


    //購入ボタンが押された時
    @Override
    public void onDialogBuyButton(String itemCode) {
        // Called by the detail dialog with the code of the product it shows.
        Log.d("チェック", "onDialogBuyButton");
        shopBuy(itemCode);
    }

    //閉じるボタンが押された時
    @Override
    public void onDialogCloseButton() {
        // Also stops every playing voice, so a sample started with onDialogPlaySample ends when
        // the dialog closes.
        Log.d("チェック", "onDialogCloseButton");
        if ( shopDetailDialogFragment != null ) {
            shopDetailDialogFragment.dismiss();
            shopDetailDialogFragment = null;
        }
        if ( voicePlayer != null ) {
            voicePlayer.stopAllVoices(VoicePlayer.PlayModeType.ALL);
        }
    }

    //試聴ボタンが押された時
    @Override
    public void onDialogPlaySample(int voiceNo) {
        // Looks up the sample voice by its id in Realm and passes the result, possibly null, to
        // trialPlay.
        voicePlayer.trialPlay(VariableClass.realm.where(VoiceData.class).equalTo("id", voiceNo).findFirst());
    }


    private void resetCall(final boolean isPopup){

    }

    //閉じる
    private void closeDialog(){
        // Unlike onDialogCloseButton, this dismisses only a visible dialog and leaves voice
        // playback running; the field is cleared in both cases.
        if ( shopDetailDialogFragment != null ) {
            if (shopDetailDialogFragment.isVisible()) {
                shopDetailDialogFragment.dismiss();
            }
            shopDetailDialogFragment = null;
        }
    }


    private void restorePurchased(final boolean isPopup, final boolean isNotBuy){
        // Posts a list refresh to the handler and chooses the popup from the two flags: isPopup
        // false shows nothing, true with isNotBuy shows the "none restored" message, and true
        // without it shows the "restored" message.
        Log.d("チェック", "restorePurchased");
        handler.post(runnable = new Runnable() {
            @Override
            public void run() {
                shopAdapter.notifyDataSetChanged();

                if (isPopup) {
                    if (isNotBuy) {
                        CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(getString(R.string.shop_restored_none), CommonDialogFragment.DialogType.ok_only);
                        commonDialogFragment.show(getSupportFragmentManager(), "");
                    } else {
                        CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(getString(R.string.shop_restored), CommonDialogFragment.DialogType.ok_only);
                        commonDialogFragment.show(getSupportFragmentManager(), "");
                    }
                }
            }
        });
         // Runs right away on the calling thread, so it finishes before the posted refresh and
         // popup run.
         VariableClass.unlockLastIllust();
    }


/*******************************************************************************
 * インナークラス
 *******************************************************************************/
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, the billing calls in shopGetDetail, shopRestore and shopBuy fail
            // on a null service; each of them catches the exception and only prints it.
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Prices are loaded whenever a connection is made, so a reconnect loads them again.
            billingService = IInAppBillingService.Stub.asInterface(service);
            shopGetDetail();
        }
    };

    /**
     * Assigned in mServiceConn and used as the "connected" test in onDestroy.
     */
    IInAppBillingService billingService;    //アプリ内課金インタフェース


    //画面の生成が完了した時
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // Plays the shop's system voice 300 ms after creation finishes, using a new Handler
        // separate from the handler field.
        super.onPostCreate(savedInstanceState);
        //画面が表示された時
        new Handler().postDelayed( new Runnable() {
                public void run() {
                    PlaySystemVoice();

                }
            }, 300);
    }

    private void PlaySystemVoice(){
        // The voice id comes from a resource integer, and the record is read from the shared Realm
        // instance.
        VoiceData voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", getResources().getInteger(R.integer.system_voice_shop)).findFirst();
        voicePlayer.systemVoicePlay(voiceData);
    }



/*******************************************************************************
 * よくわからない
 *******************************************************************************/
    //Activityが消える時
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when a binder was received, since that is the only case where
        // billingService is non-null.
        if (billingService != null) {
            unbindService(mServiceConn);
        }
        if ( handler != null ) {
            // Removes a posted refresh that has not run yet, so it cannot touch views after the
            // activity is destroyed.
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
        if ( shopDetailDialogFragment != null ){
            shopDetailDialogFragment.dismiss();
            shopDetailDialogFragment = null;
        }

    }

    /**
     * Refreshes the list and then runs a restore with the popup turned on, so the user sees
     * whether any purchases were found.
     */
    public void callRestore(){

        shopAdapter.notifyDataSetChanged();
        shopRestore(true);

    }

    //アイテムの詳細ダイアログを表示する
    public void displayDetailItem(String title, String price, String type) {
        // The new dialog is stored in shopDetailDialogFragment, and its buy, close and sample
        // callbacks come back to this activity.
        shopDetailDialogFragment = ShopDetailDialogFragment.newInstance(title, price, type);
        shopDetailDialogFragment.setListener(this);
        shopDetailDialogFragment.show(getSupportFragmentManager(), "");
    }


    @Override
    public void headerBack() {
        // Returns RESULT_OK with the "821" extra before finishing, which lets the caller tell that
        // it is coming back from the shop.
        Intent intent = new Intent();
        intent.putExtra( String.valueOf(SHOP_RESULT_CODE), "1" );
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onOKClick() {
        // Reached from the already-owned dialog. It dismisses any open detail dialog, then
        // refreshes the list and always shows the "restored" message, because isNotBuy is passed
        // as false.
        if ( shopDetailDialogFragment != null ) {
            shopDetailDialogFragment.dismiss();
        }
        restorePurchased(true, false);

    }

    @Override
    public void onCancelClick() {

    }

    //AWSのサーバーにレシートを保存する
    private void saveToServerReceipt(final String receipt,final String signature, final String productID_str){
        // Uses Cognito credentials for the AWS Tokyo region (AP_NORTHEAST_1) to sign the API
        // Gateway call. The provider is built on the calling thread and used by the worker thread.
        final AWSCredentialsProvider credenetialsProvider = new CognitoCachingCredentialsProvider(
                this,
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                Regions.AP_NORTHEAST_1
        );

        //サーバーとの通信はUIスレッドでやっちゃダメ
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The generated API client is built inside the worker thread, so its network call
                // never runs on the UI thread.
                ProdiapvalidateClient client = new ApiClientFactory()
                        .credentialsProvider(credenetialsProvider)
                        .build(ProdiapvalidateClient.class);
                // The JSON body carries the raw purchase data as "data", together with its
                // signature and the product ID.
                Map<String, String> m = new HashMap<>();
                m.put("data",receipt);
                m.put("signature",signature);
                m.put("productId",productID_str);
                String json = new Gson().toJson(m);

                // Sends a POST to /validate/google. Content-Length is the byte length of the JSON
                // in the platform default charset, which matches the body only when that encoding
                // is used.
                ApiRequest apiRequest = new ApiRequest().withPath("/validate/google")
                        .withHttpMethod(HttpMethodName.POST)
                        .withBody(json)
                        .addHeader("Content-Length", Integer.toString(json.getBytes().length));
                ApiResponse response = client.execute(apiRequest);
                try {
                    // The response body is read and logged only; nothing in the app depends on the
                    // server's answer.
                    String content = IOUtils.toString(response.getContent());
                    Log.d("content = ", content);


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
