/*
 * Supplies three voice-set pages, default, pack 1 and pack 2, each an AlbumVoiceSetFragment built
 * for one VoiceData category. Tab titles are read from string resources. A pack that the first
 * PurchaseHistory record marks as not bought gets a half-size lock icon in front of its title. As
 * a FragmentStatePagerAdapter it may destroy pages that are off screen and build them again later
 * through getItem.
 */
package jp.dranonex.alarmIllya;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;

public class AlbumFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    Drawable myDrawable = null;
    Context context = null;

    public AlbumFragmentStatePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // 変数設定
        switch (position){
            case 0:
                fragment = AlbumVoiceSetFragment.newInstance(VoiceData.VOICE_CATEGORY_DEFAULT);
                break;
            case 1:
                fragment = AlbumVoiceSetFragment.newInstance(VoiceData.VOICE_CATEGORY_IFPACK1);
                break;
            case 2:
                fragment = AlbumVoiceSetFragment.newInstance(VoiceData.VOICE_CATEGORY_IFPACK2);
                break;
            default:
                fragment = AlbumVoiceSetFragment.newInstance(VoiceData.VOICE_CATEGORY_DEFAULT);
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources res = context.getResources();
        CharSequence title;
        // The purchase record is read again each time a title is requested, so the titles follow
        // the current purchase state. It is dereferenced for positions 1 and 2, so a record must
        // exist then.
        PurchaseHistory purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();
        switch (position){
            case 0:
                title = res.getString(R.string.tab_default_voice);
                break;
            case 1:
                if(!purchaseHistory.isIfPack01()) {
                    Drawable image = ContextCompat.getDrawable(context, R.drawable.icn_lock);
                    // Bounds are half the intrinsic size, cut down by the int cast: a 48×49 icon
                    // is drawn at 24×24.
                    image.setBounds(0, 0, (int)(image.getIntrinsicWidth() * 0.5), (int)(image.getIntrinsicHeight() * 0.5));
                    // The leading space only holds a place; the ImageSpan set on range [0,1) draws
                    // the lock icon over it, before the pack name.
                    SpannableString spannable = new SpannableString(" " + context.getString(R.string.tab_ifPack1));
                    ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                    spannable.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title = spannable;
                }else {
                    title = res.getString(R.string.tab_ifPack1);
                }
                break;
            case 2:
                // Same lock-icon title as pack 1, but based on the pack 2 purchase flag.
                if(!purchaseHistory.isIfPack02()) {
                    Drawable image = ContextCompat.getDrawable(context, R.drawable.icn_lock);
                    image.setBounds(0, 0, (int) (image.getIntrinsicWidth() * 0.5), (int) (image.getIntrinsicHeight() * 0.5));
                    SpannableString spannable = new SpannableString(" " + context.getString(R.string.tab_ifPack2));
                    ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                    spannable.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title = spannable;
                }else {
                    title = res.getString(R.string.tab_ifPack2);
                }
                break;
            default:
                title = res.getString(R.string.tab_default_voice);
                break;
        }
        return title;
    }

    @Override
    public int getCount() {
        // Three pages, matching cases 0 to 2 in getItem and getPageTitle.
        return 3;
    }

    // 開放処理
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.myDrawable = null;
        this.context = null;
    }
}
