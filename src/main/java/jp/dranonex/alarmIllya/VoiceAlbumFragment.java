/*
 * Shows the voice album screen as a tab strip over a pager of three pages. The first page holds
 * the default voices, and the other two are packs gated by the single PurchaseHistory record. Tab
 * styling is posted to a Handler so it runs after setupWithViewPager has created the tabs.
 * Selecting a locked tab opens an OK/Cancel dialog and plays a shop prompt voice. Both dialog
 * answers bring the pager back to page 0, and OK also opens ShopActivity.
 */
package jp.dranonex.alarmIllya;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.etc.VoicePlayer;

public class VoiceAlbumFragment extends Fragment implements ViewPager.OnPageChangeListener
        ,CommonDialogFragment.CommonDialogListener{

    private static VoiceAlbumFragment voiceAlbumFragment = null;
    /**
     * The value is static, so it is shared by every instance. Each onCreateView overwrites it from
     * the host activity's intent, defaulting to 0 when the extra is absent.
     */
    private static int selectedVoiceID = 0;
    private Handler handler = null;
    private Runnable runnable = null;
    private AlbumFragmentStatePagerAdapter adapter;
    private VoicePlayer voicePlayer = null;
    public PurchaseHistory purchaseHistory = null;
    public CustomViewPager viewPager = null;
    private Typeface fontHeavy;

    Drawable myDrawable;

    //////////////////////////////////////////////////////////////////////////////////
    //gettar, settar

    public static int getSelectedVoiceID() {
        return selectedVoiceID;
    }

    public static void setSelectedVoiceID(int selectedVoiceID) {
        VoiceAlbumFragment.selectedVoiceID = selectedVoiceID;
    }

    /**
     * This returns the cached instance when voiceAlbumFragment is set; otherwise it creates a new
     * fragment, which is not stored back into the field.
     */
    public static VoiceAlbumFragment newInstance() {
        VoiceAlbumFragment fragment = voiceAlbumFragment;
        if(fragment == null) {
            fragment = new VoiceAlbumFragment();
        }

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        VariableClass.dbg(getContext());
        final View rootView = inflater.inflate(R.layout.fragment_voice_album, container, false);
        fontHeavy = VariableClass.getFontHeavyTypeface(getContext());

        VariableClass.dbg(getContext());
        voicePlayer = VoicePlayer.newInstance(getContext());

        // findFirst reads one PurchaseHistory row. The code below dereferences it without a null
        // check, so that row must already exist.
        purchaseHistory = VariableClass.realm.where(PurchaseHistory.class).findFirst();

        // 前の画面からVoice選択からの遷移の場合、id指定パラメータを受け取る
        Intent intent = getActivity().getIntent();
        selectedVoiceID = intent.getIntExtra(getString(R.string.intent_selected_voiceNo), 0);

        handler = new Handler();
        // The posted runnable runs after onCreateView returns, by which time setupWithViewPager
        // has created the tabs. getTabAt(0), (1) and (2) therefore need the adapter to provide at
        // least three pages.
        handler.post(runnable = new Runnable() {
            @Override
            public void run() {

                final TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.setting_voice_tab);

                tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.colorAccent), ContextCompat.getColor(getContext(), android.R.color.black));
                tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.header_pale));
                tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.bar_yellow));
                // The indicator height is in raw pixels, not dp.
                tabLayout.setSelectedTabIndicatorHeight(15);
                tabLayout.setPadding(0,0,0,0);
                tabLayout.getTabAt(0).setText(R.string.tab_default_voice);


                // デフォルトボイスAlbum以外が購入されてないときはタブレイアウトを変更
                if (!purchaseHistory.isIfPack01()) {

                    // The custom_tab layout is inflated without a parent, and only its TextView is
                    // kept as the tab's custom view.
                    TextView lockedHead = (TextView)((RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null)).findViewById(R.id.tabContent);
                    // The leading space separates the label text from the lock icon placed at its
                    // start.
                    lockedHead.setText(" " + getString(R.string.tab_ifPack1));

                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icn_lock, null);
                    // Bounds are needed before setCompoundDrawables; halving them turns a 48x48
                    // icon into 24x24.
                    drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.5), (int) (drawable.getIntrinsicHeight() * 0.5));
                    lockedHead.setCompoundDrawables(drawable, null, null, null);

                    tabLayout.getTabAt(1).setCustomView(lockedHead);
                }
                else
                {
                    tabLayout.getTabAt(1).setText(R.string.tab_ifPack1);
                }

                if (!purchaseHistory.isIfPack02()) {

                    TextView lockedHead = (TextView)((RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null)).findViewById(R.id.tabContent);
                    lockedHead.setText(" " + getString(R.string.tab_ifPack2));

                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icn_lock, null);
                    drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.5), (int) (drawable.getIntrinsicHeight() * 0.5));
                    lockedHead.setCompoundDrawables(drawable, null, null, null);

                    tabLayout.getTabAt(2).setCustomView(lockedHead);
                }
                else
                {
                    tabLayout.getTabAt(2).setText(R.string.tab_ifPack2);
                }

                // Child 0 of the TabLayout is its strip, which holds one view per tab. Only
                // TextViews that are direct children of each tab view get the heavy font.
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                int tabsCount = vg.getChildCount();
                for (int j = 0; j < tabsCount; j++) {
                    ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                    int tabChildsCount = vgTab.getChildCount();
                    for (int i = 0; i < tabChildsCount; i++) {
                        View tabViewChild = vgTab.getChildAt(i);
                        if (tabViewChild instanceof TextView) {
                            TextView textView = (TextView) tabViewChild;
                            textView.setTypeface(fontHeavy, Typeface.NORMAL);
                        }
                    }
                }

            }
        });

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.setting_voice_tab);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.setting_voice_viewpager);

        // The pager's flick flag is true only when both packs are purchased.
        if (purchaseHistory.isIfPack01() && purchaseHistory.isIfPack02()) {
            viewPager.setCanFlickFlag(true);
        }
        else {
            viewPager.setCanFlickFlag(false);
        }

        adapter = new AlbumFragmentStatePagerAdapter(getChildFragmentManager(), getContext());

        // A limit of 3 keeps the neighbouring pages alive, so switching tabs does not rebuild
        // them.
        viewPager.setOffscreenPageLimit(3);

        viewPager.setAdapter(adapter);
        // Registering this fragment routes page selections to onPageSelected, which applies the
        // lock checks.
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions 1 and 2 match the tabs for pack 1 and pack 2. A selection is gated only while
        // the matching purchase flag is false.
        if(position == 1 && !purchaseHistory.isIfPack01()) {
            CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(getString(R.string.dialog_locked_content), CommonDialogFragment.DialogType.ok_cancel);
            commonDialogFragment.setListenerFragment(this);
            commonDialogFragment.show(getFragmentManager(), "");

            // The prompt voice is looked up by the id in the to_shop_voice integer resource.
            VoiceData voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", getResources().getInteger(R.integer.to_shop_voice)).findFirst();
            voicePlayer.systemVoicePlay(voiceData);
        }
        else if(position == 2 && !purchaseHistory.isIfPack02()) {
            CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance(getString(R.string.dialog_locked_content), CommonDialogFragment.DialogType.ok_cancel);
            commonDialogFragment.setListenerFragment(this);
            commonDialogFragment.show(getFragmentManager(), "");

            VoiceData voiceData = VariableClass.realm.where(VoiceData.class).equalTo("id", getResources().getInteger(R.integer.to_shop_voice)).findFirst();
            voicePlayer.systemVoicePlay(voiceData);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onOKClick() {
        // The pager returns to the default page before the shop opens, so coming back never lands
        // on a locked tab.
        viewPager.setCurrentItem(0);

        Intent intent = new Intent(getContext(), ShopActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCancelClick() {
        // Cancelling also returns to page 0, leaving the locked page unreachable.
        viewPager.setCurrentItem(0);
    }
}
