/*
 * Checks, under Robolectric, that the data loaded on the app's first start holds a readable sound
 * file for every voice id that the integer and voice_sample array resources name, and illustration
 * and thumbnail bytes for every stored illustration, and that every layout file inflates under the
 * app theme.
 */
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

import jp.dranonex.alarmIllya.dataModel.IllustData;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.VariableClass;

import static org.junit.Assert.assertNotNull;

/** The first-run data and the resources that the screens read. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void theFirstRunDataHoldsEveryVoiceAndIllustrationTheCodeNames() throws Exception {
        AppHost.start();
        Resources res = app.getResources();
        for (Field field : R.integer.class.getFields()) {
            String name = field.getName();
            // Integer resources matching these name patterns hold voice ids, and each value must
            // match a loaded VoiceData row.
            if (name.startsWith("system_voice") || name.endsWith("_voice") || name.endsWith("_voice_no")) assertVoice(res.getInteger(field.getInt(null)));
        }
        for (Field field : R.array.class.getFields()) {
            if (field.getName().startsWith("voice_sample")) {
                for (int id : res.getIntArray(field.getInt(null))) assertVoice(id);
            }
        }
        for (IllustData illust : VariableClass.realm.where(IllustData.class).findAll()) {
            // Both the full image (false) and its thumbnail (true) must be readable.
            assertNotNull("illustration " + illust.getIllustNo(), VariableClass.readBytesFromIllustFile(illust, false, app));
            assertNotNull("thumbnail " + illust.getIllustNo(), VariableClass.readBytesFromIllustFile(illust, true, app));
        }
    }

    private void assertVoice(int id) {
        VoiceData voice = VariableClass.realm.where(VoiceData.class).equalTo("id", id).findFirst();
        assertNotNull("voice " + id, VariableClass.readBytesFromSoundFile(voice, app));
    }

    @Test
    public void everyLayoutOfTheAppInflates() {
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme));
        // The path is relative, so the test runs from the module directory; File.list gives null
        // if that directory is not there.
        for (String file : new java.io.File("src/main/res/layout").list()) {
            int id = app.getResources().getIdentifier(file.replace(".xml", ""), "layout", app.getPackageName());
            // With attachToRoot true, inflate returns the FrameLayout root, so the real check is
            // that inflation throws nothing.
            assertNotNull(file, inflater.inflate(id, new FrameLayout(app), true));
        }
    }
}
