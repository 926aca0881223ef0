package jp.dranonex.alarmIllya;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.etc.VariableClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules by which alarms and the timer are handed to AlarmManager. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        AppHost.prepare();
        VariableClass.allInitilize(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * An alarm set to ring at the hour and minute of now + offset minutes, on the given days
     * (Calendar.DAY_OF_WEEK).
     */
    private AlarmSetting alarm(int id, int offsetMinutes, int... days) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, offsetMinutes);
        VariableClass.realm.beginTransaction();
        AlarmSetting alarm = VariableClass.realm.createObject(AlarmSetting.class, id);
        alarm.setHour(at.get(Calendar.HOUR_OF_DAY));
        alarm.setMinute(at.get(Calendar.MINUTE));
        alarm.setAlarmON(true);
        for (int day : days) {
            if (day == Calendar.SUNDAY) alarm.setSunday(true);
            if (day == Calendar.MONDAY) alarm.setMonday(true);
            if (day == Calendar.TUESDAY) alarm.setTuesday(true);
            if (day == Calendar.WEDNESDAY) alarm.setWednesday(true);
            if (day == Calendar.THURSDAY) alarm.setThursday(true);
            if (day == Calendar.FRIDAY) alarm.setFriday(true);
            if (day == Calendar.SATURDAY) alarm.setSaturday(true);
        }
        VariableClass.realm.commitTransaction();
        return alarm;
    }

    /** The day of the week of now + offset minutes, plus the days given. */
    private static int dayOf(int offsetMinutes, int plusDays) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, offsetMinutes);
        return (at.get(Calendar.DAY_OF_WEEK) - 1 + plusDays) % 7 + 1;
    }

    /** Schedules the alarm and tells how far ahead its own ring was set. */
    private long scheduledIn(AlarmSetting alarm) {
        VariableClass.setAlarmData(alarm, app);
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (shadowOf(scheduled.operation).getSavedIntent().getIntExtra(app.getString(R.string.alarm_setting_no), -1) == alarm.getId()) {
                assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
                return scheduled.triggerAtTime - System.currentTimeMillis();
            }
        }
        throw new AssertionError("alarm " + alarm.getId() + " not scheduled");
    }

    @Test
    public void aOneTimeAlarmRingsAtTheNextHourAndMinuteAndRemembersIt() {
        long in = scheduledIn(alarm(1, 2));
        assertTrue(in > 0 && in <= 2 * MINUTE);
        AlarmSetting passed = alarm(2, -2);
        in = scheduledIn(passed);
        assertTrue(in > DAY - 3 * MINUTE && in <= DAY);
        assertEquals(in, passed.getOnceAlarmTime() - System.currentTimeMillis(), 1000);
    }

    @Test
    public void aWeeklyAlarmRingsOnItsNextDayOnly() {
        // Two minutes ago, on the day after: a day ahead. Two minutes ago, on that day only: a week
        // ahead. The day is the one of the time two minutes ago, so the result is the same when
        // midnight lies between.
        long in = scheduledIn(alarm(1, -2, dayOf(-2, 1)));
        assertTrue(in > DAY - 3 * MINUTE && in <= DAY);
        in = scheduledIn(alarm(2, -2, dayOf(-2, 0)));
        assertTrue(in > 7 * DAY - 3 * MINUTE && in <= 7 * DAY);
        assertEquals(0, VariableClass.realm.where(AlarmSetting.class).equalTo("id", 2).findFirst().getOnceAlarmTime());
    }

    @Test
    public void afterARingAnAlarmThatIsOffIsNotSetAgain() {
        AlarmSetting off = alarm(1, 2, Calendar.MONDAY);
        VariableClass.realm.beginTransaction();
        off.setAlarmON(false);
        VariableClass.realm.commitTransaction();
        VariableClass.setReWeekAlarmData(off, VariableClass.getWeekOfDay(), app);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
