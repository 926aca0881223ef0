/*
 * Drives the alarm features through Robolectric, starting each test at the home screen and
 * clicking through real views. It then checks the Realm records read by alarm() and the alarms
 * that AlarmManager's shadow holds, which scheduled() finds through the alarm number carried in
 * each PendingIntent's saved intent. setUp installs a media info provider that adds one to clips
 * for each data source the shadow player asks about, so clips is the shared count of voices
 * played. openAlarmList must run first in every test because it fills settings, which openEdit,
 * the edit screens and tearDown rely on. ring fills ringing.
 */
package jp.dranonex.alarmIllya;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.startView.MainActivity;

import static jp.dranonex.alarmIllya.AppHost.frames;
import static jp.dranonex.alarmIllya.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarms, from the app's start: the list on the settings' alarm tab, the edit screen, the
 * ring (AlarmManager's broadcast, AlarmReceiver, CallFromAlarmActivity), stop, and the schedule
 * at launch. The first-run data holds alarm 1 (07:00 Mon-Fri), 2 (08:30 Sat-Sun) and 3 (06:30,
 * no day, random voices), all off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {

    /**
     * Robolectric's application; the services taken from it below are the shadowed ones that the
     * assertions inspect through shadowOf.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    /** Clips the player has started (each one second long). */
    private final AtomicInteger clips = new AtomicInteger();
    /**
     * Set by openAlarmList and replaced when a test recreates the screen, so later steps read
     * settings.get() again rather than holding an older activity.
     */
    private ActivityController<SettingActivity> settings;
    /**
     * Set only by ring, so it stays null in tests that never ring, which is why tearDown checks
     * it.
     */
    private ActivityController<CallFromAlarmActivity> ringing;

    @Before
    public void setUp() {
        AppHost.prepare();
        // Every data source gets the same answer, 1000 ms long with no preparation delay, and each
        // query counts as one clip.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            clips.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /** The screens end with the test, as with the process (the alarm screen's timers are threads). */
    @After
    public void tearDown() {
        // Each screen is taken down through pause, stop and destroy in that order, the ringing
        // screen before the settings screen.
        if (ringing != null) ringing.pause().stop().destroy();
        if (settings != null) settings.pause().stop().destroy();
    }

    @Test
    public void listShowsEveryAlarmAndItsSwitchSchedulesOrCancelsIt() {
        ListView list = openAlarmList();
        assertEquals(3, list.getCount());
        assertRow(row(list, 0), "アラーム1", "07:00", "（月・火・水・木・金）");
        assertRow(row(list, 1), "アラーム2", "08:30", "（土・日）");
        assertRow(row(list, 2), "アラーム3", "06:30", "（曜日指定なし）");

        // Row 1 is alarm 2; its switch starts off, so the first click turns it on and the second
        // turns it off again.
        Switch onOff = row(list, 1).findViewById(R.id.cell_alarm_switch);
        onOff.performClick();
        assertTrue(alarm(2).isAlarmON());
        // It must ring at 08:30 on a Saturday or Sunday within a week from now.
        assertRing(2, 8, 30, Calendar.SATURDAY, Calendar.SUNDAY);
        onOff.performClick();
        assertFalse(alarm(2).isAlarmON());
        // Turning the alarm off removes its PendingIntent from AlarmManager, not only the flag in
        // Realm.
        assertNull(scheduled(2));
    }

    @Test
    public void addButtonAddsTheDefaultAlarmAtNowUpToTheMaximum() {
        ListView list = openAlarmList();
        ImageView add = settings.get().findViewById(R.id.setting_alarm_listview_addFloatingButton);
        // The clock is read before and after the click because a minute can turn between the two
        // readings, and the new row must match one of them.
        String before = clock();
        add.performClick();
        frames(50);
        assertEquals(4, list.getCount());
        String now = text(row(list, 3), R.id.cell_alarm_time);
        assertTrue(now.equals(before) || now.equals(clock()));
        // The new alarm takes the next number, 4, and Monday to Friday as its days.
        assertRow(row(list, 3), "アラーム4", now, "（月・火・水・木・金）");
        // Below the maximum, both the button and its image stay fully opaque.
        assertOpaque(add);

        int max = app.getResources().getInteger(R.integer.max_alarm_setting);
        // Clicks until the list is full; for a maximum of 10, six more clicks follow the fourth
        // alarm.
        while (list.getCount() < max) {
            add.performClick();
            frames(50);
        }
        // Filling up to the maximum has shown no dialog, so the dialog found next comes from the
        // extra click.
        assertNull(ShadowDialog.getLatestDialog());
        // One click past the maximum adds no row, shows the limit dialog and leaves the button
        // partly transparent.
        add.performClick();
        frames(50);
        assertEquals(max, list.getCount());
        assertEquals("アラームは最大" + max + "個までです。", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_common_message));
        assertTrue(add.getAlpha() < 1f);

        // Scrolled to its end, the list shows its last row's switch clear of the add button.
        Rect onOff = new Rect(), button = new Rect();
        // row() has scrolled the last row into view, so both rectangles describe what is on
        // screen.
        row(list, max - 1).findViewById(R.id.cell_alarm_switch).getGlobalVisibleRect(onOff);
        add.getGlobalVisibleRect(button);
        assertFalse(onOff + " under " + button, Rect.intersects(onOff, button));
    }

    @Test
    public void longPressDeletesTheAlarmAfterItsDialogCancellingItFirst() {
        ListView list = openAlarmList();
        ((Switch) row(list, 0).findViewById(R.id.cell_alarm_switch)).performClick();
        // The alarm is scheduled before the deletion, so the later null shows that deleting also
        // cancels it.
        assertNotNull(scheduled(1));

        row(list, 0).performLongClick();
        frames(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_alarm_dialog_message_content), text(dialog.getWindow().getDecorView(), R.id.dialog_common_message));
        dialog.findViewById(R.id.dialog_common_button_ok).performClick();
        frames(50);

        assertNull(alarm(1));
        assertNull(scheduled(1));
        // Back below the maximum, the add button is opaque again.
        assertOpaque((ImageView) settings.get().findViewById(R.id.setting_alarm_listview_addFloatingButton));
        assertEquals(2, list.getCount());
        // The rows shift up, so alarm 2 is now at position 0.
        assertRow(row(list, 0), "アラーム2", "08:30", "（土・日）");
    }

    @Test
    public void aRecreatedListStillDeletesOnLongPress() {
        openAlarmList();
        // recreate yields a new activity, so the list is looked up again on it.
        settings = AppHost.recreate(settings);
        ListView list = settings.get().findViewById(R.id.setting_alarm_listview);
        row(list, 0).performLongClick();
        frames(50);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_button_ok).performClick();
        frames(50);
        assertNull(alarm(1));
        assertEquals(2, list.getCount());
    }

    @Test
    public void editsOutliveARecreationAndAHeldBackKeyLeavesOnce() {
        // Row 0 is alarm 1.
        tap(openAlarmList(), 0);
        ActivityController<SettingAlarmSetActivity> edit = AppHost.follow(settings.get(), SettingAlarmSetActivity.class);
        frames(50);
        ListView rows = edit.get().findViewById(R.id.setting_alarm_set_listview);
        ((EditText) row(rows, 1).findViewById(R.id.custom_listview_alarm_title_edit)).setText("朝");
        edit = AppHost.recreate(edit);
        // The title is already stored in Realm once the recreation is over, with no back press.
        assertEquals("朝", alarm(1).getName());

        long t = SystemClock.uptimeMillis();
        // Two back-key downs share one downTime; the second, 500 ms later with repeat count 1, is
        // what a held key sends.
        edit.get().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        edit.get().dispatchKeyEvent(new KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        // The screen finishes after the held key.
        assertTrue(edit.get().isFinishing());
        // No Realm transaction is left open after leaving.
        assertFalse(VariableClass.realm.isInTransaction());
    }

    @Test
    public void editingStoresEveryFieldAndBackSchedulesTheAlarmAgain() {
        ListView alarms = openAlarmList();
        SettingAlarmSetActivity edit = openEdit(alarms, 0);
        ListView rows = edit.findViewById(R.id.setting_alarm_set_listview);

        ((EditText) row(rows, 1).findViewById(R.id.custom_listview_alarm_title_edit)).setText("朝");

        // Row 3 is the time row; its tap opens a TimePickerDialog, which the cast checks.
        tap(rows, 3);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        // The positive button sets the time, and the row shows it zero-padded as 06:45.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("06:45", text(row(rows, 3), R.id.custom_listview_set_time));

        // Monday is set already: one tap clears it. Sunday is not: one tap sets it.
        row(rows, 4).findViewById(R.id.custom_listview_repeat_toggle_mon).performClick();
        row(rows, 4).findViewById(R.id.custom_listview_repeat_toggle_sun).performClick();

        // Random voices: the voice rows no longer open the voice list.
        row(rows, 6).findViewById(R.id.custom_listview_switch_voice_random).performClick();
        // With random voices on, a tap on row 7 starts no activity.
        tap(rows, 7);
        assertNull(shadowOf(edit).getNextStartedActivity());

        tap(rows, 11);
        // Row 11 opens the snooze choices; the third item (index 2) shows as 10分 and is stored as
        // 10.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 2);
        assertEquals("10分", text(row(rows, 11), R.id.custom_listview_snooze_content));

        // The vibration switch is clicked once, and the alarm ends with vibration off.
        row(rows, 13).findViewById(R.id.custom_listview_switch_vibration).performClick();

        // A tap at a quarter of the volume bar: the first voice plays once, for a trial.
        SeekBar volume = row(rows, 14).findViewById(R.id.custom_listview_volume_seekbar);
        int played = clips.get();
        // x is the left padding plus a quarter of the track width; for example, padding 16 and a
        // width of 432 with right padding 16 give a track of 400 and x = 116.
        touch(volume, volume.getPaddingLeft() + (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()) / 4f);
        assertEquals(played + 1, clips.get());
        int progress = volume.getProgress();
        // The progress, later divided by 100 for the stored volume, must land near 25, and the
        // test allows 16 to 34.
        assertTrue(progress > 15 && progress < 35);

        edit.findViewById(R.id.backButton).performClick();
        AppHost.returnResult(settings.get(), edit);

        AlarmSetting alarm = alarm(1);
        assertEquals("朝", alarm.getName());
        assertFalse(alarm.isMonday());
        assertTrue(alarm.isSunday() && alarm.isTuesday() && alarm.isFriday());
        assertTrue(alarm.isVoiceRandom());
        assertEquals(10, alarm.getSnooze());
        assertFalse(alarm.isVibration());
        // The volume is stored as a fraction, so progress 25 becomes 0.25.
        assertEquals(progress / 100f, alarm.getVolume(), 0.001f);
        assertTrue(alarm.isAlarmON());
        // Monday is gone and Sunday has been added, so the ring falls at 06:45 on Sunday or on
        // Tuesday to Friday.
        assertRing(1, 6, 45, Calendar.SUNDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY);
        // The list shows the days from Tuesday on, with Sunday last.
        assertRow(row(alarms, 0), "朝", "06:45", "（火・水・木・金・日）");
        assertTrue(((Switch) row(alarms, 0).findViewById(R.id.cell_alarm_switch)).isChecked());
    }

    @Test
    public void voicesAndIllustrationArePickedOnTheirScreens() throws Exception {
        SettingAlarmSetActivity edit = openEdit(openAlarmList(), 1);
        ListView rows = edit.findViewById(R.id.setting_alarm_set_listview);

        // Row 8 is the second voice; its tap opens the voice list.
        tap(rows, 8);
        SettingVoiceSetActivity voices = AppHost.follow(edit, SettingVoiceSetActivity.class).get();
        frames(50);
        ListView voiceList = voices.findViewById(R.id.setting_voice_set_listview);
        // The second visible row is chosen, and it must differ from alarm 2's current second voice
        // so that the change can be seen.
        int position = voiceList.getFirstVisiblePosition() + 1;
        int voiceNo = (int) voiceList.getItemIdAtPosition(position);
        assertNotEquals(alarm(2).getVoice2No(), voiceNo);
        row(voiceList, position).findViewById(R.id.custom_listview_voice_select_title).performClick();
        AppHost.returnResult(edit, voices);
        assertEquals(voiceNo, alarm(2).getVoice2No());
        // The edit row now shows the chosen voice's name as stored in Realm.
        assertEquals(VariableClass.realm.where(VoiceData.class).equalTo("id", voiceNo).findFirst().getName(),
                text(row(rows, 8), R.id.custom_listview_voice_content2));

        // Row 16 is the illustration row; its tap opens the illustration grid.
        tap(rows, 16);
        SettingEtcWallpaperSetActivity illusts = AppHost.follow(edit, SettingEtcWallpaperSetActivity.class).get();
        GridView grid = illusts.findViewById(R.id.setting_etc_wallpaper_gridview);
        frames(50);
        int locked = illustOnScreen(grid, false, 0);
        // Clicking a locked illustration leaves the picker open.
        grid.performItemClick(grid.getChildAt(locked), locked, grid.getItemIdAtPosition(locked));
        assertFalse(illusts.isFinishing());
        // An unlocked illustration other than the current one is chosen, so the stored number must
        // change.
        int unlocked = illustOnScreen(grid, true, alarm(2).getIllustNo());
        int illustNo = (int) grid.getItemIdAtPosition(unlocked);
        grid.performItemClick(grid.getChildAt(unlocked), unlocked, illustNo);
        AppHost.returnResult(edit, illusts);
        assertEquals(illustNo, alarm(2).getIllustNo());
        // Each illustration file is one solid colour, so the top-left pixel shows which image the
        // row displays.
        assertEquals(illustPixel(illustNo), pixel(row(rows, 16), R.id.custom_listview_illust_content));
    }

    @Test
    public void weeklyAlarmRingsWithItsIllustrationClockVoicesAndVibration() throws Exception {
        ListView list = openAlarmList();
        ((Switch) row(list, 1).findViewById(R.id.cell_alarm_switch)).performClick();
        // The weekly trigger time is recorded before the alarm fires.
        long nextRing = scheduled(2).getTriggerAtMs();

        String before = clock();
        CallFromAlarmActivity screen = ring(2);
        // AlarmReceiver has set the weekly alarm again.
        assertEquals(nextRing, scheduled(2).getTriggerAtMs());
        assertTrue(alarm(2).isAlarmON());
        assertEquals(illustPixel(alarm(2).getIllustNo()), pixel(screen.getWindow().getDecorView(), R.id.call_from_alarm_image));
        String shownClock = text(screen.getWindow().getDecorView(), R.id.rightTime);
        // Read before and after the ring, because the minute may turn in between.
        assertTrue(shownClock.equals(before) || shownClock.equals(clock()));

        // Voices 1, 2, 3, alarm_loop_count times, a second each; the vibration lasts as long.
        int voices = 3 * app.getResources().getInteger(R.integer.alarm_loop_count);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Checked half a second before and half a second after the span of all the clips.
        frames(voices * 1000 - 500);
        assertTrue(shadowOf(vibrator).isVibrating());
        frames(1000);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(voices, clips.get());
    }

    @Test
    public void oneTimeAlarmIsTurnedOffWhenItRingsAndPlaysRandomVoices() throws Exception {
        ListView list = openAlarmList();
        ((Switch) row(list, 2).findViewById(R.id.cell_alarm_switch)).performClick();
        // Switching a one-time alarm on stores a future instant.
        assertTrue(alarm(3).getOnceAlarmTime() > System.currentTimeMillis());
        // The alarm rings at its time: that time has come.
        VariableClass.realm.beginTransaction();
        // The instant is moved to now inside a Realm transaction, since Realm objects change only
        // within one.
        alarm(3).setOnceAlarmTime(System.currentTimeMillis());
        VariableClass.realm.commitTransaction();

        CallFromAlarmActivity screen = ring(3);
        // After ringing, the alarm is off, its time is cleared to 0 and nothing remains scheduled.
        assertFalse(alarm(3).isAlarmON());
        assertEquals(0L, alarm(3).getOnceAlarmTime());
        assertNull(scheduled(3));
        assertEquals(illustPixel(alarm(3).getIllustNo()), pixel(screen.getWindow().getDecorView(), R.id.call_from_alarm_image));
        // Alarm 3 rings without vibration.
        assertFalse(shadowOf(vibrator).isVibrating());
        frames(10000);
        // The random voices add up to the same count as the weekly alarm: three per loop.
        assertEquals(3 * app.getResources().getInteger(R.integer.alarm_loop_count), clips.get());
    }

    @Test
    public void stopEndsVoiceAndVibrationAndOpensTheStampPage() throws Exception {
        ListView list = openAlarmList();
        ((Switch) row(list, 0).findViewById(R.id.cell_alarm_switch)).performClick();
        CallFromAlarmActivity screen = ring(1);
        // Halfway into the second clip, the vibration is still on.
        frames(1500);
        assertTrue(shadowOf(vibrator).isVibrating());

        screen.findViewById(R.id.call_from_alarm_back_button).performClick();
        // The stop button ends the vibration at once.
        assertFalse(shadowOf(vibrator).isVibrating());
        int played = clips.get();
        frames(10000);
        // No clip starts in the 10000 after the stop.
        assertEquals(played, clips.get());
        // The stop opens MainActivity on page 0 of its pager.
        assertEquals(0, AppHost.follow(screen, MainActivity.class).get().mViewPager.getCurrentItem());
    }

    @Test
    public void anAlarmRingsWhileAnEditScreenIsStoppedAndItsEditsAreStillKept() throws Exception {
        ListView list = openAlarmList();
        ((Switch) row(list, 0).findViewById(R.id.cell_alarm_switch)).performClick();
        // Row 1 opens alarm 2's edit screen while alarm 1 is on.
        tap(list, 1);
        ActivityController<SettingAlarmSetActivity> edit = AppHost.follow(settings.get(), SettingAlarmSetActivity.class);
        frames(50);
        // The app is left with the edit screen open; alarm 1's time comes.
        edit.pause().stop();
        // Alarm 1 rings while the edit screen is stopped.
        ring(1);

        // Back on the edit screen, a title typed after the ring must still reach alarm 2.
        edit.restart().resume();
        ListView rows = edit.get().findViewById(R.id.setting_alarm_set_listview);
        ((EditText) row(rows, 1).findViewById(R.id.custom_listview_alarm_title_edit)).setText("朝");
        edit.get().headerBack();
        assertEquals("朝", alarm(2).getName());
        // No Realm transaction is left open after the header's back.
        assertFalse(VariableClass.realm.isInTransaction());
    }

    @Test
    public void serviceAtLaunchSchedulesEveryAlarmThatIsOn() {
        ListView list = openAlarmList();
        ((Switch) row(list, 0).findViewById(R.id.cell_alarm_switch)).performClick();
        ((Switch) row(list, 2).findViewById(R.id.cell_alarm_switch)).performClick();
        long ring1 = scheduled(1).getTriggerAtMs();
        long ring3 = scheduled(3).getTriggerAtMs();

        // The device restarts: AlarmManager holds nothing any more. Then the app is launched.
        while (shadowOf(alarmManager).getNextScheduledAlarm() != null) { }
        AppHost.startSplash();

        // Exactly the two alarms that are on, 1 and 3, are scheduled again, at the same times as
        // before.
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(ring1, scheduled(1).getTriggerAtMs());
        assertEquals(ring3, scheduled(3).getTriggerAtMs());
    }

    // ---- the host's steps ----

    /** Home, its Settings button, the alarm tab's list (after the screen's greeting voice). */
    private ListView openAlarmList() {
        MainActivity main = AppHost.start().get();
        frames(50);
        main.findViewById(R.id.settingButton).performClick();
        settings = AppHost.follow(main, SettingActivity.class);
        // The wait lets the greeting voice play out, and clips is then zeroed so that tests count
        // only their own voices.
        frames(1500);
        clips.set(0);
        return settings.get().findViewById(R.id.setting_alarm_listview);
    }

    /** The edit screen, opened by a tap on the alarm's row. */
    private SettingAlarmSetActivity openEdit(ListView alarms, int position) {
        tap(alarms, position);
        SettingAlarmSetActivity edit = AppHost.follow(settings.get(), SettingAlarmSetActivity.class).get();
        frames(50);
        return edit;
    }

    /** The row at a position, scrolled into view. */
    private static View row(ListView list, int position) {
        // setSelection scrolls the row into view, and getChildAt takes the index among visible
        // children; position 12 with first visible 9 gives child 3.
        list.setSelection(position);
        frames(50);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int position) {
        // Clicks the row as the list's item click, with its view, position and id.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        frames(50);
    }

    /** A finger's tap on the seek bar at x (down, then up). */
    private static void touch(SeekBar seekBar, float x) {
        long t = SystemClock.uptimeMillis();
        // Both events carry the same downTime t, with the up 50 ms later, at the bar's vertical
        // middle.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        frames(50);
    }

    /** AlarmManager fires the alarm; the screen that AlarmReceiver opens is brought up. */
    private CallFromAlarmActivity ring(int id) throws InterruptedException {
        // scheduled(id) must find the alarm, so it has to be on before ring is called.
        shadowOf(alarmManager).fireAlarm(scheduled(id));
        frames(50);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallFromAlarmActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent carries the alarm number as an int extra, read as -1 when it is
        // missing.
        assertEquals(id, intent.getIntExtra(app.getString(R.string.alarm_setting_no), -1));
        // Zeroed so that only the ringing screen's own voices are counted.
        clips.set(0);
        ringing = Robolectric.buildActivity(CallFromAlarmActivity.class, intent).setup();
        // The voice starts once; the snooze timer, a thread of its own, first ticks one snooze
        // period later.
        Thread.sleep(100);
        frames(50);
        // Exactly one clip has started at this point.
        assertEquals(1, clips.get());
        return ringing.get();
    }

    // ---- what the app shows and holds ----

    private static String clock() {
        Calendar now = Calendar.getInstance();
        // Zero-padded 24-hour time, so 7:05 shows as 07:05.
        return String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    private static int pixel(View parent, int id) {
        // The top-left pixel of the bitmap the ImageView shows, compared against illustPixel.
        return ((BitmapDrawable) ((ImageView) parent.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    /** The view and its image fully opaque. */
    private static void assertOpaque(ImageView view) {
        assertEquals(1f, view.getAlpha(), 0f);
        assertEquals(255, view.getImageAlpha());
    }

    private static void assertRow(View row, String name, String time, String days) {
        assertEquals(name, text(row, R.id.cell_alarm_title));
        assertEquals(time, text(row, R.id.cell_alarm_time));
        assertEquals(days, text(row, R.id.cell_alarm_week));
    }

    private static AlarmSetting alarm(int id) {
        // Null when no alarm has that id, as after a deletion.
        return VariableClass.realm.where(AlarmSetting.class).equalTo("id", id).findFirst();
    }

    /** What AlarmManager holds for the alarm of that id (null: nothing). */
    private ScheduledAlarm scheduled(int id) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Each saved intent carries the alarm number under the same key that ring reads.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra(app.getString(R.string.alarm_setting_no), -1) == id) {
                return alarm;
            }
        }
        return null;
    }

    /** AlarmManager wakes the device for the alarm at hh:mm of one of its days, within a week. */
    private void assertRing(int id, int hour, int minute, Integer... days) {
        ScheduledAlarm alarm = scheduled(id);
        // The alarm must be of type RTC_WAKEUP.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, ring.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, ring.get(Calendar.MINUTE));
        assertTrue(Arrays.asList(days).contains(ring.get(Calendar.DAY_OF_WEEK)));
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // A week is 604,800,000 ms, and the ring must fall after now and at most that far ahead.
        assertTrue(ahead > 0 && ahead <= 7 * 24 * 3600 * 1000L);
    }

    /** Position of the first illustration on the screen that is unlocked (or locked), but another. */
    private static int illustOnScreen(GridView grid, boolean unlocked, int another) {
        // Only children on screen are searched, with child index i taken as the position, so the
        // grid must start at its first item.
        for (int i = 0; i < grid.getChildCount(); i++) {
            IllustData illust = VariableClass.realm.where(IllustData.class)
                    .equalTo("illustNo", (int) grid.getItemIdAtPosition(i)).findFirst();
            if (illust.isUnlockFlag() == unlocked && illust.getIllustNo() != another) return i;
        }
        throw new AssertionError("no such illustration on the screen");
    }

    /** The top-left pixel of the illustration's file (one solid colour each). */
    private int illustPixel(int illustNo) throws Exception {
        IllustData illust = VariableClass.realm.where(IllustData.class).equalTo("illustNo", illustNo).findFirst();
        // Opens from the app's assets the file that the record names.
        try (InputStream in = app.getAssets().open(illust.getIllustPath())) {
            return BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
    }
}
