/*
 * Drives MainActivity end to end under Robolectric. Each test launches it through Host and then
 * acts through taps, keys, joystick motions, lifecycle calls or a thread that plays a cutscene. It
 * checks the results in the view tree, toasts, started intents, shared preferences, files and the
 * runtime's log. Most checks read the log's last line or count matches in it, so every action is
 * followed by a short looper idle that lets posted work land. Helpers find views by fixed position
 * in the root layout: the game view at 0, the stick at 1, the pad buttons from 2 in PAD_KEYS
 * order, and the splash last.
 */
package com.garmevex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as it joins itself on Robolectric, read through its views, toasts, files, preferences
 * and the runtime stand-in's log. One test a job first, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The order in which buildTouchControls adds the buttons, after the game view and stick. */
    private static final List<String> PAD_KEYS =
            Arrays.asList("b", "a", "x", "y", "zl", "l", "zr", "r", "minus", "plus");

    /**
     * Set by every launch(); a second launch in the same test replaces all four view fields.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity app;
    private FrameLayout root;
    /**
     * The root's last child at launch; its parent becomes null once the app removes it from the
     * layout.
     */
    private View splash;

    // ---- One test a job ----

    @Test
    public void launchBuildsTheScreenAndTheLogAndLogsCrashes() throws Exception {
        launch();
        assertTrue(root.getChildAt(0) instanceof SurfaceView);
        assertEquals("StickView", root.getChildAt(1).getClass().getSimpleName());
        assertEquals("SplashView", splash.getClass().getSimpleName());
        FrameLayout.LayoutParams game = params(root.getChildAt(0));
        // The game view keeps a 16:9 box, centred vertically: its top margin is half the height
        // left over.
        assertEquals(16f / 9f, game.width / (float) game.height, 0.01f);
        assertEquals((root.getHeight() - game.height) / 2, game.topMargin);
        assertTrue(new File(Host.documents(), "save").isDirectory());
        assertTrue(Host.log().startsWith("=== Well Dweller port start ===\ndevice="));

        // Calls the default handler the app installed directly; the test must keep running, and
        // the log must name the thread and the exception.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(Host.log().contains("FATAL JAVA exception in thread"));
        assertTrue(Host.log().contains("IllegalStateException: boom"));
    }

    @Test
    public void splashStaysSixSecondsAndItsTelegramButtonOpensTheLink() throws Exception {
        launch();
        // The copy is done but the splash remains, so it waits for its own time and not only for
        // the data.
        Host.runUntil(this::dataCopied);
        assertNotNull(splash.getParent());

        // Without activity checks, Robolectric records the VIEW intent instead of resolving it.
        tapTelegram();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://t.me/nightporter_chat", link.getDataString());

        // Six seconds on the looper clock; the removal is then awaited, since it is posted work.
        Host.idleFor(6000);
        Host.runUntil(() -> splash.getParent() == null);
    }

    @Test
    public void everyGameDataFileIsCopiedThenMarked() throws Exception {
        launch();
        Host.runUntil(this::dataCopied);
        // The source tree of the assets, relative to the directory the tests run in.
        Path assets = Paths.get("stubs/assets/romfs");
        Path romfs = new File(app.getFilesDir(), "romfs").toPath();
        try (Stream<Path> files = Files.walk(assets)) {
            // Every source file must match byte for byte at the same relative path under
            // files/romfs.
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                assertArrayEquals(Files.readAllBytes(file),
                        Files.readAllBytes(romfs.resolve(assets.relativize(file).toString())));
            }
        }
        // CloseGuard records resources left open; none may trace back to extractRomfs.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(Arrays.toString(open.getStackTrace()).contains("extractRomfs"));
        }
    }

    @Test
    public void withoutAllFilesAccessTheSaveFolderDialogAsksAndAppStorageStarts()
            throws Exception {
        // Set before launch, so the app sees the all-files app op as errored from its first check.
        denyAllFilesAccess();
        launch();
        AlertDialog dialog = awaitDialog();
        assertEquals("Save folder", shadowOf(dialog).getTitle().toString());
        // The splash is already gone while the dialog shows, and the game has not started.
        assertNull(splash.getParent());
        assertFalse(Host.log().contains("nativeStart"));

        // The negative choice goes on without the permission, and the game still starts.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.runUntilStarted();
    }

    @Test
    public void theGameStartsWithTheModuleRomfsAndSavePaths() throws Exception {
        launch();
        Host.runUntilStarted();
        // The start line names the module in the native folder, the copied data and the save
        // folder under Documents.
        assertTrue(Host.log().contains("nativeStart module="
                + new File(Host.NATIVE_DIR, "libwelldweller_game.so")
                + " romfs=" + new File(app.getFilesDir(), "romfs")
                + " save=" + new File(Host.documents(), "save") + ": module loaded"));
    }

    @Test
    public void touchPadPressesAndReleasesBitsAndTheStickSendsAxes() throws Exception {
        launch();
        // Pad a maps to bit 0x1 and zl to 0x100; each press and each release logs one line.
        touch(pad("a"), MotionEvent.ACTION_DOWN, 5, 5);
        assertLastLine("button mask=0x1 down");
        touch(pad("a"), MotionEvent.ACTION_UP, 5, 5);
        assertLastLine("button mask=0x1 up");
        touch(pad("zl"), MotionEvent.ACTION_DOWN, 5, 5);
        assertLastLine("button mask=0x100 down");
        touch(pad("zl"), MotionEvent.ACTION_UP, 5, 5);
        assertLastLine("button mask=0x100 up");

        View stick = root.getChildAt(1);
        // Moving 1000 px up from the stick's centre, far past its reach, gives full y=1.000: up on
        // screen is positive y, the reverse of view coordinates.
        float cx = stick.getWidth() / 2f, cy = stick.getHeight() / 2f;
        touch(stick, MotionEvent.ACTION_DOWN, cx, cy);
        touch(stick, MotionEvent.ACTION_MOVE, cx, cy - 1000);
        assertLastLine("stick 0 x=0.000 y=1.000");
        // Lifting the finger returns both axes to zero.
        touch(stick, MotionEvent.ACTION_UP, cx, cy - 1000);
        assertLastLine("stick 0 x=0.000 y=0.000");
    }

    @Test
    public void layoutEditorMovesResizesFadesAndSavesForTheNextLaunch() throws Exception {
        launch();
        // EDIT shows the editor bar that holds SAVE.
        click("EDIT");
        assertEquals(View.VISIBLE, ((View) text("SAVE").getParent()).getVisibility());
        FrameLayout.LayoutParams before = params(pad("a"));
        int left = before.leftMargin, top = before.topMargin, size = before.width;
        // A drag from (10, 10) to (40, 30) is an offset of (30, 20), which the restored margins
        // must show after relaunch.
        touch(pad("a"), MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad("a"), MotionEvent.ACTION_MOVE, 40, 30);
        touch(pad("a"), MotionEvent.ACTION_UP, 40, 30);
        // One SIZE+ tap adds 6 to the width, and one ALPHA- tap leaves an alpha of 184.
        click("SIZE+");
        click("ALPHA-");
        click("SAVE");
        assertEquals("Layout saved", ShadowToast.getTextOfLatestToast());
        assertEquals(184, prefs().getInt("pad_a_alpha", 0));

        // The second launch in the same test must read the layout back from the preferences.
        launch();
        FrameLayout.LayoutParams restored = params(pad("a"));
        assertEquals(left + 30, restored.leftMargin);
        assertEquals(top + 20, restored.topMargin);
        assertEquals(size + 6, restored.width);

        click("EDIT");
        // After the relaunch no control is selected, so size changes only toast.
        click("SIZE+");
        assertEquals("Tap a control first", ShadowToast.getTextOfLatestToast());
        // HIDE hides the pad; SHOW PAD shows it again and then hides its own button.
        click("HIDE");
        assertEquals(View.GONE, pad("a").getVisibility());
        click("SHOW PAD");
        assertEquals(View.VISIBLE, pad("a").getVisibility());
        assertEquals(View.GONE, text("SHOW PAD").getVisibility());
    }

    @Test
    public void controllerKeysSticksAndHatReachTheRuntime() throws Exception {
        launch();
        // With a null device the key counts as coming from an unknown controller, which is never
        // swallowed as a trigger.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, null);
        assertLastLine("button mask=0x1 down");
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, null);
        assertLastLine("button mask=0x1 up");

        // An axis y of -1 logs as y=1.000, inverted; hat x and hat y at -1 press two direction
        // bits at once, 0x3000.
        joystick(null, MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -1f,
                MotionEvent.AXIS_HAT_X, -1f, MotionEvent.AXIS_HAT_Y, -1f);
        assertTrue(Host.log().contains("stick 0 x=0.500 y=1.000"));
        assertLastLine("button mask=0x3000 down");
        // An event with no axes set zeroes everything and ends with an up line for mask 0xf000,
        // all four hat bits together.
        joystick(null);
        assertLastLine("button mask=0xf000 up");
    }

    @Test
    public void cutsceneBlocksTheGameThreadUntilTheClipEnds() throws Exception {
        launch();
        Host.runUntil(this::dataCopied);
        // Registers a 2000 ms duration for the copied file's path, so the fake player's clip lasts
        // that long.
        clip("movie/opening.mp4", 2000);
        AtomicReference<Boolean> played = new AtomicReference<>();
        // Runs on its own thread because the call blocks until the clip ends.
        Thread game = playCutscene("movie/opening.mp4", played);
        // The cutscene view gets a surface the same way the game view did.
        Host.createSurface(cutsceneView());
        // One second into a two-second clip, the call must still block.
        Host.idleFor(1000);
        assertTrue(game.isAlive());
        Host.runUntil(() -> !game.isAlive());
        assertTrue(played.get());
        // When the clip ends, both the cutscene view and its skip label are gone.
        assertNull(findCutsceneView());
        assertNull(text("TAP TO SKIP"));
    }

    @Test
    public void outputDeviceChangesReachTheRuntimeAndInputOnesDoNot() throws Exception {
        launch();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Adding an input device notifies listeners, yet it must log no change.
        shadowOf(audio).addInputDevice(
                audioDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, AudioPort.ROLE_SOURCE), true);
        Host.idleFor(10);
        assertEquals(0, count("audio device changed"));
        // A wired headphone set as a sink device; each add and remove counts as one logged change.
        AudioDeviceInfo headphones =
                audioDevice(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioPort.ROLE_SINK);
        shadowOf(audio).addOutputDevice(headphones, true);
        Host.idleFor(10);
        assertEquals(1, count("audio device changed"));
        shadowOf(audio).removeOutputDevice(headphones, true);
        Host.idleFor(10);
        // Removing the output device counts as a second change.
        assertEquals(2, count("audio device changed"));
    }

    @Test
    public void pauseResumeAndDestroyReachTheRuntimeAndFreeTheGameThread() throws Exception {
        launch();
        // Pausing while the editor is open still saves the layout.
        click("EDIT");
        controller.pause();
        assertLastLine("paused=1");
        assertTrue(prefs().getBoolean("pad_layout_saved", false));
        controller.resume();
        assertLastLine("paused=0");

        Host.runUntil(this::dataCopied);
        AtomicReference<Boolean> played = new AtomicReference<>();
        Thread game = playCutscene("movie/opening.mp4", played);
        cutsceneView();
        // Tearing the activity down must release the blocked game thread; if the thread is still
        // blocked after the 5 s join, played stays null and unboxing it fails the test.
        controller.pause().stop().destroy();
        game.join(5000);
        assertTrue(played.get());
        assertLastLine("surface cleared");
    }

    // ---- The rules the jobs rest on ----

    @Test
    public void theSplashWaitsForTheDataPastSixSeconds() throws Exception {
        // Holding the asset manager's monitor blocks the copy; monitors are reentrant, so
        // Host.launch can still take the same lock on this thread.
        synchronized (RuntimeEnvironment.getApplication().getAssets()) {
            launch();
            // Seven seconds on the clock pass without the data, and the splash stays.
            Host.idleFor(7000);
            assertNotNull(splash.getParent());
        }
        // Once the lock is released the copy finishes, and only then does the splash leave.
        Host.runUntil(() -> splash.getParent() == null);
    }

    @Test
    public void aFailedCopyKeepsTheSplashAndStartsNothing() throws Exception {
        // A plain file where the romfs folder belongs makes the copy fail.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "romfs")
                .createNewFile());
        launch();
        // Waits for the failure line under the GARMEVEX tag before checking that nothing started.
        Host.runUntil(() -> ShadowLog.getLogsForTag("GARMEVEX").stream()
                .anyMatch(entry -> entry.msg.equals("romfs extraction failed")));
        Host.idleFor(7000);
        assertNotNull(splash.getParent());
        assertFalse(Host.log().contains("nativeStart"));
    }

    @Test
    public void aSecondLaunchSkipsTheCopy() throws Exception {
        launch();
        Host.runUntil(this::dataCopied);
        // One copied file is deleted; the second launch must not restore it, because the copy is
        // skipped.
        File copied = new File(app.getFilesDir(), "romfs/game.txt");
        assertTrue(copied.delete());
        launch();
        Host.runUntil(() -> splash.getParent() == null);
        assertFalse(copied.exists());
    }

    @Test
    public void withoutTheModuleTheStartStopsWithAToast() throws Exception {
        // The cache folder holds no module, so the start stops before nativeStart.
        launch(RuntimeEnvironment.getApplication().getCacheDir());
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Game module missing: "));
        assertFalse(Host.log().contains("nativeStart"));
    }

    @Test
    public void grantOpensTheSettingsAndTheStartIsRetriedOnResume() throws Exception {
        denyAllFilesAccess();
        launch();
        // The positive choice opens the settings screen for this package.
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(10);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.garmevex.port", settings.getDataString());
        // A second passes without a start; the start is retried only on the pause and resume that
        // follow.
        Host.idleFor(1000);
        assertFalse(Host.log().contains("nativeStart"));
        controller.pause().resume();
        Host.runUntilStarted();
    }

    @Test
    public void theTelegramLinkIsToastedWhenNothingOpensIt() throws Exception {
        // With activity checks on, starting an intent that no activity resolves throws, and the
        // app falls back to a toast of the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch();
        tapTelegram();
        assertEquals("https://t.me/nightporter_chat", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLayoutOfAnotherVersionIsIgnored() throws Exception {
        // A saved layout of version 6 with pad a moved to (5, 5); the launch must fall back to the
        // default place.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("garmevex_port", Context.MODE_PRIVATE).edit()
                .putBoolean("pad_layout_saved", true).putInt("pad_layout_version", 6)
                .putFloat("pad_a_x", 5f).putFloat("pad_a_y", 5f).commit();
        launch();
        // The default: 20 dp from the right edge, 72 dp wide, at density 1.
        assertEquals(root.getWidth() - 92, params(pad("a")).leftMargin);
    }

    @Test
    public void sizeAndAlphaAreClamped() throws Exception {
        launch();
        click("EDIT");
        // A down and up without movement select pad a for the editor.
        touch(pad("a"), MotionEvent.ACTION_DOWN, 5, 5);
        touch(pad("a"), MotionEvent.ACTION_UP, 5, 5);
        // Thirty taps of each run past both limits: at 6 a tap, the default width of 72 would
        // reach 252, yet it stops at 160, and alpha stops at 24.
        for (int i = 0; i < 30; i++) {
            click("SIZE+");
            click("ALPHA-");
        }
        assertEquals(160, params(pad("a")).width);
        assertEquals(24, prefs().getInt("pad_a_alpha", 0));

        View stick = root.getChildAt(1);
        touch(stick, MotionEvent.ACTION_DOWN, 5, 5);
        touch(stick, MotionEvent.ACTION_UP, 5, 5);
        for (int i = 0; i < 30; i++) {
            click("SIZE+");
        }
        // The stick has its own size range, capped at 300 going up and at 36 after 60 SIZE- taps.
        assertEquals(300, params(stick).width);
        for (int i = 0; i < 60; i++) {
            click("SIZE-");
        }
        assertEquals(36, params(stick).width);
    }

    @Test
    public void triggerKeysAreSwallowedForAnalogTriggersWhichPressWithHysteresis()
            throws Exception {
        launch();
        // A controller that reports an analog left trigger axis ranging from 0 to 1.
        InputDevice pad = InputDeviceBuilder.newBuilder()
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK,
                        0f, 1f, 0f, 0f, 0f)
                .build();
        // The L2 key from this device is swallowed: the trailing space counts both down and up
        // lines, and neither appears.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2, pad);
        assertEquals(0, count("mask=0x100 "));

        // Trace: 0.5 stays released, 0.6 presses, 0.5 and 0.36 keep it held, and 0.35 releases it,
        // so the press point is above 0.5 and the release point is below 0.36.
        float[] pulls = {0.5f, 0.6f, 0.5f, 0.36f, 0.35f};
        int[] downs = {0, 1, 1, 1, 1};
        int[] ups = {0, 0, 0, 0, 1};
        for (int i = 0; i < pulls.length; i++) {
            joystick(pad, MotionEvent.AXIS_LTRIGGER, pulls[i]);
            assertEquals(downs[i], count("mask=0x100 down"));
            assertEquals(ups[i], count("mask=0x100 up"));
        }

        // The same key from an unknown device is not swallowed, making two presses and two
        // releases in all.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2, null);
        assertEquals(2, count("mask=0x100 down"));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L2, null);
        assertEquals(2, count("mask=0x100 up"));
    }

    @Test
    public void stickValuesUnderTheDeadZoneBecomeZero() throws Exception {
        launch();
        // A value of 0.17 falls inside the dead zone and logs as 0, while 0.18 passes through
        // unscaled as 0.180.
        joystick(null, MotionEvent.AXIS_X, 0.17f);
        assertTrue(Host.log().contains("stick 0 x=0.000 "));
        joystick(null, MotionEvent.AXIS_X, 0.18f);
        assertTrue(Host.log().contains("stick 0 x=0.180 "));
    }

    @Test
    public void aTapOrAKeySkipsTheCutsceneAndAMissingClipReturnsAtOnce() throws Exception {
        launch();
        Host.runUntil(this::dataCopied);
        // A clip that is not in the copied data returns false without blocking.
        assertFalse(app.playCutscene("movie/missing.mp4"));

        // A 60-second clip, so only a skip can end it within the test's time limit.
        clip("movie/opening.mp4", 60_000);
        AtomicReference<Boolean> played = new AtomicReference<>();
        Thread game = playCutscene("movie/opening.mp4", played);
        // Lifting a finger on the cutscene view ends the clip early.
        touch(cutsceneView(), MotionEvent.ACTION_UP, 5, 5);
        Host.runUntil(() -> !game.isAlive());
        assertTrue(played.get());

        Thread again = playCutscene("movie/opening.mp4", played);
        cutsceneView();
        // A controller key also skips the clip and is never passed on: no 0x1 button line appears.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, null);
        Host.runUntil(() -> !again.isAlive());
        assertEquals(0, count("button mask=0x1 "));
    }

    // ---- Helpers ----

    private void launch() throws Exception {
        launch(Host.NATIVE_DIR);
    }

    private void launch(File nativeLibraryDir) throws Exception {
        controller = Host.launch(nativeLibraryDir);
        app = controller.get();
        root = Host.root(app);
        // The splash is added last, so it is the last child right after launch.
        splash = root.getChildAt(root.getChildCount() - 1);
        // Lets the work posted during startup run before the test acts.
        Host.idleFor(100);
    }

    private boolean dataCopied() {
        // The marker file the copy leaves once every file is in place.
        return new File(app.getFilesDir(), "romfs/.extracted_v3").isFile();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("garmevex_port", Context.MODE_PRIVATE);
    }

    private static void denyAllFilesAccess() {
        Context context = RuntimeEnvironment.getApplication();
        // MODE_ERRORED for the manage-external-storage op makes the all-files check fail for this
        // app.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid,
                context.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    private static AlertDialog awaitDialog() throws Exception {
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private View pad(String key) {
        // The pad buttons follow the game view and the stick, so a key's index in PAD_KEYS is
        // offset by 2.
        return root.getChildAt(2 + PAD_KEYS.indexOf(key));
    }

    private static FrameLayout.LayoutParams params(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    private TextView text(String label) {
        return find(root, label);
    }

    private static TextView find(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // contentEquals compares the text as a CharSequence, so spans on it are ignored.
            if (child instanceof TextView && label.contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
            // Searches depth first, and the first match in child order wins.
            if (child instanceof ViewGroup) {
                TextView found = find((ViewGroup) child, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String label) {
        // performClick is false when the view has no listener, and the assertion message then
        // names the label.
        assertTrue(label, text(label).performClick());
        Host.idleFor(10);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0, and the event is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The button sits mid-splash; its hit area is set when the splash draws. */
    private void tapTelegram() {
        // Draws once into a bitmap so the splash sets the button's hit area before the tap at its
        // centre.
        splash.draw(new Canvas(Bitmap.createBitmap(
                splash.getWidth(), splash.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = splash.getWidth() / 2f, y = splash.getHeight() / 2f;
        touch(splash, MotionEvent.ACTION_DOWN, x, y);
        touch(splash, MotionEvent.ACTION_UP, x, y);
    }

    /** A controller key, from a device with the given axes, or from none that is known. */
    private void key(int action, int keyCode, InputDevice device) {
        KeyEvent event = new KeyEvent(0, 0, action, keyCode, 0, 0, 0, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        // Makes getDevice return the given device, so the app can look up that device's axes.
        shadowOf(event).setDevice(device);
        app.dispatchKeyEvent(event);
        Host.idleFor(10);
    }

    /** A controller move: axis ids each followed by its value. */
    private void joystick(InputDevice device, float... axisThenValue) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axisThenValue.length; i += 2) {
            // Values come in pairs: (AXIS_X, 0.5) sets AXIS_X on the single pointer to 0.5.
            coords.setAxisValue((int) axisThenValue[i], axisThenValue[i + 1]);
        }
        // One pointer, with its source set to joystick, as a controller's motion event has.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(event).setDevice(device);
        app.dispatchGenericMotionEvent(event);
        event.recycle();
        Host.idleFor(10);
    }

    private static AudioDeviceInfo audioDevice(int type, int role) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The builder sets no role, so the port's mRole field is set by reflection to sink or
        // source.
        ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mRole", role);
        return device;
    }

    private void clip(String path, int millis) {
        // Registers the duration for the exact path the app will open under files/romfs.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(new File(app.getFilesDir(), "romfs/" + path).getPath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** The game's thread asking for a clip, as the runtime does. */
    private Thread playCutscene(String path, AtomicReference<Boolean> played) {
        // Cleared first, so a result left from an earlier call cannot pass for this one.
        played.set(null);
        Thread game = new Thread(() -> played.set(app.playCutscene(path)));
        game.start();
        return game;
    }

    private SurfaceView findCutsceneView() {
        // Starts at 1 to skip the game view, which is also a SurfaceView.
        for (int i = 1; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof SurfaceView) return (SurfaceView) root.getChildAt(i);
        }
        return null;
    }

    private SurfaceView cutsceneView() throws Exception {
        // The app adds the view from posted main-thread work, so it is awaited.
        Host.runUntil(() -> findCutsceneView() != null);
        return findCutsceneView();
    }

    private static int count(String text) throws Exception {
        String log = Host.log();
        int n = 0;
        // The search resumes one character after each hit, so overlapping matches are counted too.
        for (int i = log.indexOf(text); i >= 0; i = log.indexOf(text, i + 1)) n++;
        return n;
    }

    private static void assertLastLine(String start) throws Exception {
        // split drops trailing empty strings, so a final newline still leaves the last written
        // line at the end.
        String[] lines = Host.log().split("\n");
        String last = lines[lines.length - 1];
        assertTrue(last, last.startsWith(start));
    }
}
