package jp.dranonex.alarmIllya;

import android.app.Application;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import jp.dranonex.alarmIllya.dataModel.AlarmSetting;
import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.dataModel.PurchaseHistory;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.LoadSettingAsyncTask;
import jp.dranonex.alarmIllya.etc.VariableClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The first-run data and the resources that the screens read. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void theLoadFillsAnEmptyDatabaseWithEveryRowTheCodeNames() throws Exception {
        final boolean[] done = {false};
        LoadSettingAsyncTask task = new LoadSettingAsyncTask(app, app, new LoadSettingAsyncTask.LoadingSettingAsyncTaskCallback() {
            public void preExecute() { }
            public void postExecute() { done[0] = true; }
            public void progressUpdate(String[] progressArray) { }
            public void cancelled(String message) { throw new AssertionError(message); }
        });
        assertFalse(task.checkAllInitilized());
        task.execute();
        AppHost.idleUntil(() -> done[0]);
        assertTrue(task.checkAllInitilized());

        VariableClass.allInitilize(app);
        Resources res = app.getResources();
        for (Field field : R.integer.class.getFields()) {
            String name = field.getName();
            if (name.startsWith("system_voice") || name.endsWith("_voice") || name.endsWith("_voice_no")) assertVoice(res.getInteger(field.getInt(null)));
        }
        for (Field field : R.array.class.getFields()) {
            if (field.getName().startsWith("voice_sample")) {
                for (int id : res.getIntArray(field.getInt(null))) assertVoice(id);
            }
        }
        IllustData home = VariableClass.realm.where(IllustData.class).equalTo("illustNo", VariableClass.realm.where(MainSetting.class).findFirst().getHomeIllustNo()).findFirst();
        assertNotNull(VariableClass.readBytesFromIllustFile(home, true, app));
        assertFalse(VariableClass.realm.where(PurchaseHistory.class).findFirst().isSoine());
        assertEquals(0, VariableClass.realm.where(VoiceData.class).equalTo(app.getString(R.string.voiceData_categoryID), VoiceData.VOICE_CATEGORY_SOINE).equalTo("unlocked", true).findAll().size());
        assertTrue(VariableClass.realm.where(AlarmSetting.class).findAll().size() > 0);
    }

    private void assertVoice(int id) {
        VoiceData voice = VariableClass.realm.where(VoiceData.class).equalTo("id", id).findFirst();
        assertNotNull("voice " + id, VariableClass.readBytesFromSoundFile(voice, app));
    }

    @Test
    public void everyLayoutOfTheAppInflates() {
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme));
        for (String file : new java.io.File("src/main/res/layout").list()) {
            int id = app.getResources().getIdentifier(file.replace(".xml", ""), "layout", app.getPackageName());
            assertNotNull(file, inflater.inflate(id, new FrameLayout(app), true));
        }
    }
}
