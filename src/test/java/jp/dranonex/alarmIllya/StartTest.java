/*
 * Checks the app's start-up flow under Robolectric. It covers first-run data loading and the
 * direct path on later starts, the USB-debugging block, the voice played when a pager swipe
 * settles, the timer flag, the review prompt and the notification-settings dialog. Before each
 * test, AppHost prepares the state. Each test sets up its condition first, through settings,
 * shared preferences or a shadow, and then starts the app through AppHost. It then reads the
 * result from the Realm, the pager, the started intents or the dialog that dialogIn finds.
 */
package jp.dranonex.alarmIllya;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.startView.AllInitilizedActivity;
import jp.dranonex.alarmIllya.startView.MainActivity;
import jp.dranonex.alarmIllya.startView.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * This is the application Robolectric builds for each test, used here to read resources,
     * preferences and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from AppHost's prepared state, not from what
        // the last test left behind.
        AppHost.prepare();
    }

    @Test
    public void firstStartLoadsTheDataAndLaterStartsGoStraightOn() {
        MainActivity main = AppHost.start().get();
        // A MainSetting row in the Realm after the first start shows that the data was loaded.
        assertNotNull(VariableClass.realm.where(MainSetting.class).findFirst());
        // With no timer flag set, the main pager opens on page 1.
        assertEquals(1, main.mViewPager.getCurrentItem());

        AllInitilizedActivity again = AppHost.startSplash().get();
        // On a second start the download area stays hidden, and the loading screen starts the next
        // activity at once.
        assertEquals(View.GONE, again.findViewById(R.id.DownloadRelative).getVisibility());
        assertNotNull(shadowOf(again).peekNextStartedActivity());
        // Back from the main screen must not come back to the start screens.
        assertTrue("loading screen left open", again.isFinishing());
        assertTrue("splash left open", Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());
    }

    @Test
    public void usbDebuggingStopsTheAppAtItsDialog() {
        // Setting ADB_ENABLED to 1 makes the app treat USB debugging as on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        AllInitilizedActivity init = AppHost.startSplash().get();
        // Two seconds of fake time gives delayed start-up checks time to run before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        CommonDialogFragment dialog = dialogIn(init);
        assertFalse(dialog.isCancelable());
        assertNull(shadowOf(init).peekNextStartedActivity());
        // No MainSetting row means the dialog stopped start-up before any data was loaded.
        assertNull(VariableClass.realm.where(MainSetting.class).findFirst());
    }

    @Test
    public void aSettledSwipePlaysThePageVoice() {
        MainActivity main = AppHost.start().get();
        // Moving from page 1 to page 0 starts a smooth scroll, which only moves forward through
        // computeScroll.
        main.mViewPager.setCurrentItem(0);

        // The pager scrolls as it is drawn: each frame, the display asks it for its next position.
        AppHost.idleUntil(() -> {
            main.mViewPager.computeScroll();
            return AppHost.playingVoice() != 0;
        });
        // The voice for page 0 is the one named by the system_voice_stamp resource.
        assertEquals(app.getResources().getInteger(R.integer.system_voice_stamp), AppHost.playingVoice());
    }

    @Test
    public void theTimerFlagLeftByTheTimerOpensTheTimerPage() {
        app.getSharedPreferences(app.getString(R.string.shared_preferences_main_key), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.shared_preferences_from_timer), true).commit();
        // With the timer flag set before start-up, the pager opens on page 2, not page 1.
        assertEquals(2, AppHost.start().get().mViewPager.getCurrentItem());
    }

    @Test
    public void everyReviewCounterthStartAsksForAReviewUntilDeclinedForGood() {
        String key = app.getString(R.string.shared_preferences_reviewCounter);
        android.content.SharedPreferences data = app.getSharedPreferences(app.getString(R.string.shared_preferences_main_key), Context.MODE_PRIVATE);
        // The counter is stored one short of review_counter, so this start is the one that reaches
        // it. For example, if review_counter were 5, 4 is stored and this start asks for a review.
        data.edit().putInt(key, app.getResources().getInteger(R.integer.review_counter) - 1).commit();
        MainActivity main = AppHost.start().get();

        CommonDialogFragment dialog = dialogIn(main);
        CheckBox dontAsk = dialog.getDialog().findViewById(R.id.dialog_common_checkbox);
        dontAsk.setChecked(true);
        dialog.getDialog().findViewById(R.id.dialog_common_button_cancel).performClick();
        // Cancelling with the checkbox ticked stores -1, which marks the review request as
        // declined for good.
        assertEquals(-1, data.getInt(key, 0));
    }

    @Test
    public void withNotificationsOffTheDialogOffersTheAppsSettingsPage() {
        // The shadow reports notifications as disabled, which makes the main screen show its
        // dialog.
        shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity main = AppHost.start().get();

        dialogIn(main).getDialog().findViewById(R.id.dialog_common_button_ok).performClick();
        android.content.Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent must point at this package's own details page, as a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    /**
     * Returns the first CommonDialogFragment in the support fragment manager. If there is none, it
     * throws an AssertionError, so the test fails with a clear message instead of a
     * NullPointerException.
     */
    private static CommonDialogFragment dialogIn(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommonDialogFragment) return (CommonDialogFragment) fragment;
        }
        throw new AssertionError("no dialog shown");
    }
}
