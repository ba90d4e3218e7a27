/*
 * Prepares a Robolectric run so MainActivity can start as it would on a device. It points the
 * application's nativeLibraryDir at a folder, registers an external storage folder, and hands
 * every callback of the game's SurfaceView one shared Surface. Tests then move the main looper's
 * clock, either for a fixed span or until a condition holds, while other threads work. They read
 * progress from log.txt in the app's Documents folder, where runUntilStarted waits for the
 * nativeStart line.
 */
package com.garmevex.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What a device and its window system do for the app and Robolectric leaves undone: the
 * installer's nativeLibraryDir, an external storage folder, the surface callbacks, and time.
 */
final class Host {
    /** The stand-ins' folder, built by Maven and handed to the JVM as java.library.path. */
    static final File NATIVE_DIR = new File(System.getProperty("java.library.path"));

    /** One for every view: the runtime only notes whether it has one. */
    private static Surface surface;

    private Host() {
    }

    static ActivityController<MainActivity> launch(File nativeLibraryDir) {
        // Set before the activity is built, so anything it reads at startup sees this folder; a
        // test passes a folder without the module to reach the missing-module path.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                nativeLibraryDir.getPath();
        // Gives Environment an external folder, under which documents() finds the public Documents
        // directory.
        ShadowEnvironment.addExternalDir("sdcard");
        // On a device the surface comes before the game data is copied. The small stand-in data
        // could win that race: the copy waits for this asset manager while it is held.
        synchronized (RuntimeEnvironment.getApplication().getAssets()) {
            // setup() takes the activity through create, start and resume and makes it visible,
            // all while the asset monitor is held.
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).setup();
            // Child 0 of the root is the game view, and its callbacks run before the lock is
            // released, so the surface always exists before the copy can finish.
            createSurface((SurfaceView) root(controller.get()).getChildAt(0));
            return controller;
        }
    }

    /**
     * The content frame's first child is the app's own root layout; the cast fails if the app put
     * anything else there.
     */
    static FrameLayout root(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(0);
    }

    /** Calls the view's callbacks with a real surface, as the window system does once it exists. */
    static void createSurface(SurfaceView view) {
        // The static field keeps one surface for every view and every launch in the JVM.
        if (surface == null) surface = new Surface(new SurfaceTexture(false));
        // Only getSurface is overridden, so every other holder query answers as Robolectric's fake
        // holder does.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Iterates over a copy, so a callback that adds or removes callbacks cannot break the
        // loop.
        for (SurfaceHolder.Callback callback :
                new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the main looper in 50 ms steps of its clock while other threads work, until done. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Thirty seconds of wall-clock time, apart from the looper's clock, which moves 50 ms a
        // pass; an unmet condition fails instead of hanging.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives background threads, such as the copy or a game thread, time to
            // run between looper steps.
            Thread.sleep(2);
        }
    }

    /**
     * Runs every main-looper task that falls due within millis of fake time, without waiting for
     * other threads.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The app's folder in Documents: the save folder and the runtime's log. */
    static File documents() {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "Well Dweller");
    }

    /** The runtime stand-in's log, beside the save folder. */
    static String log() throws IOException {
        File file = new File(documents(), "log.txt");
        // A missing log reads as empty, so checks made before the runtime writes it just return
        // false.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    /**
     * The supplier cannot throw a checked exception, so a failed read becomes an AssertionError.
     */
    static void runUntilStarted() throws Exception {
        runUntil(() -> {
            try {
                return log().contains("nativeStart");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
