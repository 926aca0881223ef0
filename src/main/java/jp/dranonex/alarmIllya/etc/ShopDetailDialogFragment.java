/*
 * Shows a full-screen shop item dialog with the item's title, price, description, sample picture
 * and buttons to play a voice sample, buy or close. Callers get a single shared instance from
 * newInstance, which stores title, price and type code as arguments; onCreateDialog reads them
 * back and picks the description and picture by matching the type code against string resources.
 * Every button and the back key only forward events to a listener set through setListener, and the
 * dialog is dismissed whenever the fragment pauses.
 */
package jp.dranonex.alarmIllya.etc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.dranonex.alarmIllya.R;

public class ShopDetailDialogFragment extends DialogFragment {
    /**
     * One instance shared by all callers: each newInstance call overwrites its arguments, so a
     * reference obtained earlier now shows the newest item.
     */
    private static ShopDetailDialogFragment shopDetailDialogFragment = null;
    private static String KEY_TITLE = "KEY_TITLE";
    private static String KEY_PRICE = "KEY_PRICE";
    private static String KEY_MESSAGE = "KEY_MESSAGE";
    private static String KEY_TYPE = "KEY_TYPE";

    private Typeface typefaceFontHeavy = null;

    /**
     * Stays null until setListener is called; each handler below checks it, so clicks do nothing
     * before then.
     */
    private OnDialogButtonClickListener listener = null;

    public ShopDetailDialogFragment(){ }

    /**
     * Creates the instance only on the first call; after that it returns the same object with a
     * fresh Bundle of title, price and type that onCreateDialog reads.
     */
    public static ShopDetailDialogFragment newInstance(String title, String price, String type){
        if(shopDetailDialogFragment == null){
            shopDetailDialogFragment = new ShopDetailDialogFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_PRICE, price);
        bundle.putString(KEY_TYPE, type);
        shopDetailDialogFragment.setArguments(bundle);
        return shopDetailDialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_shop_detail);


        // Held in a final local so the click handlers below compare against and forward the same
        // type code.
        final String type = getArguments().getString(KEY_TYPE);

        typefaceFontHeavy = VariableClass.getFontHeavyTypeface(getContext());

        String message = "";
        ImageView dialog_shop_detail_sample_illust = (ImageView)dialog.findViewById(R.id.dialog_shop_detail_sample_illust);
        // Each branch compares the type code with a code string resource. If none matches, the
        // message stays empty and the image view keeps whatever the layout gives it.
        if(getString(R.string.shop_item_code_matomete_pack).equals(type)){
            message = getContext().getString(R.string.shop_item_all_comment);
            dialog_shop_detail_sample_illust.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_item1));
        }else if(getString(R.string.shop_item_code_kaleid_a_pack).equals(type)){
            message = getContext().getString(R.string.shop_item_kaleidA_comment);
            dialog_shop_detail_sample_illust.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_item3));
        }else if(getString(R.string.shop_item_code_kaleid_b_pack).equals(type)){
            message = getContext().getString(R.string.shop_item_kaleidB_comment);
            dialog_shop_detail_sample_illust.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_item4));
        }else if(getString(R.string.shop_item_code_soine_pack).equals(type)){
            message = getContext().getString(R.string.shop_item_soine_menu_comment);
            dialog_shop_detail_sample_illust.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_item2));
        }

        String title = getArguments().getString(KEY_TITLE);
        String price = getArguments().getString(KEY_PRICE);

        // The translucent black backdrop takes its alpha (0 to 255 for a ColorDrawable) from an
        // integer resource, and the window is stretched to fill the screen so the backdrop covers
        // it.
        Drawable drawable = new ColorDrawable(Color.BLACK);
        drawable.setAlpha(getResources().getInteger(R.integer.dialog_background_transparent));
        dialog.getWindow().setBackgroundDrawable(drawable);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        TextView title_text = (TextView)dialog.findViewById(R.id.dialog_shop_detail_title_text);
        title_text.setTypeface(typefaceFontHeavy);
        title_text.setText(title);

        TextView message_text = (TextView)dialog.findViewById(R.id.dialog_shop_detail_message_text);
        message_text.setTypeface(typefaceFontHeavy);
        message_text.setText(message);

        TextView price_text = (TextView)dialog.findViewById(R.id.dialog_shop_detail_price_text);
        price_text.setTypeface(typefaceFontHeavy);
        price_text.setText(price);

        TextView buy_text = (TextView)dialog.findViewById(R.id.dialog_shop_detail_buy_text);
        buy_text.setTypeface(typefaceFontHeavy);
        buy_text.setText(getString(R.string.shop_dialog_buy_title));

        ImageButton sample_play_button = (ImageButton)dialog.findViewById(R.id.dialog_shop_detail_sample_play);
        sample_play_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the voice IDs from the int array resource for the same four type codes
                // used above.
                List<Integer> list = new ArrayList<>();
                if(getString(R.string.shop_item_code_matomete_pack).equals(type)){
                    int[] voiceIDs =  getResources().getIntArray(R.array.voice_sample_matomete_pack);
                    for (int i = 0; i < voiceIDs.length; i++) {
                        list.add(voiceIDs[i]);
                    }
                }else if(getString(R.string.shop_item_code_kaleid_a_pack).equals(type)){
                    int[] voiceIDs =  getResources().getIntArray(R.array.voice_sample_kaleid_a_pack);
                    for (int i = 0; i < voiceIDs.length; i++) {
                        list.add(voiceIDs[i]);
                    }
                }else if(getString(R.string.shop_item_code_kaleid_b_pack).equals(type)){
                    int[] voiceIDs =  getResources().getIntArray(R.array.voice_sample_kaleid_b_pack);
                    for (int i = 0; i < voiceIDs.length; i++) {
                        list.add(voiceIDs[i]);
                    }
                }else if(getString(R.string.shop_item_code_soine_pack).equals(type)){
                    int[] voiceIDs =  getResources().getIntArray(R.array.voice_sample_soine_pack);
                    for (int i = 0; i < voiceIDs.length; i++) {
                        list.add(voiceIDs[i]);
                    }
                }

                Random random = new Random();
                // Picks one ID uniformly, so a five-entry array gives an index from 0 to 4.
                // Random.nextInt needs a positive bound, so the type must match one of the codes
                // and its array must have at least one entry.
                int randomIndex = random.nextInt(list.size());
                if(listener != null){
                    listener.onDialogPlaySample(list.get(randomIndex));
                }
            }
        });

        // Only notifies the listener and does not dismiss the dialog, so closing it is left to the
        // listener.
        ImageButton close_button = (ImageButton)dialog.findViewById(R.id.dialog_shop_detail_close);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onDialogCloseButton();
                }
            }
        });

        ImageButton buy_button = (ImageButton)dialog.findViewById(R.id.dialog_shop_detail_button_buy);
        buy_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // Forwards the type code from the arguments so the listener knows which item
                    // to buy.
                    listener.onDialogBuyButton(type);
                }
            }
        });

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean res = false;
                // Only the back key's release is handled. Returning true consumes it, so the
                // dialog's own back handling does not cancel it, and it reaches the same callback
                // as the close button. Every other key returns false and gets default handling.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if(listener != null){
                        listener.onDialogCloseButton();
                    }
                    res = true;
                }
                return res;
            }
        });
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses as soon as the fragment pauses, so the dialog does not stay over the activity
        // when it comes back.
        dismiss();
    }

    /**
     * Implemented by the host to receive the dialog's close, buy and sample-play events.
     */
    public interface OnDialogButtonClickListener{
        void onDialogCloseButton();
        void onDialogBuyButton(String type);
        void onDialogPlaySample(int voiceID);
    }

    /**
     * Replaces any earlier listener. Because the instance is shared, the most recent caller gets
     * all events.
     */
    public void setListener(OnDialogButtonClickListener listener){
        this.listener = listener;
    }
}
