package jp.dranonex.alarmIllya;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.dranonex.alarmIllya.dataModel.MainSetting;
import jp.dranonex.alarmIllya.etc.VariableClass;
import jp.dranonex.alarmIllya.startView.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void firstStartFillsTheDatabaseAndOpensHome() {
        MainActivity main = AppHost.start().get();
        assertNotNull(VariableClass.realm.where(MainSetting.class).findFirst());
        assertEquals(1, main.mViewPager.getCurrentItem());
    }
}
