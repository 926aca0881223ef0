/*
 * Runs the app's start-up under Robolectric with native drawing on a fixed Japanese 360x640dp
 * xhdpi screen, and saves the splash, loading and home screens as PNGs. AppHost prepares the state
 * and launches each screen, and start waits for each hand-off before it follows it. shot lets the
 * main looper run briefly first, so the screen is drawn after its pending layout and posted work.
 */
package jp.dranonex.alarmIllya;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import jp.dranonex.alarmIllya.startView.AllInitilizedActivity;
import jp.dranonex.alarmIllya.startView.MainActivity;
import jp.dranonex.alarmIllya.startView.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app at its launcher in the host, follows each activity
 * that it starts, and writes a screenshot of each screen shown to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shot(splash, "target/start-1-splash.png");
        // The splash is launched again through AppHost, which gives back the loading activity that
        // the splash opens.
        AllInitilizedActivity init = AppHost.startSplash().get();
        shot(init, "target/start-2-loading.png");
        // follow needs the intent that the loading screen starts, so the looper runs until that
        // intent is there.
        AppHost.idleUntil(() -> shadowOf(init).peekNextStartedActivity() != null);
        MainActivity main = AppHost.follow(init, MainActivity.class).get();
        shot(main, "target/start-3-home.png");
    }

    private static void shot(Activity activity, String path) throws Exception {
        // Idling 200 ms of fake time lets posted layout passes and short animations finish before
        // the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the view must already be measured,
        // because createBitmap rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 is ignored, and the target directory must
            // already exist or the stream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
