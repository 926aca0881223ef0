package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import jp.dranonex.alarmIllya.startView.AllInitilizedActivity;
import jp.dranonex.alarmIllya.startView.MainActivity;
import jp.dranonex.alarmIllya.startView.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the start command: media info for Robolectric's MediaPlayer,
 * an empty store per test, and the app's start followed activity by activity as Android would.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Media info for every data source; frames at the display's pace, so that the stamp page's
     * endless animation draws only as the clock moves; and an empty store (it lives for the whole
     * process).
     */
    public static void prepare() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                .name(RuntimeEnvironment.getApplication().getString(R.string.realmName)).build());
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Runs the main looper frame by frame until the condition holds (background tasks post back
     * to it, behind the frames' sync barriers).
     */
    public static void idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The activity that the given one started, built from its intent and brought up. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Starts the app at its launcher and follows it to the splash screen's successor. */
    public static ActivityController<AllInitilizedActivity> startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return follow(splash, AllInitilizedActivity.class);
    }

    /** Starts the app and follows it to MainActivity, waiting for the first-run load if there is one. */
    public static ActivityController<MainActivity> start() {
        final AllInitilizedActivity init = startSplash().get();
        idleUntil(() -> shadowOf(init).peekNextStartedActivity() != null);
        return follow(init, MainActivity.class);
    }
}
