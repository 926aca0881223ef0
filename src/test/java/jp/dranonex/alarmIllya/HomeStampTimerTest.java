/*
 * Drives MainActivity's three ViewPager pages (stamp card at position 0, home at 1 and timer at 2)
 * and the screens they open, writing VariableClass.realm to set up each case and reading it back
 * to check what was stored. setUp prepares the app and starts a main controller. Tests that open
 * the main screen again replace the main field, which page, assertStarted and lastDialog always
 * read. Alarm and timer rings come from sending the receiver's broadcast or the scheduled
 * PendingIntent, after which the test follows each screen the app starts. Results are checked
 * through view texts, AppHost.playingVoice, ShadowAlarmManager and what each drawable was made
 * from.
 */
package jp.dranonex.alarmIllya;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import jp.dranonex.alarmIllya.Receiver.AlarmReceiver;
import jp.dranonex.alarmIllya.Receiver.TimerReceiver;
import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.StampData;
import jp.dranonex.alarmIllya.dataModel.TimerSetting;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.CommonDialogFragment;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.startView.MainActivity;

import static jp.dranonex.alarmIllya.AppHost.frames;
import static jp.dranonex.alarmIllya.AppHost.playingVoice;
import static jp.dranonex.alarmIllya.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's three pages: home, stamp card and timer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone's screen, on which the timer page shows all its rows
public class HomeStampTimerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced whenever a test opens the main screen again; every helper reads the current
     * controller.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AppHost.prepare();
        main = AppHost.start();
    }

    // ---- home ----

    @Test
    public void homeShowsTheClockTheNextAlarmAndTheWallpaper() {
        View home = page(1);
        TextView time = home.findViewById(R.id.home_time);
        TextView date = home.findViewById(R.id.home_date);
        // Cleared so that idleUntil waits for the clock's next write rather than passing on the
        // text already shown.
        time.setText("");
        AppHost.idleUntil(() -> time.getText().length() > 0); // the next one-second tick
        assertEquals(new SimpleDateFormat(app.getString(R.string.timeFormat)).format(new Date()), time.getText().toString());
        // Each outline view must carry the same text as the view it outlines, for both the clock
        // and the date.
        assertEquals(time.getText().toString(), ((TextView) home.findViewById(R.id.home_time_outline)).getText().toString());
        assertEquals(new SimpleDateFormat(app.getString(R.string.dateFormatHome)).format(new Date()), date.getText().toString());
        assertEquals(date.getText().toString(), ((TextView) home.findViewById(R.id.home_date_outline)).getText().toString());
        // With the first-run data no alarm is on, so the no-alarm text is expected.
        assertEquals(app.getString(R.string.home_next_alarm_no_set_text), text(home, R.id.fragment_home_next_text));
        // assertWallpaper waits until the background bitmap was decoded from the same asset bytes
        // as the stored home illustration.
        assertWallpaper(home, store().where(MainSetting.class).findFirst().getHomeIllustNo());
    }

    @Test
    public void theTutorialShowsUntilItsStartButtonIsTappedThenNeverAgain() {
        View tutorial = page(1).findViewById(R.id.tutorialRelativeLayout);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.findViewById(R.id.tutorialStartButton).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());

        // Destroying and starting again checks that the tap was stored, not only that the view was
        // hidden.
        main.pause().stop().destroy();
        main = AppHost.start();
        assertEquals(View.GONE, page(1).findViewById(R.id.tutorialRelativeLayout).getVisibility());
    }

    @Test
    public void homeTapsPlayAVoiceAndTheButtonsOpenTheirScreens() {
        View home = page(1);
        home.performClick();
        // The voice now playing must be one whose homeTapFlag is set; findFirst gives null, and
        // the assertion fails, otherwise.
        assertNotNull(store().where(VoiceData.class).equalTo("id", playingVoice()).equalTo("homeTapFlag", true).findFirst());

        // getNextStartedActivity removes the intent it returns, so each assertStarted sees only
        // the screen opened by the click just before it.
        home.findViewById(R.id.settingButton).performClick();
        assertStarted(SettingActivity.class);
        home.findViewById(R.id.shopButton).performClick();
        assertStarted(ShopActivity.class);
        home.findViewById(R.id.albumButton).performClick();
        assertStarted(AlbumActivity.class);

        home.findViewById(R.id.sleepButton).performClick(); // the soine is not bought
        // Lets the locked dialog show and its voice start before either is read.
        frames(50);
        assertEquals(app.getResources().getInteger(R.integer.to_shop_voice), playingVoice());
        CommonDialogFragment locked = lastDialog();
        assertEquals(app.getString(R.string.dialog_locked_content), text(locked.getDialog().getWindow().getDecorView(), R.id.dialog_common_message));
        locked.getDialog().findViewById(R.id.dialog_common_button_ok).performClick();
        assertStarted(ShopActivity.class);
    }

    @Test
    public void withTheSoineBoughtTheSleepButtonOpensTheSoineScreen() {
        write(realm -> realm.where(PurchaseHistory.class).findFirst().setSoine(true));
        // Paused and resumed so the page is shown again after the purchase was written.
        main.pause().resume();
        page(1).findViewById(R.id.sleepButton).performClick();
        frames(700); // the screen fades to black first
        assertStarted(SoineActivity.class);
    }

    @Test
    public void theNextAlarmTextShowsTheNearestAlarmThatIsOn() {
        Calendar inOneHour = Calendar.getInstance();
        inOneHour.add(Calendar.HOUR_OF_DAY, 1);
        write(realm -> {
            List<AlarmSetting> alarms = realm.where(AlarmSetting.class).findAll();
            // Alarm 0 rings in three hours and alarm 2 in one, so the text must name the nearer
            // one, alarm 2. This needs at least three stored alarms.
            setAlarm(alarms.get(0), 3);
            setAlarm(alarms.get(2), 1);
        });
        main.pause().resume();
        // Weekday characters indexed by DAY_OF_WEEK - 1, since Calendar.SUNDAY is 1.
        String[] days = {"日", "月", "火", "水", "木", "金", "土"};
        // Calendar.MONTH counts from zero, hence the + 1: a MONTH of 2 prints as 3. The time is
        // zero-padded, so 9:05 shows as 09:05.
        String expected = (inOneHour.get(Calendar.MONTH) + 1) + "/" + inOneHour.get(Calendar.DATE)
                + "(" + days[inOneHour.get(Calendar.DAY_OF_WEEK) - 1] + ") "
                + String.format("%02d:%02d", inOneHour.get(Calendar.HOUR_OF_DAY), inOneHour.get(Calendar.MINUTE));
        assertEquals(expected, text(page(1), R.id.fragment_home_next_text));
    }

    @Test
    public void aRandomWallpaperIsOneOfTheUnlockedIllustrations() {
        write(realm -> {
            realm.where(MainSetting.class).findFirst().setRandomTopWallpaper(true);
            for (IllustData illust : realm.where(IllustData.class).findAll()) {
                // Only illustration 1002 is left unlocked, so the random wallpaper is expected to
                // be it.
                illust.setUnlockFlag(illust.getIllustNo() == 1002);
            }
        });
        main.pause().resume();
        assertWallpaper(page(1), 1002);
    }

    // ---- stamp ----

    @Test
    public void aStoppedAlarmPressesOneStampADay() {
        MainActivity stamped = ringAndStopAnAlarm().get();
        // Stopping an alarm opens the main screen on the stamp page, position 0.
        assertEquals(0, stamped.mViewPager.getCurrentItem());
        assertEquals(1, store().where(StampData.class).findFirst().getProgress());
        View stamp = page(0);
        // The popup appears only after some frames, so the test waits for it before reading its
        // message and voice.
        AppHost.idleUntil(() -> stamp.findViewById(R.id.popup_relative).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.stamp_get_stamp_message), text(stamp, R.id.popup_message));
        assertEquals(app.getResources().getInteger(R.integer.stamp_get_stamp_voice_no), playingVoice());
        // With one stamp pressed, the first slot shows its mark and the second is still invisible.
        assertEquals(View.VISIBLE, stamp.findViewById(R.id.stamp1_press).getVisibility());
        assertEquals(View.INVISIBLE, stamp.findViewById(R.id.stamp2_press).getVisibility());

        // A second stop on the same day opens on home (position 1) and leaves progress at 1, so
        // only one stamp counts per day.
        assertEquals(1, ringAndStopAnAlarm().get().mViewPager.getCurrentItem()); // again the same day
        assertEquals(1, store().where(StampData.class).findFirst().getProgress());
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.stamp1_press).getVisibility());
    }

    @Test
    public void everyFifthStampUnlocksTheCardsRewardWithItsPopupAndVoice() {
        StampData stampData = store().where(StampData.class).findFirst();
        // Progress counts stamps on the current card and archivementCount the filled cards, five
        // stamps each: 4 × 5 + 4 = 24 stamps before, so this ring makes the 25th.
        write(realm -> { // the 25th stamp fills the fifth card
            stampData.setProgress(4);
            stampData.setArchivementCount(4);
        });
        ringAndStopAnAlarm();
        View stamp = page(0);
        AppHost.idleUntil(() -> stamp.findViewById(R.id.popup_relative).getVisibility() == View.VISIBLE);
        // Filling the card resets progress to 0, adds one filled card and unlocks that card's
        // reward (reward5 for the fifth).
        assertEquals(0, stampData.getProgress());
        assertEquals(5, stampData.getArchivementCount());
        assertTrue(store().where(IllustData.class).equalTo("illustNo", stampData.getReward5()).findFirst().isUnlockFlag());
        assertEquals(app.getString(R.string.stamp_get_illust_message), text(stamp, R.id.popup_message));
        assertEquals(app.getResources().getInteger(R.integer.stamp_get_illustp_voice_no), playingVoice());
        ImageView cover = stamp.findViewById(R.id.card_front_black); // uncovered under the popup
        // A cover drawable made from the transparent colour resource means the card is uncovered.
        assertEquals(android.R.color.transparent, shadowOf(cover.getDrawable()).getCreatedFromResId());

        // Closing the popup brings in the sixth card, whose front shows reward6; the frames cover
        // the slide.
        stamp.findViewById(R.id.dialog_ok_buttonOK).performClick(); // the next card slides in
        frames(1200);
        assertArrayEquals(illustBytes(stampData.getReward6()), bitmapBytes(stamp.findViewById(R.id.card_front_image)));
    }

    @Test
    public void theSixthCardsLastStampRevealsItsRewardThenTheCompletedCardSlidesIn() {
        StampData stampData = store().where(StampData.class).findFirst();
        // 5 × 5 + 4 = 29 stamps before, so this ring makes the 30th.
        write(realm -> { // the 30th stamp fills the sixth and last card
            stampData.setProgress(4);
            stampData.setArchivementCount(5);
        });
        ringAndStopAnAlarm();
        View stamp = page(0);
        AppHost.idleUntil(() -> stamp.findViewById(R.id.popup_relative).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.stamp_get_illust_message), text(stamp, R.id.popup_message));
        ImageView cover = stamp.findViewById(R.id.card_front_black);
        assertEquals(android.R.color.transparent, shadowOf(cover.getDrawable()).getCreatedFromResId());

        stamp.findViewById(R.id.dialog_ok_buttonOK).performClick();
        frames(1200);
        // Once the completed card has slid in, its front image is gone.
        assertEquals(View.GONE, stamp.findViewById(R.id.card_front_image).getVisibility());
    }

    // ---- timer ----

    @Test
    public void aTimerCountsDownIsScheduledAndPausesResumesAndCancels() {
        View timer = page(2);
        TimePicker picker = timer.findViewById(R.id.timer_timePicker);
        // 1 h 30 min, so the alarm is expected 90 × 60 = 5400 seconds ahead.
        picker.setHour(1);
        picker.setMinute(30);
        View start = timer.findViewById(R.id.timer_startButton);
        start.performClick();
        assertEquals(app.getResources().getInteger(R.integer.system_voice_timer_start), playingVoice());
        assertTrue(timerSetting().isOnOff());
        assertTimerDueIn(90 * 60);
        // By then the countdown is expected to be below 01:30:00 but not under 01:29:50.
        frames(2000);
        assertTrue(text(timer, R.id.timer_mainTimeTextview).startsWith("01:29:5"));

        // A second tap pauses: the left time is stored (still above 89 minutes) and the scheduled
        // alarm is removed.
        start.performClick(); // pause
        assertEquals(app.getString(R.string.timer_resume), text(timer, R.id.timer_startText));
        assertFalse(timerSetting().isOnOff());
        assertTrue(timerSetting().getLeftTime() > 89 * 60 * 1000);
        assertNull(alarms().peekNextScheduledAlarm());

        // Resuming schedules the alarm again for the left time, within assertTimerDueIn's
        // two-second margin of 90 minutes.
        start.performClick(); // resume
        assertEquals(app.getString(R.string.timer_pause), text(timer, R.id.timer_startText));
        assertTimerDueIn(90 * 60);

        timer.findViewById(R.id.timer_cancelButton).performClick();
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(0, timerSetting().getEndUnixTime());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void eachTimerVoiceRowStoresTheVoiceChosen() {
        ListView rows = page(2).findViewById(R.id.timer_listview);
        int[] chosen = new int[3];
        // Rows 1 to 3 are the three timer voices; row 0 holds the random switch.
        for (int row = 1; row <= 3; row++) {
            rows.performItemClick(rows.getChildAt(row), row, 0);
            // The request is kept so its intent can be passed back with the picker's result.
            ShadowActivity.IntentForResult request = shadowOf(main.get()).peekNextStartedActivityForResult();
            // Main is paused and stopped while the picker covers it, as Android does, then
            // restarted and resumed around receiveResult.
            main.pause().stop();
            SettingVoiceSetActivity voices = AppHost.follow(main.get(), SettingVoiceSetActivity.class).get();
            frames(100);
            ListView list = voices.findViewById(R.id.setting_voice_set_listview);
            list.getChildAt(row).findViewById(R.id.custom_listview_voice_select_title).performClick();
            // getChildAt counts from the first visible row while getItemAtPosition counts from the
            // list's start, hence the offset.
            chosen[row - 1] = ((VoiceData) list.getItemAtPosition(list.getFirstVisiblePosition() + row)).getId();
            main.restart();
            // The picker's result code and intent are handed to main as onActivityResult would
            // receive them.
            shadowOf(main.get()).receiveResult(request.intent, shadowOf(voices).getResultCode(), shadowOf(voices).getResultIntent());
            main.resume();
        }
        TimerSetting stored = timerSetting();
        assertArrayEquals(chosen, new int[]{stored.getTimerVoice1No(), stored.getTimerVoice2No(), stored.getTimerVoice3No()});
        frames(50);
        // Row 3 must show the script of the voice chosen for it.
        assertEquals(store().where(VoiceData.class).equalTo("id", chosen[2]).findFirst().getScript(),
                text(rows.getChildAt(3), R.id.custom_listview_timer_voice_script3));
    }

    @Test
    public void theRandomSwitchIsStoredLocksTheVoiceRowsAndShowsWhenTheAppOpensAgain() {
        ListView rows = page(2).findViewById(R.id.timer_listview);
        // Row 0 holds the random switch, and the tap is stored at once.
        rows.getChildAt(0).findViewById(R.id.custom_listview_timer_random_switch).performClick();
        assertTrue(timerSetting().isRandomVoice());
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        // With random on, tapping a voice row opens no picker.
        assertNull(shadowOf(main.get()).peekNextStartedActivity());

        main.pause().stop().destroy();
        main = AppHost.start();
        rows = page(2).findViewById(R.id.timer_listview);
        // After a restart the switch is drawn checked from the stored setting.
        assertTrue(((Switch) rows.getChildAt(0).findViewById(R.id.custom_listview_timer_random_switch)).isChecked());
    }

    @Test
    public void whenTheTimeIsUpTheTimerPageShowsThePopupAndPlaysTheTimerVoice() throws Exception {
        // Starts the timer with the picker's value as shown, without setting an hour or minute.
        page(2).findViewById(R.id.timer_startButton).performClick();
        ShadowAlarmManager.ScheduledAlarm due = alarms().peekNextScheduledAlarm();
        due.operation.send(); // Android delivers the timer's broadcast to TimerReceiver
        // A few frames let the receiver's work start the call screen before main is stopped.
        frames(16);
        main.pause().stop();
        ActivityController<CallFromTimerActivity> called = AppHost.follow(main.get(), CallFromTimerActivity.class);
        frames(800);
        called.pause().stop();
        main.destroy(); // the main screen is opened again in place of the old one
        main = AppHost.follow(called.get(), MainActivity.class);

        // The new main screen opens on the timer page with the time-up popup, and timer voice 1
        // plays.
        assertEquals(2, main.get().mViewPager.getCurrentItem());
        View timer = page(2);
        assertEquals(View.VISIBLE, timer.findViewById(R.id.popup_relative).getVisibility());
        assertEquals(app.getString(R.string.dialog_timer_end), text(timer, R.id.popup_message));
        assertEquals(timerSetting().getTimerVoice1No(), playingVoice());
    }

    // ---- helpers ----

    /**
     * Alarm 1 rings (Android delivers its broadcast) and its stop button is pressed, which opens
     * the main screen again in place of the old one.
     */
    private ActivityController<MainActivity> ringAndStopAnAlarm() {
        // The alarm_setting_no extra picks alarm id 1.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra(app.getString(R.string.alarm_setting_no), 1));
        frames(16);
        // Each screen is paused and stopped before the next is followed, and destroyed once
        // replaced. The method leaves main pointing at the new screen.
        main.pause().stop();
        ActivityController<CallFromAlarmActivity> ringing = AppHost.follow(main.get(), CallFromAlarmActivity.class);
        ringing.get().findViewById(R.id.call_from_alarm_back_button).performClick();
        ringing.pause().stop();
        main.destroy();
        main = AppHost.follow(ringing.get(), MainActivity.class);
        ringing.destroy();
        return main;
    }

    private View page(int position) {
        // Frames first, so the pager's fragments have views to return.
        frames(50);
        return main.get().mSectionsPagerAdapter.getItem(position).getView();
    }

    private static Realm store() {
        return VariableClass.realm;
    }

    private static void write(Realm.Transaction transaction) {
        // executeTransaction commits the changes, or cancels them when the transaction throws.
        store().executeTransaction(transaction);
    }

    private static TimerSetting timerSetting() {
        return store().where(TimerSetting.class).findFirst();
    }

    private static void setAlarm(AlarmSetting alarm, int hoursFromNow) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, hoursFromNow);
        alarm.setHour(at.get(Calendar.HOUR_OF_DAY));
        alarm.setMinute(at.get(Calendar.MINUTE));
        alarm.setAlarmON(true);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void assertTimerDueIn(int seconds) {
        ShadowAlarmManager.ScheduledAlarm due = alarms().peekNextScheduledAlarm();
        assertEquals(TimerReceiver.class.getName(), shadowOf(due.operation).getSavedIntent().getComponent().getClassName());
        // The scheduled intent must target TimerReceiver, and its trigger must fall within 2000 ms
        // of now plus the span. 1000L keeps the product long, e.g. 5400 × 1000 = 5,400,000 ms.
        assertEquals(System.currentTimeMillis() + seconds * 1000L, due.triggerAtTime, 2000);
    }

    private void assertStarted(Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    private CommonDialogFragment lastDialog() {
        // Takes the most recently added fragment as the dialog; the cast fails if another fragment
        // came last.
        List<Fragment> fragments = main.get().getSupportFragmentManager().getFragments();
        return (CommonDialogFragment) fragments.get(fragments.size() - 1);
    }

    private void assertWallpaper(View home, int illustNo) {
        ImageView wallpaper = home.findViewById(R.id.fragment_home_background);
        byte[] expected = illustBytes(illustNo);
        // Polls until the drawable's bytes match, so a wallpaper set some frames later still
        // passes.
        AppHost.idleUntil(() -> Arrays.equals(expected, bitmapBytes(wallpaper)));
    }

    private static byte[] bitmapBytes(ImageView view) {
        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        // Robolectric's shadow keeps the bytes a bitmap was decoded from; the method gives null
        // when the view has no drawable yet.
        return drawable == null ? null : shadowOf(drawable.getBitmap()).getCreatedFromBytes();
    }

    private byte[] illustBytes(int illustNo) {
        String path = store().where(IllustData.class).equalTo("illustNo", illustNo).findFirst().getIllustPath();
        // Reads the whole asset in 8 KB chunks; read gives -1 at the end, which stops the loop.
        try (InputStream in = app.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            // An unreadable asset fails the test with the IOException as its cause.
            throw new AssertionError(e);
        }
    }
}
