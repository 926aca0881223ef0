/*
 * Opens the settings tabs, the soine pattern list, the wallpaper picker, About, the voice picker
 * and soine mode, moving between activities with AppHost.follow and handing results back with
 * AppHost.returnResult. It then checks both the views and what VariableClass.realm stored.
 * Purchases are written by buy, which sets the PurchaseHistory flag and unlocks every voice of the
 * given categories in one transaction. homeAfterPurchase writes a purchase once the splash has
 * started its next screen, so the main screen opens on it. Lists are read through their visible
 * children, so tab and row switch or scroll and run frames before a child is taken.
 */
package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.SoineSetting;
import jp.dranonex.alarmIllya.dataModel.TimerSetting;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.startView.AllInitilizedActivity;
import jp.dranonex.alarmIllya.startView.MainActivity;

import static jp.dranonex.alarmIllya.AppHost.frames;
import static jp.dranonex.alarmIllya.AppHost.playingVoice;
import static jp.dranonex.alarmIllya.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings (soine and etc tabs, soine pattern list, wallpaper picker, About), the voice picker
 * and soine mode, each reached from the app's start as a user would. Native graphics, as on a
 * device: there BitmapFactory.decodeResource gives null for the colour that the wallpaper picker
 * decodes for a locked card (the legacy shadow throws instead).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    // ---- settings: the tabs and the locked soine tab

    @Test
    public void settingsOpenWithTheirVoiceAndTheLockedSoineTabLeadsToTheShop() throws Exception {
        SettingActivity setting = openSettings(home());
        // Frames so the voice played on opening has started.
        frames(1100);
        assertEquals(id(R.integer.system_voice_setting), playingVoice());
        TabLayout tabs = setting.findViewById(R.id.setting_tab);
        assertEquals(3, tabs.getTabCount());
        // The second of the three tabs is soine; while locked it is a custom TextView with a left
        // drawable.
        TextView soineTab = (TextView) tabs.getTabAt(1).getCustomView();
        assertNotNull(soineTab.getCompoundDrawables()[0]);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.setteing_soine_locked).getVisibility());

        ViewPager pager = setting.findViewById(R.id.setting_viewpager);
        // Moving to the locked soine tab plays the to-shop voice and shows the locked dialog. OK
        // sends the pager back to tab 0 and opens the shop for a result.
        pager.setCurrentItem(1);
        frames(50);
        assertEquals(id(R.integer.to_shop_voice), playingVoice());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(setting.getString(R.string.dialog_locked_content), text(dialog.getWindow().getDecorView(), R.id.dialog_common_message));
        dialog.findViewById(R.id.dialog_common_button_ok).performClick();
        assertEquals(0, pager.getCurrentItem());
        ShadowActivity.IntentForResult shop = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(ShopActivity.class.getName(), shop.intent.getComponent().getClassName());

        buy(PurchaseHistory::setSoine, VoiceData.VOICE_CATEGORY_SOINE); // bought in the shop
        // The purchase is already stored, so even a cancelled shop result must leave the soine tab
        // as plain text without its custom view.
        shadowOf(setting).receiveResult(shop.intent, Activity.RESULT_CANCELED, null);
        frames(50);
        assertNull(tabs.getTabAt(1).getCustomView());
        assertEquals(setting.getString(R.string.tab_soine), tabs.getTabAt(1).getText().toString());
    }

    // ---- soine tab and pattern list

    @Test
    public void soineTabShowsThePatternAndTheListPreviewsAndStoresTheChosenOne() throws Exception {
        SettingActivity setting = openSettings(homeAfterPurchase(PurchaseHistory::setSoine, VoiceData.VOICE_CATEGORY_SOINE));
        ListView list = tab(setting, 1, R.id.setting_soine_listview);
        // Bought before the main screen opened, so no locked dialog comes up.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, setting.findViewById(R.id.setteing_soine_locked).getVisibility());
        // Row 1 names the current pattern; rows 2 and 3 show its first two lines, voices 1033 and
        // 1034.
        assertEquals("おやすみパターン1", text(list.getChildAt(1), R.id.custom_listview_content_soine_pattern_title));
        assertEquals(script(1033), text(list.getChildAt(2), R.id.custom_listview_content_soine_script_content));
        assertEquals(script(1034), text(list.getChildAt(3), R.id.custom_listview_content_soine_script_content2));

        list.performItemClick(list.getChildAt(1), 1, 0);
        SettingSoineListActivity patterns = AppHost.follow(setting, SettingSoineListActivity.class).get();
        ListView groups = patterns.findViewById(R.id.setting_soine_expandableListview);
        // The check mark on group 0 marks the pattern now chosen.
        assertEquals(View.VISIBLE, groups.getChildAt(0).findViewById(R.id.custom_listview_content_soine_setting_title_check).getVisibility());
        // Previews group 1, the second pattern, whose first line is voice 1035; the play button
        // turns to its on image.
        ImageView play = preview(groups, 1);
        assertEquals(script(1035), text(groups.getChildAt(2), R.id.custom_listview_content_soine_setting_content_textview));
        assertEquals(1035, playingVoice());
        assertEquals(R.drawable.btn_play_on, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Tapping the title of group 1 chooses the second pattern, which the returned result
        // stores as voicePattern 2 and shows in the soine tab.
        groups.getChildAt(1).findViewById(R.id.custom_listview_content_soine_setting_title_textview).performClick();
        AppHost.returnResult(setting, patterns);
        assertEquals(2, VariableClass.realm.where(SoineSetting.class).findFirst().getVoicePattern());
        assertEquals("おやすみパターン2", text(list.getChildAt(1), R.id.custom_listview_content_soine_pattern_title));
        assertEquals(script(1035), text(list.getChildAt(2), R.id.custom_listview_content_soine_script_content));
    }

    @Test
    public void leavingThePatternListDuringAPreviewDoesNotCrash() throws Exception {
        SettingActivity setting = openSettings(homeAfterPurchase(PurchaseHistory::setSoine, VoiceData.VOICE_CATEGORY_SOINE));
        ListView list = tab(setting, 1, R.id.setting_soine_listview);
        list.performItemClick(list.getChildAt(1), 1, 0);
        ActivityController<SettingSoineListActivity> patterns = AppHost.follow(setting, SettingSoineListActivity.class);
        preview(patterns.get().findViewById(R.id.setting_soine_expandableListview), 0);

        // Catches exceptions thrown on any thread while the preview's delayed work runs after the
        // screen is gone. The earlier handler is put back in finally so other tests keep it.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            patterns.get().findViewById(R.id.backButton).performClick();
            // Back finishes the pattern list while its preview still plays.
            assertTrue(patterns.get().isFinishing());
            patterns.pause().stop().destroy();
            Thread.sleep(1500); // the preview's one second has passed
            // Frames run whatever the preview posted for after its delay.
            frames(50);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash.get());
    }

    // ---- etc tab

    @Test
    public void etcSwitchesStoreTheRandomWallpaperAndSystemVoice() {
        ListView list = tab(openSettings(home()), 2, R.id.setting_etc_listview);
        assertFalse(mainSetting().isRandomTopWallpaper());
        // Row 1's switch stores the random wallpaper at once; row 4's turns off the system voice,
        // which starts on.
        row(list, 1).findViewById(R.id.custom_listview_content_random_switch_switch).performClick();
        assertTrue(mainSetting().isRandomTopWallpaper());
        assertTrue(mainSetting().isSystemVoice());
        row(list, 4).findViewById(R.id.custom_listview_content_system_voice_switch_switch).performClick();
        assertFalse(mainSetting().isSystemVoice());
    }

    @Test
    public void wallpaperPickerStoresAnUnlockedIllustrationAsHome() {
        SettingActivity setting = openSettings(home());
        ListView list = tab(setting, 2, R.id.setting_etc_listview);
        // Row 2 opens the wallpaper picker.
        list.performItemClick(row(list, 2), 2, 2);
        SettingEtcWallpaperSetActivity picker = AppHost.follow(setting, SettingEtcWallpaperSetActivity.class).get();
        AbsListView grid = picker.findViewById(R.id.setting_etc_wallpaper_gridview);
        // The check on the first cell marks the current home illustration.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.illust_grid_check).getVisibility());
        // The id passed is the illustration number. A locked one leaves the picker open, and an
        // unlocked one (1002) closes it with its result.
        grid.performItemClick(grid.getChildAt(6), 6, 1007); // still locked
        assertFalse(picker.isFinishing());
        grid.performItemClick(grid.getChildAt(1), 1, 1002);
        AppHost.returnResult(setting, picker);
        assertEquals(1002, mainSetting().getHomeIllustNo());
    }

    @Test
    public void helpAndWebsiteOpenTheirPagesAndAboutOpensAndCloses() {
        SettingActivity setting = openSettings(home());
        ListView list = tab(setting, 2, R.id.setting_etc_listview);
        // Rows 6 to 8 are help, website and About; getNextStartedActivity takes each intent off
        // the queue, so each check sees only its row's page.
        list.performItemClick(row(list, 6), 6, 6);
        assertEquals(Uri.parse(setting.getString(R.string.link_help)), shadowOf(setting).getNextStartedActivity().getData());
        list.performItemClick(row(list, 7), 7, 7);
        Intent website = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(Uri.parse(setting.getString(R.string.link_info)), website.getData());
        list.performItemClick(row(list, 8), 8, 8);
        AboutActivity about = AppHost.follow(setting, AboutActivity.class).get();
        about.findViewById(R.id.backButton).performClick();
        assertTrue(about.isFinishing());
    }

    // ---- voice picker (from the timer page)

    @Test
    public void voicePickerOpensOnTheVoicesPackPreviewsLocksAndReturnsTheChosenVoice() throws Exception {
        // Buying pack 01 unlocks its own voices and the DEFAULT_ADD1 category too.
        MainActivity main = homeAfterPurchase(PurchaseHistory::setIfPack01,
                VoiceData.VOICE_CATEGORY_IFPACK1, VoiceData.VOICE_CATEGORY_DEFAULT_ADD1);
        VariableClass.realm.beginTransaction();
        VariableClass.realm.where(TimerSetting.class).findFirst().setTimerVoice1No(1022); // chosen earlier
        VariableClass.realm.commitTransaction();
        main.mViewPager.setCurrentItem(2);
        frames(50);
        ListView timer = main.findViewById(R.id.timer_listview);
        // Row 1 is timer voice 1, so the picker opens on its current voice, 1022.
        timer.performItemClick(timer.getChildAt(1), 1, 1);
        SettingVoiceSetActivity picker = AppHost.follow(main, SettingVoiceSetActivity.class).get();
        ViewPager pager = picker.findViewById(R.id.setting_voice_viewpager);
        // Page 1 holds the pack of voice 1022, so the picker starts there.
        assertEquals(1, pager.getCurrentItem());
        assertNull(ShadowDialog.getLatestDialog());
        ListView packA = page(picker, 1).findViewById(R.id.setting_voice_set_listview);
        // The list may have scrolled to the current voice, so the child index subtracts the first
        // visible position.
        View current = packA.getChildAt(1 - packA.getFirstVisiblePosition()); // 1021, 1022, ...
        assertEquals(script(1022), text(current, R.id.custom_listview_voice_select_title));
        // The mark image flags the voice currently chosen.
        assertEquals(View.VISIBLE, current.findViewById(R.id.custom_listview_voice_select_image).getVisibility());
        ImageView play = current.findViewById(R.id.custom_listview_voice_select_image_button);
        play.performClick();
        assertEquals(1022, playingVoice());
        assertEquals(R.drawable.btn_play_on, shadowOf(play.getDrawable()).getCreatedFromResId());

        pager.setCurrentItem(2); // pack B, not bought
        frames(50);
        // A locked page plays the to-shop voice and shows the locked dialog; cancel moves the
        // pager to page 0 rather than opening the shop.
        assertEquals(id(R.integer.to_shop_voice), playingVoice());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_button_cancel).performClick();
        assertEquals(0, pager.getCurrentItem());
        frames(50);

        ListView defaults = page(picker, 0).findViewById(R.id.setting_voice_set_listview);
        // Child 2 of the default page is voice 1003. Tapping its title chooses it, and the result
        // stores it as timer voice 1 and shows its script.
        defaults.getChildAt(2).findViewById(R.id.custom_listview_voice_select_title).performClick();
        AppHost.returnResult(main, picker);
        assertEquals(1003, VariableClass.realm.where(TimerSetting.class).findFirst().getTimerVoice1No());
        assertEquals(script(1003), text(main.getWindow().getDecorView(), R.id.custom_listview_timer_voice_script));
    }

    @Test
    public void aRecreatedVoicePickerKeepsEachPagesVoicesAndPlaysThem() {
        MainActivity main = home();
        main.mViewPager.setCurrentItem(2);
        frames(50);
        ListView timer = main.findViewById(R.id.timer_listview);
        timer.performItemClick(timer.getChildAt(1), 1, 1);
        ActivityController<SettingVoiceSetActivity> picker = AppHost.follow(main, SettingVoiceSetActivity.class);
        // Recreation rebuilds the activity and its pager fragments; the lists must still be
        // filled.
        picker = AppHost.recreate(picker);
        ListView packA = page(picker.get(), 1).findViewById(R.id.setting_voice_set_listview);
        assertEquals(script(1021), text(packA.getChildAt(0), R.id.custom_listview_voice_select_title));
        // Playing the first default voice must play the voice whose script that row shows.
        View voice = ((ListView) page(picker.get(), 0).findViewById(R.id.setting_voice_set_listview)).getChildAt(0);
        voice.findViewById(R.id.custom_listview_voice_select_image_button).performClick();
        assertEquals(text(voice, R.id.custom_listview_voice_select_title), script(playingVoice()));
    }

    // ---- soine mode

    @Test
    public void soineModeFadesInWarnsOffChargePlaysTheTalkDimsAndBackReturnsHome() throws Exception {
        MainActivity main = homeAfterPurchase(PurchaseHistory::setSoine, VoiceData.VOICE_CATEGORY_SOINE);
        // A sticky discharging battery status is in place before soine mode starts, so it shows
        // the off-charge warning.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        main.findViewById(R.id.sleepButton).performClick();
        // Waits until the home screen has started the soine screen.
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // As Android does: the activity is created in the orientation that its manifest entry fixes
        // (else the home screen's portrait); its own request turns the screen, a configuration
        // change only when the orientation changes.
        ActivityInfo declared = main.getPackageManager().getActivityInfo(new ComponentName(main, SoineActivity.class), 0);
        if (declared.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) RuntimeEnvironment.setQualifiers("+land");
        ActivityController<SoineActivity> controller = AppHost.follow(main, SoineActivity.class);
        SoineActivity soine = controller.get();
        // SENSOR_LANDSCAPE lets the sensor pick either landscape side.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, soine.getRequestedOrientation());
        // The test turns the screen and passes a configuration change only when the created
        // activity is not already landscape.
        if (soine.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
        }
        View black = soine.findViewById(R.id.soineBlackView);
        // The black cover starts opaque and fades out.
        assertEquals(1f, black.getAlpha(), 0.01f);
        frames(1000);
        assertEquals(0f, black.getAlpha(), 0.01f);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(soine.getString(R.string.soine_battery_alart), text(warning.getWindow().getDecorView(), R.id.dialog_common_message));

        // OK on the warning starts the talk: voice 1033, then 1034.
        warning.findViewById(R.id.dialog_common_button_ok).performClick();
        assertEquals(1033, playingVoice());
        frames(1000);
        assertEquals(1034, playingVoice());
        ImageView back = soine.findViewById(R.id.soineBackButton); // faded in, its image drawn whole
        assertEquals(1f, back.getAlpha(), 0.01f);
        assertEquals(255, back.getImageAlpha());
        // As the cover darkens, window brightness is expected to follow 1 - alpha: at alpha 0.6,
        // brightness 0.4, within 0.05.
        AppHost.idleUntil(() -> black.getAlpha() >= 0.5f);
        assertEquals(1f - black.getAlpha(), brightness(soine), 0.05f);
        // Waits for the dimming to reach zero, then frames let the cover's last step land.
        AppHost.idleUntil(() -> brightness(soine) == 0f);
        frames(50);
        assertEquals(1f, black.getAlpha(), 0.001f); // the cover ends opaque

        // Back stops the voice (playingVoice 0) and finishes the screen.
        back.performClick();
        assertEquals(0, playingVoice());
        assertTrue(soine.isFinishing());
    }

    // ---- helpers

    private static MainActivity home() {
        // start gives a controller; these tests need only the activity.
        return AppHost.start().get();
    }

    /**
     * Matches the PurchaseHistory setters, so buy takes them as method references.
     */
    interface Purchase {
        void set(PurchaseHistory history, boolean bought);
    }

    /** Writes a purchase as ShopActivity.unlockVoices stores it: the flag and its voices. */
    private static void buy(Purchase purchase, int... voiceCategories) {
        // In one transaction, the flag and the unlocked voices are committed together.
        VariableClass.realm.beginTransaction();
        purchase.set(VariableClass.realm.where(PurchaseHistory.class).findFirst(), true);
        for (int category : voiceCategories) {
            // Every voice in each category is unlocked; an empty category unlocks none.
            for (VoiceData voice : VariableClass.realm.where(VoiceData.class).equalTo("categoryID", category).findAll()) {
                voice.setUnlocked(true);
            }
        }
        VariableClass.realm.commitTransaction();
    }

    /** Home of an app whose purchase was made on an earlier run (after the first-run load). */
    private static MainActivity homeAfterPurchase(Purchase purchase, int... voiceCategories) {
        AllInitilizedActivity init = AppHost.startSplash().get();
        // Waits for the splash to start its next screen, then writes the purchase before follow
        // creates the main screen.
        AppHost.idleUntil(() -> shadowOf(init).peekNextStartedActivity() != null);
        buy(purchase, voiceCategories);
        return AppHost.follow(init, MainActivity.class).get();
    }

    private static SettingActivity openSettings(MainActivity main) {
        main.findViewById(R.id.settingButton).performClick();
        return AppHost.follow(main, SettingActivity.class).get();
    }

    /** Selects a settings tab and gives its list. */
    private static ListView tab(SettingActivity setting, int position, int listId) {
        ((ViewPager) setting.findViewById(R.id.setting_viewpager)).setCurrentItem(position);
        // Frames let the pager build the tab's fragment so the list exists.
        frames(50);
        return setting.findViewById(listId);
    }

    /** Scrolls the list to the row and gives its view. */
    private static View row(ListView list, int position) {
        // setSelection scrolls the row into view, and the child index is position minus first
        // visible: position 8 with 3 first visible is child 5.
        list.setSelection(position);
        frames(50);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens a pattern of the soine list and plays its first line. */
    private static ImageView preview(ListView groups, int group) {
        // Tapping a group's title area expands it, and its first line is the next child, group +
        // 1.
        groups.getChildAt(group).findViewById(R.id.custom_listview_content_soine_setting_title_tap).performClick();
        frames(50);
        ImageView play = groups.getChildAt(group + 1).findViewById(R.id.custom_listview_content_soine_setting_content_playButton);
        play.performClick();
        return play;
    }

    private static View page(FragmentActivity activity, int position) {
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>,
        // which finds the page's fragment in either activity.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.setting_voice_viewpager + ":" + position).getView();
    }

    /** The brightness the window manager was given for the activity's window. */
    private static float brightness(Activity activity) {
        return activity.getWindow().getDecorView().getViewRootImpl().mWindowAttributes.screenBrightness;
    }

    private static MainSetting mainSetting() {
        return VariableClass.realm.where(MainSetting.class).findFirst();
    }

    private static String script(int voiceId) {
        // findFirst gives null for an unknown id, so a missing voice fails with a
        // NullPointerException.
        return VariableClass.realm.where(VoiceData.class).equalTo("id", voiceId).findFirst().getScript();
    }

    private static int id(int integerRes) {
        // Reads an integer resource, here a voice id.
        return RuntimeEnvironment.getApplication().getResources().getInteger(integerRes);
    }

}
