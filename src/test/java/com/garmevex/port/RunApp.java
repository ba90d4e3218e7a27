/*
 * Starts the app once under Robolectric with native graphics. It saves a PNG of the window after
 * 1.5 s of looper time and another once the log shows nativeStart, then prints the whole log.
 */
package com.garmevex.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine, with Robolectric as its host: {@code mvn test -Dtest=RunApp}.
 * Prints the runtime's log and writes the screen to target/screen-splash.png and
 * target/screen-game.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        // Uses the native folder the JVM was given, so the real module loads.
        MainActivity app = Host.launch(Host.NATIVE_DIR).get();
        Host.idleFor(1500);
        screenshot(app, "target/screen-splash.png");
        Host.runUntilStarted();
        screenshot(app, "target/screen-game.png");
        System.out.println("=== runtime log ===\n" + Host.log());
    }

    private static void screenshot(MainActivity app, String path) throws Exception {
        // The decor view covers the whole window, splash included.
        View screen = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
