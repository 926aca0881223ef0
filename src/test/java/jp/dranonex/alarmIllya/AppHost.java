package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import jp.dranonex.alarmIllya.dataModel.VoiceData;
import jp.dranonex.alarmIllya.etc.AlarmIntentService;
import jp.dranonex.alarmIllya.etc.VoicePlayer;
import jp.dranonex.alarmIllya.startView.AllInitilizedActivity;
import jp.dranonex.alarmIllya.startView.MainActivity;
import jp.dranonex.alarmIllya.startView.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
        newProcess();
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
     * Robolectric keeps the app's classes loaded from test to test; a new process starts them with
     * their static fields unset (singletons, the open realm, flags). String constants stay.
     */
    private static void newProcess() {
        java.nio.file.Path root = java.nio.file.Paths.get("target/classes");
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(root.resolve("jp/dranonex/alarmIllya"))) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                String name = root.relativize(file).toString();
                if (!name.endsWith(".class") || name.contains("/R$") || name.endsWith("/R.class")) continue;
                Class<?> type = Class.forName(name.replace('/', '.').replace(".class", ""), false, AppHost.class.getClassLoader());
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!java.lang.reflect.Modifier.isStatic(modifiers) || java.lang.reflect.Modifier.isFinal(modifiers)
                            || field.getType() == String.class || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    Class<?> t = field.getType();
                    field.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false
                            : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f : (Object) 0d);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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

    /** Runs the main looper for the time given, a frame (16 ms) at a time. */
    public static void frames(long ms) {
        for (long passed = 0; passed < ms; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
    }

    /** The text of the TextView with that id under parent. */
    public static String text(android.view.View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    /** The id of the voice that the app's VoicePlayer is playing, or 0. */
    public static int playingVoice() {
        VoicePlayer player = VoicePlayer.newInstance(RuntimeEnvironment.getApplication());
        android.media.MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        java.util.List<VoiceData> queue = ReflectionHelpers.getField(player, "voiceDataList");
        boolean playing = shadowOf(mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED;
        return playing && !queue.isEmpty() ? queue.get(0).getId() : 0;
    }

    /** Hands the finished activity's result back to the one that started it, as Android does. */
    public static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        frames(50);
    }

    /** The activity that the given one started, built from its intent, brought up and shown. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        // A few frames, so that the screen is laid out and drawn as it would be when shown.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return controller;
    }

    /**
     * The activity destroyed and built again from its saved state, as Android does on a
     * configuration change such as a rotation.
     */
    public static <T extends Activity> ActivityController<T> recreate(ActivityController<T> controller) {
        android.os.Bundle state = new android.os.Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        ActivityController<T> again = Robolectric.buildActivity(
                (Class<T>) controller.get().getClass(), controller.getIntent()).setup(state);
        frames(100);
        return again;
    }

    /**
     * Starts the app at its launcher and follows it to the splash screen's successor, running the
     * alarm service that it starts.
     */
    public static ActivityController<AllInitilizedActivity> startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityController<AllInitilizedActivity> init = follow(splash, AllInitilizedActivity.class);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(AlarmIntentService.class, service).create().handleIntent().destroy();
        return init;
    }

    /** Starts the app and follows it to MainActivity, waiting for the first-run load if there is one. */
    public static ActivityController<MainActivity> start() {
        final AllInitilizedActivity init = startSplash().get();
        idleUntil(() -> shadowOf(init).peekNextStartedActivity() != null);
        return follow(init, MainActivity.class);
    }
}
