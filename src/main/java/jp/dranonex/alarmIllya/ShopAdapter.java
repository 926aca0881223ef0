/*
 * Builds the five fixed rows of the shop list: a bundle of all items, three single items (pack 1,
 * pack 2 and soine), and a restore button. getView reads the PurchaseHistory flags from Realm on
 * every call, so each row shows the current ownership. An owned item gets a grey button with no
 * click listener and a purchased label. Prices start as one default string and are replaced
 * through the setters. Each buy click passes a title, the current price and an item code to
 * ShopActivity.displayDetailItem, and the restore click calls ShopActivity.callRestore.
 */
package jp.dranonex.alarmIllya;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class ShopAdapter extends BaseAdapter{

    private ShopActivity activity = null;

    private Typeface fontBlack;
    private Typeface fontHeavy;

    /**
     * The view fields below point to the widgets of the row most recently built for each position.
     * They are overwritten whenever getView runs again.
     */
    private TextView shopAllItemText = null;
    private TextView kaleidA_menu = null;
    private TextView kaleidB_menu = null;
    private TextView soine_menu = null;

    private TextView shopAllItemBuyText = null;
    private TextView kaleidA_buy_text = null;
    private TextView kaleidB_buy_text = null;
    private TextView soine_buy_text = null;

    private ImageButton shopAllItemBuyButton = null;
    private ImageButton kaleidA_buy_button = null;
    private ImageButton kaleidB_buy_button = null;
    private ImageButton soine_buy_button = null;
    private ImageButton restoreButton = null;

    /**
     * Once set to true, nothing in this class sets it back, so the restore row stays disabled on
     * every later bind.
     */
    private boolean restoreOffFlag = false;//全アイテムが既に買われた場合のチェック

    /**
     * All four prices show the default price string until the matching setter is called.
     */
    private String allPrice = "";
    private String pack1Price = "";
    private String pack2Price = "";
    private String sleepPrice = "";

    public ShopAdapter(ShopActivity activity) {
        super();
        this.activity = activity;

        //フォント設定
        fontBlack = VariableClass.getFontBlackTypeface(activity.getApplicationContext());
        fontHeavy = VariableClass.getFontHeavyTypeface(activity.getApplicationContext());

        allPrice = activity.getString(R.string.shop_item_price_default);
        pack1Price = activity.getString(R.string.shop_item_price_default);
        pack2Price = activity.getString(R.string.shop_item_price_default);
        sleepPrice = activity.getString(R.string.shop_item_price_default);
    }

    @Override
    public int getCount() {
        // The count of 5 matches the branches in getView: positions 0 to 3 are the items, and
        // position 4 falls into the final else branch for restore.
        return 5;
    }

    @Override
    public Object getItem(int position) {
        // The rows are fixed, so the position itself is used as both the item and its id.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //購入状況の確認
        PurchaseHistory purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();

        View v;
        //一番上はまとめてパック購入のボタン
        if(position==0){
            // convertView is ignored, so every call inflates a fresh row. As a result, a purchased
            // styling from an earlier bind never carries over to another row.
            v = activity.getLayoutInflater().inflate(R.layout.shop_item_all,null);

            shopAllItemBuyText = v.findViewById(R.id.shop_item_buyText);
            shopAllItemBuyText.setTypeface(fontHeavy);
            shopAllItemBuyText.setText(allPrice);

            shopAllItemText = v.findViewById(R.id.shop_item_title);
            shopAllItemText.setTypeface(fontBlack);
            shopAllItemText.setText(activity.getString(R.string.shop_item_all_menu));

            TextView comment = v.findViewById(R.id.shop_item_comment_message);
            comment.setTypeface(fontHeavy);
            comment.setText(activity.getString(R.string.shop_item_all_comment));

            ImageView pic = v.findViewById(R.id.shop_item_pic);
            pic.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.img_item1));

            shopAllItemBuyButton = v.findViewById(R.id.shop_item_buyButton);
            shopAllItemBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //購入確認ダイアログ(タイトル・価格・コード)
                    activity.displayDetailItem(activity.getString(R.string.shop_item_all_menu),allPrice,activity.getString(R.string.shop_item_code_matomete_pack));
                }
            });

            // The bundle is shown as purchased only when all three single items are owned. Rows 1
            // to 3 each check only their own flag.
            if(purchaseHistory.isIfPack01()&&purchaseHistory.isIfPack02()&&purchaseHistory.isSoine()){
                shopAllItemBuyButton.setColorFilter(ContextCompat.getColor(activity,R.color.buy_button_purchased_color));
                // Clearing the listener makes a tap on an owned item do nothing, even though the
                // button stays enabled.
                shopAllItemBuyButton.setOnClickListener(null);
                shopAllItemBuyButton.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                shopAllItemBuyText.setText(activity.getString(R.string.shop_item_buy_button_purchased_title));
                shopAllItemBuyText.setPadding(0,0,0,0);
            }
        }else if(position==1){
            // Rows 1 to 3 share one layout. They differ only in their title, comment, image, price
            // field, item code and the purchase flag they check.
            v = activity.getLayoutInflater().inflate(R.layout.shop_item_para,null);
            kaleidA_buy_text = v.findViewById(R.id.shop_item_buyText);
            kaleidA_buy_text.setTypeface(fontHeavy);
            kaleidA_buy_text.setText(pack1Price);
            Log.d("debug---","-----------------"+pack1Price);

            kaleidA_menu = v.findViewById(R.id.shop_item_title);
            kaleidA_menu.setTypeface(fontBlack);
            kaleidA_menu.setText(activity.getString(R.string.shop_item_kaleidA_menu));

            TextView comment = v.findViewById(R.id.shop_item_comment_message);
            comment.setTypeface(fontHeavy);
            comment.setText(activity.getString(R.string.shop_item_kaleidA_comment));

            ImageView pic = v.findViewById(R.id.shop_item_pic);
            pic.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.img_item3));

            kaleidA_buy_button = v.findViewById(R.id.shop_item_buyButton);
            kaleidA_buy_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //購入確認ダイアログ(タイトル・価格・コード)
                    activity.displayDetailItem(activity.getString(R.string.shop_item_kaleidA_menu),pack1Price,activity.getString(R.string.shop_item_code_kaleid_a_pack));
                }
            });

            if(purchaseHistory.isIfPack01()){
                Log.d("check pack1更新","");
                kaleidA_buy_button.setColorFilter(ContextCompat.getColor(activity,R.color.buy_button_purchased_color));
                kaleidA_buy_button.setOnClickListener(null);
                kaleidA_buy_button.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                kaleidA_buy_text.setText(activity.getString(R.string.shop_item_buy_button_purchased_title));
                kaleidA_buy_text.setPadding(0,0,0,0);
            }
        }else if(position==2){
            v = activity.getLayoutInflater().inflate(R.layout.shop_item_para,null);
            kaleidB_buy_text = v.findViewById(R.id.shop_item_buyText);
            kaleidB_buy_text.setTypeface(fontHeavy);
            kaleidB_buy_text.setText(pack2Price);

            kaleidB_menu = v.findViewById(R.id.shop_item_title);
            kaleidB_menu.setTypeface(fontBlack);
            kaleidB_menu.setText(activity.getString(R.string.shop_item_kaleidB_menu));

            TextView comment = v.findViewById(R.id.shop_item_comment_message);
            comment.setTypeface(fontHeavy);
            comment.setText(activity.getString(R.string.shop_item_kaleidB_comment));

            ImageView pic = v.findViewById(R.id.shop_item_pic);
            pic.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.img_item4));

            kaleidB_buy_button = v.findViewById(R.id.shop_item_buyButton);
            kaleidB_buy_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //購入確認ダイアログ(タイトル・価格・コード)
                    activity.displayDetailItem(activity.getString(R.string.shop_item_kaleidB_menu),pack2Price,activity.getString(R.string.shop_item_code_kaleid_b_pack));
                }
            });

            if(purchaseHistory.isIfPack02()){
                kaleidB_buy_button.setColorFilter(ContextCompat.getColor(activity,R.color.buy_button_purchased_color));
                kaleidB_buy_button.setOnClickListener(null);
                kaleidB_buy_button.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                kaleidB_buy_text.setText(activity.getString(R.string.shop_item_buy_button_purchased_title));
                kaleidB_buy_text.setPadding(0,0,0,0);
            }
        }else if(position==3){
            v = activity.getLayoutInflater().inflate(R.layout.shop_item_para,null);
            soine_buy_text = v.findViewById(R.id.shop_item_buyText);
            soine_buy_text.setTypeface(fontHeavy);
            soine_buy_text.setText(sleepPrice);

            soine_menu = v.findViewById(R.id.shop_item_title);
            soine_menu.setTypeface(fontBlack);
            soine_menu.setText(activity.getString(R.string.shop_item_soine_menu));

            TextView comment = v.findViewById(R.id.shop_item_comment_message);
            comment.setTypeface(fontHeavy);
            comment.setText(activity.getString(R.string.shop_item_soine_menu_comment));

            ImageView pic = v.findViewById(R.id.shop_item_pic);
            pic.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.img_item2));

            soine_buy_button = v.findViewById(R.id.shop_item_buyButton);
            soine_buy_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //購入確認ダイアログ(タイトル・価格・コード)
                    activity.displayDetailItem(activity.getString(R.string.shop_item_soine_menu),sleepPrice,activity.getString(R.string.shop_item_code_soine_pack));
                }
            });

            if(purchaseHistory.isSoine()){
                soine_buy_button.setColorFilter(ContextCompat.getColor(activity,R.color.buy_button_purchased_color));
                soine_buy_button.setOnClickListener(null);
                soine_buy_button.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
                soine_buy_text.setText(activity.getString(R.string.shop_item_buy_button_purchased_title));
                soine_buy_text.setPadding(0,0,0,0);
            }
        }else{
            // This branch covers position 4, and it would also cover any other position that is
            // not 0 to 3.
            v = activity.getLayoutInflater().inflate(R.layout.shop_restore_layout,null);
            TextView buttonText = v.findViewById(R.id.shop_restore_button_text);
            buttonText.setTypeface(fontBlack);

            // The restore row is turned off under the same all-three-owned condition that marks
            // the bundle as purchased.
            if(purchaseHistory.isIfPack01()&&purchaseHistory.isIfPack02()&&purchaseHistory.isSoine()){
                restoreOffFlag = true;
            }
            restoreButton = v.findViewById(R.id.shop_restore_button);
            if(restoreOffFlag){
                // On this fresh view no restore listener has been attached, so disabling the
                // button and greying it is enough to block restore.
                restoreButton.setEnabled(false);
                buttonText.setOnClickListener(null);
                restoreButton.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.shape_rounded_corners_10dp_frame_gray));
            }else{
                restoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The restore process itself is handled by ShopActivity.
                        activity.callRestore();
                    }
                });
            }

        }
        return v;
    }

    /**
     * The setters only store the value. Rows already on screen keep their old text until getView
     * runs for them again, while their click listeners pick up the new value at once.
     */
    public void setAll(String price){
        allPrice = price;
    }
    public void setPackA(String price){
        pack1Price = price;
    }
    public void setPackB(String price){
        pack2Price = price;
    }
    public void setSleep(String price){
        sleepPrice = price;
    }


    /**
     * Declares one callback for each buy action and one for restore.
     */
    public interface ShopAdapterListener{
        public void buyAllPack();
        public void buyPack1();
        public void buyPack2();
        public void buySoine();
        public void callRestore();
    }

}
