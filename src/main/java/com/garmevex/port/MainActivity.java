/*
 * Runs a native game module inside one full-screen activity, supplying a render surface,
 * controller and touch input, and video playback on request. On create it starts logging, builds a
 * fixed-size 16:9 game surface, an on-screen gamepad whose layout persists in shared preferences,
 * and a splash view, then extracts bundled romfs assets on a background thread. The splash is
 * dismissed only after both its minimum timer and the extraction have finished; dismissal then
 * checks storage access and ends in maybeStart, which launches the module on its own thread once
 * the surface exists and the data is ready. Key, motion and touch input all end in the native
 * button-mask and stick calls, and playCutscene blocks its caller until the clip ends.
 */
package com.garmevex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MainActivity extends Activity {
    private static final String TAG = "GARMEVEX";
    /**
     * File name of the game library, looked up in the app's native library directory; maybeStart
     * does not start the module if that file is missing or empty.
     */
    private static final String MODULE_NAME = "libwelldweller_game.so";
    private static final String URL_TELEGRAM = "https://t.me/nightporter_chat";
    /**
     * Minimum time in milliseconds before the splash may go; it stays longer if extraction has not
     * yet finished.
     */
    private static final long SPLASH_MILLIS = 6000L;
    /**
     * Opacity on a 0-255 scale for controls without a saved value; user changes are later clamped
     * to 24..255 by adjustSelected.
     */
    private static final int DEFAULT_ALPHA = 200;
    /**
     * Written with every saved pad layout; loadPadLayout ignores any saved layout whose version
     * differs, so changing this number makes every user's saved positions revert to defaults.
     */
    private static final int PAD_LAYOUT_VERSION = 7;

    /**
     * Button bits passed to nativeSetButton; several can be ORed into one mask, as the hat d-pad
     * code does. Bits 4 and 5 are not assigned here.
     */
    private static final long BUTTON_A = 1L << 0;
    private static final long BUTTON_B = 1L << 1;
    private static final long BUTTON_X = 1L << 2;
    private static final long BUTTON_Y = 1L << 3;
    private static final long BUTTON_L = 1L << 6;
    private static final long BUTTON_R = 1L << 7;
    private static final long BUTTON_ZL = 1L << 8;
    private static final long BUTTON_ZR = 1L << 9;
    private static final long BUTTON_PLUS = 1L << 10;
    private static final long BUTTON_MINUS = 1L << 11;
    private static final long BUTTON_DLEFT = 1L << 12;
    private static final long BUTTON_DUP = 1L << 13;
    private static final long BUTTON_DRIGHT = 1L << 14;
    private static final long BUTTON_DDOWN = 1L << 15;

    /**
     * Game render surface; layoutGameView resizes its layout params and startCutscene copies them
     * so the video covers the same area.
     */
    private SurfaceView surfaceView;
    private FrameLayout rootView;
    private StickView leftStick;
    private SurfaceView cutsceneView;
    private SplashView splashView;
    private MediaPlayer cutscenePlayer;
    private TextView cutsceneLabel;
    private TextView btnEdit;
    private TextView btnShowPad;
    private LinearLayout editBar;
    private Typeface pixelTypeface;
    private AudioManager audioManager;
    private AudioDeviceCallback audioDeviceCallback;

    /**
     * Parallel to touchKeys: the button at index i belongs to the key at index i, which buttonFor,
     * refreshPadColors and layoutTouchControls rely on.
     */
    private final ArrayList<PadButtonView> touchButtons = new ArrayList<>();
    private final ArrayList<String> touchKeys = new ArrayList<>();
    /**
     * Per-control entry {left, top, size, alpha}, the first three in pixels for the current
     * density. Drags and size changes mutate these arrays in place, and savePadLayout stores them
     * in dp.
     */
    private final HashMap<String, int[]> padLayout = new HashMap<>();

    private boolean fileLoggingReady = false;
    private String logPath = null;
    private boolean controlsHidden = false;
    /**
     * Last state sent for each analog trigger, kept so setAnalogTrigger can apply hysteresis and
     * report only changes.
     */
    private boolean analogZL = false, analogZR = false;

    /**
     * maybeStart needs startRequested, surfaceReady and gameDataReady all true; started then keeps
     * the module from being launched a second time by this activity.
     */
    private boolean startRequested;
    private boolean surfaceReady;
    private boolean started;
    /**
     * Set while the user is in the system settings screen for file access; onResume clears it and
     * retries the start.
     */
    private boolean waitingForStorage;
    /**
     * maybeDismissSplash proceeds only when splashTimerDone and gameDataReady are both true;
     * splashGone makes the dismissal run once.
     */
    private boolean splashTimerDone = false;
    private boolean splashGone = false;
    /**
     * True means no clip is playing; startCutscene clears it and endCutscene sets it again, which
     * makes later endCutscene calls return at once.
     */
    private boolean cutsceneDone = true;

    /**
     * Latch the game thread waits on in playCutscene; endCutscene counts it down and clears the
     * field.
     */
    private CountDownLatch cutsceneLatch;

    /* Layout editing: tap EDIT, drag a control to move it, use SIZE/ALPHA. */
    private boolean editMode = false;
    /**
     * Key of the control being edited, or null; the SIZE and ALPHA buttons act on it.
     */
    private String selectedKey = null;
    /**
     * Raw screen position of the finger and the control's margins at touch-down; each move adds
     * the raw delta to the stored margins.
     */
    private float dragStartX, dragStartY;
    private int dragStartLeft, dragStartTop;
    /**
     * Last root size handled by the layout listener; resetPadLayout reuses it to rebuild defaults
     * without waiting for a new layout pass.
     */
    private int lastW = 0, lastH = 0;

    /**
     * Receives the module path, the extracted romfs directory and the save directory; maybeStart
     * calls it on a worker thread.
     */
    private static native boolean nativeStart(String modulePath, String romfsPath, String savePath);
    private static native void nativeLogLine(String line);
    /**
     * Passes this activity to native code.
     */
    private static native void nativeSetActivity(MainActivity activity);
    /**
     * Sent when an audio output device is added or removed.
     */
    private static native void nativeAudioDeviceChanged();

    static {
        // Runs when the class is initialised, so the loader library is present before any native
        // method of this class is called.
        System.loadLibrary("garmevex_loader");
    }

    /**
     * Builds the whole view tree in code, starts logging and the splash timer, and kicks off romfs
     * extraction; the game itself starts later through maybeDismissSplash and maybeStart.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Hides the status and navigation bars; with the sticky immersive flag they can be
        // revealed by a swipe and then hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        // A focusable root, focused after setContentView, gives the window a focused view for
        // controller key events.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        rootView = root;

        // Logging starts before anything else so later steps, including the crash handler, can
        // write to the log file; saveDir may create folders at this point.
        initFileLogging();

        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        /* The game renders at a fixed 1280x720. */
        surfaceView.getHolder().setFixedSize(1280, 720);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The native side gets the surface before surfaceReady is set; maybeStart then
                // launches the game only if extraction has also finished.
                nativeSetSurface(holder.getSurface());
                surfaceReady = true;
                maybeStart();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged " + width + "x" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // On a later surfaceCreated the new surface is handed over again, but maybeStart
                // returns early because started stays true.
                surfaceReady = false;
                nativeSetSurface(null);
            }
        });
        root.addView(surfaceView);

        // The saved layout is loaded before the controls are built, so layoutTouchControls adds
        // defaults only for keys the preferences did not supply.
        SharedPreferences prefs = getSharedPreferences("garmevex_port", MODE_PRIVATE);
        loadPadLayout(prefs);
        // FrameLayout draws children in the order added, so the controls sit above the game
        // surface and the splash, added last, covers everything until removed.
        buildTouchControls(root);
        buildSplash(root);

        setContentView(root);
        root.requestFocus();
        nativeSetActivity(this);
        registerAudioRouting();

        /* Re-fit everything whenever the root view's size changes. Views
         * have no size at build time, so this is what actually places them. */
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            int w = r - l, h = b - t;
            // Early passes with zero size are skipped, and a pass with an unchanged size does
            // nothing, so only real size changes such as a rotation reposition the game view and
            // pad.
            if (w > 0 && h > 0 && (w != lastW || h != lastH)) {
                lastW = w;
                lastH = h;
                layoutGameView(w, h);
                layoutTouchControls(w, h);
            }
        });

        /* The splash stays up for at least SPLASH_MILLIS; it also waits for
         * the romfs extraction thread. */
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(() -> {
                    splashTimerDone = true;
                    maybeDismissSplash();
                }, SPLASH_MILLIS);

        // startRequested is set before extraction begins; maybeStart still waits for the surface
        // and for gameDataReady.
        startRequested = true;
        prepareGameData();
    }

    /**
     * Loads the font on first use and caches it; SplashView calls this from its constructor.
     */
    private Typeface pixelFont() {
        if (pixelTypeface == null) {
            pixelTypeface = getResources().getFont(R.font.pressstart2p);
        }
        return pixelTypeface;
    }

    /** Pixel-font text with a drop shadow. */
    private TextView pixelText(String text, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTypeface(pixelFont());
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(8f, 0f, 2f, 0xCC000000);
        return t;
    }

    /**
     * Opens the link with any app that handles a VIEW intent; if none can, the link text is shown
     * in a toast instead.
     */
    private void openTelegram() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TELEGRAM)));
        } catch (Exception e) {
            Toast.makeText(this, URL_TELEGRAM, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers on the main looper for audio device changes and forwards only those involving an
     * output device to native code; onDestroy unregisters the callback.
     */
    private void registerAudioRouting() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) return;
        audioDeviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                if (hasOutputDevice(addedDevices)) nativeAudioDeviceChanged();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                if (hasOutputDevice(removedDevices)) nativeAudioDeviceChanged();
            }
        };
        audioManager.registerAudioDeviceCallback(
                audioDeviceCallback, new android.os.Handler(getMainLooper()));
    }

    /**
     * True when any non-null entry is a sink, meaning an output device; an array of input-only
     * devices such as a new microphone gives false.
     */
    private static boolean hasOutputDevice(AudioDeviceInfo[] devices) {
        if (devices == null) return false;
        for (AudioDeviceInfo device : devices) {
            if (device != null && device.isSink()) return true;
        }
        return false;
    }

    /** Full-screen splash: credit text and Telegram button ease in one after another. */
    private void buildSplash(FrameLayout root) {
        splashView = new SplashView(this);
        root.addView(splashView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Called from the extraction thread, so the update is posted to the UI thread, where
     * splashView is read again because the splash may have been removed in the meantime.
     */
    private void updateSplashStatus(String status) {
        runOnUiThread(() -> {
            SplashView s = splashView;
            if (s != null) s.setStatus(status);
        });
    }

    /**
     * Called both by the splash timer and after extraction finishes; whichever arrives second
     * passes the checks, and splashGone keeps it from running twice.
     */
    private void maybeDismissSplash() {
        if (splashGone || !splashTimerDone || !gameDataReady) return;
        splashGone = true;
        SplashView sv = splashView;
        if (sv == null) {
            startWhenReady();
            return;
        }
        // Fades over 600 ms; only when the fade ends is the view removed, its bitmaps recycled and
        // the start sequence begun, all on the UI thread.
        sv.animate().alpha(0f).setDuration(600L).withEndAction(() -> {
            rootView.removeView(sv);
            sv.releaseBitmaps();
            splashView = null;
            startWhenReady();
        }).start();
    }

    /**
     * Extraction target in internal app storage; playCutscene also resolves clip paths against it.
     */
    private File romfsDir() {
        return new File(getFilesDir(), "romfs");
    }

    /**
     * Returns a writable save folder, creating it if needed. It runs in initFileLogging at create
     * time and again in maybeStart, so a permission granted in between can switch saves to the
     * Documents folder.
     */
    private File saveDir() {
        /* Prefer Documents/Well Dweller/save. Needs "All files access" on
         * Android 11+; fall back to app storage. */
        File docs = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS);
        File d = new File(docs, "Well Dweller/save");
        try {
            // If the folder cannot be created an exception is thrown, sending control to the
            // app-storage fallback below; an existing folder skips creation.
            if (!d.isDirectory() && !d.mkdirs()) {
                throw new IOException("mkdirs failed");
            }
            /* Probe actual writability; an existing directory does not
             * prove we may write into it. */
            File probe = new File(d, ".write_test");
            try (FileOutputStream probeOut = new FileOutputStream(probe)) {
                probeOut.write('x');
            }
            // A probe file that cannot be deleted is only logged; the folder is still used because
            // the write succeeded.
            if (!probe.delete()) {
                Log.w(TAG, "could not delete " + probe);
            }
            Log.i(TAG, "save dir: " + d);
            return d;
        } catch (Exception e) {
            Log.w(TAG, "Documents save dir unusable (" + e + "), falling back");
            // The app-specific external files folder needs no storage permission.
            d = new File(getExternalFilesDir(null), "save");
            d.mkdirs();
            Log.i(TAG, "save dir (fallback): " + d);
            return d;
        }
    }

    /** Log file sits in the parent folder of the save directory. */
    private void initFileLogging() {
        // Called from onCreate and again from maybeStart. The native log is opened and the header
        // lines written only when the computed path differs from logPath, and the crash handler is
        // installed only on the first call.
        File save = saveDir();
        File parent = save.getParentFile();
        // A path with no parent falls back to internal app storage for the log.
        if (parent == null) {
            parent = getFilesDir();
        }
        parent.mkdirs();
        String path = new File(parent, "log.txt").getAbsolutePath();
        boolean pathChanged = !path.equals(logPath);
        if (pathChanged) {
            logPath = path;
            nativeInitLog(path);
        }
        if (!fileLoggingReady) {
            fileLoggingReady = true;
            installCrashLogger();
        }
        if (pathChanged) {
            nativeLogLine("=== Well Dweller port start ===");
            nativeLogLine("device=" + Build.MANUFACTURER + " " + Build.MODEL
                    + " android=" + Build.VERSION.RELEASE
                    + " sdk=" + Build.VERSION.SDK_INT);
            nativeLogLine("save=" + save.getAbsolutePath() + " log=" + path);
        }
    }

    /**
     * Wraps the existing default handler: the stack trace goes to the native log first, then the
     * previous handler runs so normal crash handling still happens; with no previous handler it
     * logs and kills the process.
     */
    private void installCrashLogger() {
        Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Any failure while formatting or writing the trace is swallowed so the original
            // exception still reaches the chained handler.
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println("FATAL JAVA exception in thread " + t.getName());
                e.printStackTrace(pw);
                pw.flush();
                nativeLogLine(sw.toString());
            } catch (Throwable ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(t, e);
            } else {
                Log.e(TAG, "fatal Java exception", e);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * Written by the extraction thread and read on the UI thread in maybeDismissSplash and
     * maybeStart; volatile makes the write visible across those threads.
     */
    private volatile boolean gameDataReady = false;

    /* The romfs is extracted off the main thread while the splash plays. */
    private void prepareGameData() {
        // The worker stores the result before posting to the UI thread, so the posted
        // maybeDismissSplash sees it; the status line is cleared whether extraction succeeded or
        // not.
        new Thread(() -> {
            gameDataReady = extractRomfs();
            runOnUiThread(() -> {
                if (splashView != null) {
                    splashView.setStatus("");
                }
                maybeDismissSplash();
            });
        }, "GarmeVexData").start();
    }

    /* Marker file written once the romfs has been fully extracted. */
    private static final String ROMFS_MARK = ".extracted_v3";

    /**
     * Returns true at once when the marker file exists. Otherwise it copies every file under the
     * romfs asset folder into romfsDir and creates the marker last, so an extraction cut short is
     * redone from the start next launch. Changing ROMFS_MARK forces a full re-extraction. An empty
     * asset list or any exception returns false.
     */
    private boolean extractRomfs() {
        File dir = romfsDir();
        File marker = new File(dir, ROMFS_MARK);
        if (marker.isFile()) {
            return true;
        }
        AssetManager assets = getAssets();
        try {
            ArrayList<String> files = new ArrayList<>();
            collectAssets(assets, "romfs", files);
            if (files.isEmpty()) {
                Log.e(TAG, "no romfs assets in APK");
                return false;
            }
            /* Sizes drive the "EXTRACTING NN%" percentage. */
            long totalBytes = 0;
            for (String asset : files) {
                try (AssetFileDescriptor fd = assets.openFd(asset)) {
                    totalBytes += fd.getLength();
                } catch (IOException ignored) {
                    /* Compressed entries have no fd; their stream gives the length. */
                    try (InputStream in = assets.open(asset)) {
                        totalBytes += in.available();
                    }
                }
            }
            Log.i(TAG, "extracting " + files.size()
                    + " files (" + totalBytes + " bytes)");
            // One 1 MiB buffer is reused for every file.
            byte[] buffer = new byte[1024 * 1024];
            long done = 0;
            int count = 0;
            for (String asset : files) {
                // Strips the asset folder prefix, so romfs/a/b.bin lands at romfsDir/a/b.bin.
                String relative = asset.substring("romfs/".length());
                File out = new File(dir, relative);
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    Log.w(TAG, "mkdirs failed: " + parent);
                }
                // FileOutputStream truncates, so files left over from an earlier attempt are
                // overwritten.
                try (InputStream in = assets.open(asset);
                     FileOutputStream fos = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        fos.write(buffer, 0, n);
                        done += n;
                    }
                }
                // Status is posted every 32 files to limit UI updates. Example: after 96 of 200
                // files with 300 of 1200 bytes copied, it shows EXTRACTING 25%; if the total were
                // 0 it would show EXTRACTING 96/200.
                if (++count % 32 == 0) {
                    String status = totalBytes > 0
                            ? "EXTRACTING " + (done * 100 / totalBytes) + "%"
                            : "EXTRACTING " + count + "/" + files.size();
                    updateSplashStatus(status);
                }
            }
            // The marker is created only after every file has been copied without an exception.
            marker.createNewFile();
            Log.i(TAG, "romfs extracted to " + dir);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "romfs extraction failed", e);
            return false;
        }
    }

    /**
     * Walks the asset tree depth-first; a child whose own listing is non-empty is treated as a
     * folder and descended into, and any other child is added as a file path.
     */
    private void collectAssets(AssetManager assets, String path, List<String> out)
            throws IOException {
        String[] list = assets.list(path);
        if (list != null && list.length != 0) {
            for (String name : list) {
                String child = path + "/" + name;
                String[] sub = assets.list(child);
                if (sub != null && sub.length > 0) {
                    collectAssets(assets, child, out);
                } else {
                    out.add(child);
                }
            }
        }
    }

    /**
     * On API 30 and above only all-files access counts; below that the legacy write permission is
     * checked.
     */
    private boolean hasStorageAccess() {
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tries the per-app settings screen first, then the general list. If a screen opens, onResume
     * resumes the start when the user returns; if neither opens, it stops waiting and starts with
     * whatever storage saveDir finds usable.
     */
    private void openStorageSettings() {
        waitingForStorage = true;
        try {
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Exception e2) {
                waitingForStorage = false;
                maybeStart();
            }
        }
    }

    /**
     * Three paths: with access already granted it starts at once; below API 30 it shows the
     * runtime permission prompt and onRequestPermissionsResult continues; otherwise a
     * non-cancelable dialog lets the user grant access or continue with app storage.
     */
    private void startWhenReady() {
        if (started) return;
        if (hasStorageAccess()) {
            maybeStart();
            return;
        }
        if (Build.VERSION.SDK_INT < 30) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Save folder")
                .setMessage("Saves go to Documents/Well Dweller.\n\n"
                        + "Android needs \u201cAll files access\u201d for that. "
                        + "Grant it on the next screen and come back, or "
                        + "continue with app storage.")
                .setPositiveButton("GRANT", (d, w) -> openStorageSettings())
                .setNegativeButton("APP STORAGE", (d, w) -> maybeStart())
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts whatever the user answered; saveDir falls back to app storage when the Documents
        // folder is not writable.
        if (requestCode == 1) maybeStart();
    }

    /**
     * The native side is unpaused on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        nativeSetPaused(false);
        // Set when the user returns from the settings screen opened by openStorageSettings.
        if (waitingForStorage) {
            waitingForStorage = false;
            maybeStart();
        }
    }

    /**
     * An edit in progress is written before pausing, since the activity may not come back.
     */
    @Override
    protected void onPause() {
        if (editMode) savePadLayout(false);
        nativeSetPaused(true);
        super.onPause();
    }

    private void maybeStart() {
        // Reached from the surface callback, permission result, resume, dialog and splash paths;
        // each call re-checks all four conditions.
        if (!startRequested || !surfaceReady || started || !gameDataReady) return;
        started = true;
        // Re-run because storage access may have changed since onCreate; the log moves only if the
        // chosen save folder did.
        initFileLogging();
        // Both folders are resolved on the UI thread before the worker starts.
        File romfs = romfsDir();
        File save = saveDir();
        new Thread(() -> {
            String module = getApplicationInfo().nativeLibraryDir + "/" + MODULE_NAME;
            File moduleFile = new File(module);
            // A missing or empty library is reported through the log and a toast and nativeStart
            // is not called; started stays true, so no later call retries.
            if (!moduleFile.isFile() || moduleFile.length() == 0) {
                fail("Game module missing: " + module
                        + "\n(extractNativeLibs must be true)");
                return;
            }
            Log.i(TAG, "starting module=" + module
                    + " romfs=" + romfs + " save=" + save);
            nativeStart(module, romfs.getAbsolutePath(), save.getAbsolutePath());
        }, "GarmeVexPrepare").start();
    }

    /**
     * Posts the toast to the main looper because it is called from the worker thread in
     * maybeStart.
     */
    private void fail(String message) {
        Log.e(TAG, message);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /** Called from the game thread. Plays the clip over the game view and
     * blocks until it ends (or the player skips it). */
    public boolean playCutscene(String relativePath) {
        // Paths are relative to the extracted romfs folder; a missing file returns false at once
        // without touching the UI.
        File file = new File(romfsDir(), relativePath);
        if (!file.isFile()) {
            Log.w(TAG, "cutscene missing: " + file);
            return false;
        }
        // The latch is stored in the field before the UI work is posted, so endCutscene on the UI
        // thread can find and release it.
        CountDownLatch latch = new CountDownLatch(1);
        cutsceneLatch = latch;
        runOnUiThread(() -> startCutscene(file));
        try {
            // Blocks the calling thread until endCutscene counts the latch down; an interrupt ends
            // the wait early, restores the interrupt flag and still returns true.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private void startCutscene(File file) {
        // An unfinished clip is torn down first so at most one player and one overlay exist.
        if (!cutsceneDone) endCutscene("new clip");
        cutsceneDone = false;
        SurfaceView sv = new SurfaceView(this);
        /* Same footprint as the game view. */
        FrameLayout.LayoutParams glp =
                (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Copies the game view's size and margins so the video is letterboxed exactly like the
        // game.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                glp.width, glp.height);
        lp.leftMargin = glp.leftMargin;
        lp.topMargin = glp.topMargin;
        /* Keep video above the game surface. */
        sv.setZOrderMediaOverlay(true);
        // A tap that lifts over the video ends it; returning true consumes every touch so the pad
        // controls below do not react.
        sv.setOnTouchListener((v, ev) -> {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) endCutscene("tap");
            return true;
        });
        cutsceneView = sv;
        rootView.addView(sv, lp);
        TextView skip = new TextView(this);
        skip.setText("TAP TO SKIP");
        skip.setTextColor(0xCCFFFFFF);
        skip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        skip.setTypeface(getResources().getFont(R.font.pressstart2p));
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.BOTTOM | Gravity.END;
        slp.rightMargin = dp(24);
        slp.bottomMargin = dp(20);
        skip.setClickable(false);
        cutsceneLabel = skip;
        rootView.addView(skip, slp);
        // The player is built only once the overlay's surface exists, because it renders into that
        // surface.
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    MediaPlayer player = new MediaPlayer();
                    player.setDataSource(file.getAbsolutePath());
                    player.setSurface(holder.getSurface());
                    player.setOnPreparedListener(mp -> {
                        Log.i(TAG, "cutscene start " + file.getName()
                                + " (" + mp.getDuration() + " ms)");
                        mp.start();
                    });
                    player.setOnCompletionListener(mp -> {
                        Log.i(TAG, "cutscene completion at "
                                + mp.getCurrentPosition()
                                + "/" + mp.getDuration());
                        endCutscene("completion");
                    });
                    player.setOnErrorListener((mp, what, extra) -> {
                        Log.w(TAG, "cutscene error " + what + "/" + extra);
                        endCutscene("error");
                        return true;
                    });
                    // Preparation runs asynchronously and playback starts in the prepared
                    // listener; completion, error, an exception and surface loss each end in
                    // endCutscene.
                    player.prepareAsync();
                    cutscenePlayer = player;
                } catch (Exception e) {
                    Log.e(TAG, "cutscene failed: " + file, e);
                    endCutscene("exception");
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.w(TAG, "cutscene surface destroyed");
                if (rootView != null) {
                    // Posted so endCutscene runs after this callback returns; if the clip already
                    // ended, that call does nothing.
                    rootView.post(() -> endCutscene("surface"));
                }
            }
        });
    }

    /**
     * Runs on the UI thread after taps, keys, player events, surface loss and onDestroy; after the
     * first call, cutsceneDone makes the rest return at once. It stops and releases the player,
     * removes the overlay and label, then counts down the latch so playCutscene returns.
     */
    private void endCutscene(String reason) {
        if (cutsceneDone) {
            return;
        }
        cutsceneDone = true;
        MediaPlayer player = cutscenePlayer;
        if (player != null) {
            // stop throws IllegalStateException in states such as the middle of prepareAsync; that
            // is ignored and the player is still released.
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            cutscenePlayer = null;
        }
        if (cutsceneView != null) {
            rootView.removeView(cutsceneView);
            cutsceneView = null;
        }
        if (cutsceneLabel != null) {
            rootView.removeView(cutsceneLabel);
            cutsceneLabel = null;
        }
        CountDownLatch latch = cutsceneLatch;
        if (latch != null) {
            latch.countDown();
            cutsceneLatch = null;
        }
        Log.i(TAG, "cutscene finished (" + reason + ")");
    }

    /**
     * Every control is added with zero-size params; layoutTouchControls gives them real positions
     * once the root has a size. The order of the addTouchButton calls fixes the index order of
     * touchButtons and touchKeys.
     */
    private void buildTouchControls(FrameLayout root) {
        leftStick = new StickView(this, 0);
        root.addView(leftStick, new FrameLayout.LayoutParams(0, 0));
        addTouchButton(root, "b", "B", BUTTON_B, R.drawable.btn_b, R.drawable.btn_b_full);
        addTouchButton(root, "a", "A", BUTTON_A, R.drawable.btn_a, R.drawable.btn_a_full);
        addTouchButton(root, "x", "X", BUTTON_X, R.drawable.btn_x, R.drawable.btn_x_full);
        addTouchButton(root, "y", "Y", BUTTON_Y, R.drawable.btn_y, R.drawable.btn_y_full);
        // Shoulder buttons get no pressed art; PadButtonView instead draws their art shifted down
        // while pressed.
        addTouchButton(root, "zl", "ZL", BUTTON_ZL, R.drawable.btn_zl, 0);
        addTouchButton(root, "l", "L", BUTTON_L, R.drawable.btn_l, 0);
        addTouchButton(root, "zr", "ZR", BUTTON_ZR, R.drawable.btn_zr, 0);
        addTouchButton(root, "r", "R", BUTTON_R, R.drawable.btn_r, 0);
        // With no art, PadButtonView draws a rounded box with the text label.
        addTouchButton(root, "minus", "-", BUTTON_MINUS, 0, 0);
        addTouchButton(root, "plus", "+", BUTTON_PLUS, 0, 0);

        /* Edit-mode only: tap EDIT, then SIZE -/+ and ALPHA -/+.
         * SHOW PAD only exists while controls are hidden. */
        btnEdit = new TextView(this);
        btnEdit.setText("EDIT");
        styleSmallButton(btnEdit);
        // setEditMode refuses to turn edit mode on while the controls are hidden.
        btnEdit.setOnClickListener(v -> setEditMode(!editMode));
        root.addView(btnEdit, new FrameLayout.LayoutParams(0, 0));

        btnShowPad = new TextView(this);
        btnShowPad.setText("SHOW PAD");
        styleSmallButton(btnShowPad);
        btnShowPad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        btnShowPad.setAlpha(0.55f);
        btnShowPad.setOnClickListener(v -> setControlsHidden(false));
        btnShowPad.setVisibility(View.GONE);
        root.addView(btnShowPad, new FrameLayout.LayoutParams(0, 0));

        editBar = new LinearLayout(this);
        editBar.setOrientation(LinearLayout.HORIZONTAL);
        editBar.setBackgroundColor(0x99000000);
        // Size steps are in dp and alpha steps in 0-255 units; adjustSelected clamps both.
        addEditButton("SIZE-", () -> adjustSelected(0, -6));
        addEditButton("SIZE+", () -> adjustSelected(0, 6));
        addEditButton("ALPHA-", () -> adjustSelected(1, -16));
        addEditButton("ALPHA+", () -> adjustSelected(1, 16));
        addEditButton("RESET", this::resetPadLayout);
        addEditButton("SAVE", () -> savePadLayout(true));
        addEditButton("HIDE", () -> setControlsHidden(true));
        editBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        root.addView(editBar, blp);
    }

    private void styleSmallButton(TextView v) {
        v.setTextColor(0xFFFFFFFF);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(0x66000000);
    }

    private void addEditButton(String label, Runnable action) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        b.setGravity(Gravity.CENTER);
        int p = dp(10);
        b.setPadding(p, dp(8), p, dp(8));
        b.setOnClickListener(v -> action.run());
        editBar.addView(b);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example 20 dp at density 2.75 is
     * 55 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Outside edit mode a button sets its mask on touch-down and clears it on up or cancel. In
     * edit mode the same touches go to handleEditTouch, which moves the control, and no mask is
     * sent.
     */
    private PadButtonView addTouchButton(FrameLayout root, String key, String label,
                                         long mask, int art, int pressedArt) {
        PadButtonView view = new PadButtonView(this, key, label, art, pressedArt);
        view.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        view.setOnTouchListener((v, event) -> {
            if (editMode) {
                return handleEditTouch(view, key, event);
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    view.setDown(true);
                    nativeSetButton(mask, true);
                    return true;
                }
                // Moves are consumed with no position check, so the button stays down even if the
                // finger slides off it.
                case MotionEvent.ACTION_MOVE: {
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    view.setDown(false);
                    nativeSetButton(mask, false);
                    return true;
                }
            }
            return true;
        });
        root.addView(view);
        touchButtons.add(view);
        touchKeys.add(key);
        return view;
    }

    /**
     * Drags use raw screen coordinates because the view itself moves under the finger, which would
     * shift view-relative coordinates on each move. The entry is edited in place, so padLayout
     * already holds the new position when savePadLayout runs on release.
     */
    private boolean handleEditTouch(PadButtonView button, String key, MotionEvent event) {
        // A key without a layout entry can still be selected, but it is not moved.
        int[] cfg = padLayout.get(key);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selectedKey = key;
                refreshPadColors();
                dragStartX = event.getRawX();
                dragStartY = event.getRawY();
                if (cfg != null) {
                    dragStartLeft = cfg[0];
                    dragStartTop = cfg[1];
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (cfg != null) {
                    cfg[0] = dragStartLeft + Math.round(event.getRawX() - dragStartX);
                    cfg[1] = dragStartTop + Math.round(event.getRawY() - dragStartY);
                    applyPad(button, key, cfg);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                refreshPadColors();
                savePadLayout(false);
                return true;
        }
        return true;
    }

    /** Letterboxes the game surface to 16:9, centred in the root view. */
    private void layoutGameView(int w, int h) {
        if (surfaceView == null || w <= 0 || h <= 0) return;
        int vw, vh;
        float target = 16f / 9f;
        // Example: a 2400x1080 root is wider than 16:9 (2.22 against 1.78), so the view becomes
        // 1920x1080 with 240 px margins on the left and right.
        if ((float) w / h > target) {
            vh = h;
            vw = Math.round(h * target);
        } else {
            // Taller screens keep full width: a 1080x2400 root gives 1080x608, centred with a top
            // margin of 896.
            vw = w;
            vh = Math.round(w / target);
        }
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        lp.width = vw;
        lp.height = vh;
        lp.leftMargin = (w - vw) / 2;
        lp.topMargin = (h - vh) / 2;
        surfaceView.setLayoutParams(lp);
    }

    /**
     * Positions come from padLayout. Defaults, computed from the current size and density, are
     * added only for keys it lacks; then every control is placed from its entry.
     */
    private void layoutTouchControls(int w, int h) {
        if (w <= 0 || h <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        int m = Math.round(20 * density);
        int gap = Math.round(8 * density);
        int face = Math.round(72 * density);
        int small = Math.round(50 * density);
        int stick = Math.round(180 * density);
        // Shoulder defaults are twice the small button wide with a 31:16 shape; at density 3,
        // small is 150, so shoulders are 300 wide and 155 high.
        int shoulderW = small * 2;
        int shoulderH = Math.round(shoulderW * 16f / 31f);
        // Face buttons form a diamond around (faceCx, faceCy), one step apart: A right, B below, X
        // above, Y left. At density 2 on 2400x1080: face 144, gap 16, step 160, faceCx 2128,
        // faceCy 808.
        int step = face + gap;
        int faceCx = w - m - face / 2 - step;
        int faceCy = h - m - face / 2 - step;

        /* Prefer the saved layout; fill in anything missing with defaults. */
        if (!padLayout.containsKey("left_stick")) putPad("left_stick", m, h - m - stick, stick);
        if (!padLayout.containsKey("a")) putPad("a", faceCx + step - face / 2, faceCy - face / 2, face);
        if (!padLayout.containsKey("b")) putPad("b", faceCx - face / 2, faceCy + step - face / 2, face);
        if (!padLayout.containsKey("x")) putPad("x", faceCx - face / 2, faceCy - step - face / 2, face);
        if (!padLayout.containsKey("y")) putPad("y", faceCx - step - face / 2, faceCy - face / 2, face);
        if (!padLayout.containsKey("zl")) putPad("zl", m, m, shoulderW);
        if (!padLayout.containsKey("l")) putPad("l", m, m + shoulderH + gap, shoulderW);
        if (!padLayout.containsKey("zr")) putPad("zr", w - m - shoulderW, m, shoulderW);
        if (!padLayout.containsKey("r")) putPad("r", w - m - shoulderW, m + shoulderH + gap, shoulderW);
        // Minus and plus sit side by side at the bottom, centred as a pair; the pair's width small
        // + gap + small equals shoulderW + gap.
        if (!padLayout.containsKey("minus")) putPad("minus", (w - (shoulderW + gap)) / 2, h - m - small, small);
        if (!padLayout.containsKey("plus")) putPad("plus", (w - (shoulderW + gap)) / 2 + small + gap, h - m - small, small);

        placeStick(leftStick, "left_stick");
        for (int i = 0; i < touchButtons.size(); i++) {
            int[] cfg = padLayout.get(touchKeys.get(i));
            if (cfg != null) {
                applyPad(touchButtons.get(i), touchKeys.get(i), cfg);
            }
        }

        /* EDIT pinned top-center, SHOW PAD top-left, edit bar below them. */
        place(btnEdit, w / 2 - dp(28), m, dp(56), Math.round(34 * density));
        place(btnShowPad, m, m, dp(112), Math.round(34 * density));
        FrameLayout.LayoutParams bep = (FrameLayout.LayoutParams) editBar.getLayoutParams();
        bep.topMargin = m + Math.round(34 * density) + gap;
        editBar.setLayoutParams(bep);
    }

    /**
     * A fresh entry with the default alpha, in pixels for the current density.
     */
    private void putPad(String key, int left, int top, int size) {
        padLayout.put(key, new int[]{left, top, size, DEFAULT_ALPHA});
    }

    private static boolean isShoulder(String key) {
        return "l".equals(key) || "r".equals(key)
                || "zl".equals(key) || "zr".equals(key);
    }

    /* Shoulder art is wider than tall: its height is a fraction of the saved size. */
    private void applyPad(PadButtonView view, String key, int[] cfg) {
        int height = cfg[2];
        if (isShoulder(key)) {
            // The ratios equal 16/31 for ZL and ZR and 9/38 for L and R; at density 1, size 300
            // gives ZL a height of 155 and L a height of 71, and no shoulder height drops below 24
            // dp.
            float heightRatio = ("zl".equals(key) || "zr".equals(key)) ? 0.516129f : 0.23684211f;
            height = Math.max(dp(24), Math.round(cfg[2] * heightRatio));
        }
        place(view, cfg[0], cfg[1], cfg[2], height);
        view.setAlphaValue(cfg[3]);
    }

    private void placeStick(StickView view, String key) {
        int[] cfg = padLayout.get(key);
        if (cfg == null) return;
        place(view, cfg[0], cfg[1], cfg[2], cfg[2]);
        view.setAlphaValue(cfg[3]);
    }

    /**
     * The existing FrameLayout params are changed and set again to request a relayout; with
     * default gravity the margins act as absolute left and top offsets.
     */
    private void place(View view, int left, int top, int width, int height) {
        if (view == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = left;
        lp.topMargin = top;
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * Entering edit mode clears the selection; leaving it saves the layout silently. While the
     * controls are hidden, the requested mode is forced off.
     */
    private void setEditMode(boolean enabled) {
        if (controlsHidden) enabled = false;
        boolean wasEditing = editMode;
        editMode = enabled;
        selectedKey = null;
        editBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        btnEdit.setText(enabled ? "DONE" : "EDIT");
        btnEdit.setBackgroundColor(enabled ? 0xCC8A6D1F : 0x66000000);
        refreshPadColors();
        if (wasEditing && !enabled) savePadLayout(false);
        Toast.makeText(this,
                enabled ? "Drag a control, then use SIZE and ALPHA"
                        : "Touch layout active",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Hiding while editing saves and ends edit mode directly, without the toast setEditMode would
     * show. SHOW PAD is visible exactly when the other controls are hidden.
     */
    private void setControlsHidden(boolean hidden) {
        if (hidden && editMode) {
            savePadLayout(false);
            editMode = false;
            selectedKey = null;
            editBar.setVisibility(View.GONE);
        }
        controlsHidden = hidden;
        int visibility = hidden ? View.GONE : View.VISIBLE;
        if (leftStick != null) leftStick.setVisibility(visibility);
        for (PadButtonView button : touchButtons) {
            button.setVisibility(visibility);
        }
        if (btnEdit != null) btnEdit.setVisibility(visibility);
        if (btnShowPad != null) btnShowPad.setVisibility(hidden ? View.VISIBLE : View.GONE);
        if (!hidden) {
            editBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
            refreshPadColors();
            Toast.makeText(this, "Touch controls shown", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,
                    "Touch controls hidden - tap SHOW PAD to restore",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reapplies each button's alpha and highlights only the selected control, and only while
     * editing; buttons without a layout entry are left unchanged.
     */
    private void refreshPadColors() {
        for (int i = 0; i < touchButtons.size(); i++) {
            PadButtonView view = touchButtons.get(i);
            int[] cfg = padLayout.get(touchKeys.get(i));
            if (cfg != null) {
                view.setAlphaValue(cfg[3]);
                view.setSelectedInEditor(editMode && touchKeys.get(i).equals(selectedKey));
            }
        }
        if (leftStick != null) {
            leftStick.setSelectedInEditor(editMode && "left_stick".equals(selectedKey));
        }
    }

    /** which: 0 = size, 1 = alpha. */
    private void adjustSelected(int which, int delta) {
        if (selectedKey == null) {
            Toast.makeText(this, "Tap a control first", Toast.LENGTH_SHORT).show();
            return;
        }
        int[] cfg = padLayout.get(selectedKey);
        if (cfg == null) return;
        if (which == 0) {
            // Sticks may reach 300 dp and other controls 160 dp, with 36 dp as the minimum; alpha
            // stays within 24..255. Example: alpha 250 plus 16 clamps to 255.
            int max = dp(selectedKey.endsWith("stick") ? 300 : 160);
            cfg[2] = Math.max(dp(36), Math.min(max, cfg[2] + dp(delta)));
        } else {
            cfg[3] = Math.max(24, Math.min(255, cfg[3] + delta));
        }
        // The stick is square, while shoulder buttons derive their height in applyPad, so the two
        // are placed differently.
        if ("left_stick".equals(selectedKey)) {
            placeStick(leftStick, selectedKey);
        } else {
            PadButtonView view = buttonFor(selectedKey);
            if (view != null) applyPad(view, selectedKey, cfg);
        }
        refreshPadColors();
        savePadLayout(false);
    }

    private PadButtonView buttonFor(String key) {
        int i = touchKeys.indexOf(key);
        return i >= 0 ? touchButtons.get(i) : null;
    }

    /**
     * Clears the in-memory layout and the saved flag, then rebuilds defaults from the last known
     * size. The individual pad keys stay in preferences but loadPadLayout ignores them until the
     * flag is set again.
     */
    private void resetPadLayout() {
        padLayout.clear();
        selectedKey = null;
        getSharedPreferences("garmevex_port", MODE_PRIVATE)
                .edit().remove("pad_layout_saved").apply();
        layoutTouchControls(lastW, lastH);
        Toast.makeText(this, "Layout reset", Toast.LENGTH_SHORT).show();
    }

    private void savePadLayout() { savePadLayout(true); }

    /**
     * Stores every entry in dp so a layout survives a density change, and commit writes
     * synchronously before returning. Example: x 440 px at density 2.75 is stored as 160.0.
     */
    private void savePadLayout(boolean announce) {
        SharedPreferences.Editor edit = getSharedPreferences("garmevex_port", MODE_PRIVATE).edit();
        float density = getResources().getDisplayMetrics().density;
        for (String key : padLayout.keySet()) {
            int[] cfg = padLayout.get(key);
            edit.putFloat("pad_" + key + "_x", cfg[0] / density);
            edit.putFloat("pad_" + key + "_y", cfg[1] / density);
            edit.putFloat("pad_" + key + "_size", cfg[2] / density);
            edit.putInt("pad_" + key + "_alpha", cfg[3]);
        }
        edit.putBoolean("pad_layout_saved", true)
                .putInt("pad_layout_version", PAD_LAYOUT_VERSION).commit();
        Log.i(TAG, "saved pad layout (" + padLayout.size() + " controls)");
        if (announce) Toast.makeText(this, "Layout saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads only the keys in the fixed list and converts dp back to pixels; 160.0 dp at density
     * 2.75 loads as 440 px. Keys it skips are later filled with defaults by layoutTouchControls.
     */
    private void loadPadLayout(SharedPreferences prefs) {
        if (!prefs.getBoolean("pad_layout_saved", false)) return;
        if (prefs.getInt("pad_layout_version", 0) != PAD_LAYOUT_VERSION) {
            Log.i(TAG, "ignoring old pad layout version "
                    + prefs.getInt("pad_layout_version", 0));
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        String[] keys = {"left_stick", "a", "b", "x", "y", "l", "r", "zl", "zr",
                "plus", "minus"};
        for (String key : keys) {
            float x = prefs.getFloat("pad_" + key + "_x", -1f);
            // A missing x is read as -1, and a saved x below zero is treated as missing too, so
            // that control returns to its default spot.
            if (x < 0) continue;
            float y = prefs.getFloat("pad_" + key + "_y", 0f);
            float size = prefs.getFloat("pad_" + key + "_size", 72f);
            int alpha = prefs.getInt("pad_" + key + "_alpha", DEFAULT_ALPHA);
            padLayout.put(key, new int[]{
                    Math.round(x * density),
                    Math.round(y * density),
                    Math.round(size * density),
                    alpha});
        }
        Log.i(TAG, "loaded pad layout (" + padLayout.size() + " controls)");
    }

    /**
     * While a clip plays, any key ends it and is consumed, mapped or not. Trigger key codes from
     * devices with a trigger axis are consumed without effect; other mapped keys set their bit,
     * and onKeyUp clears it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!cutsceneDone) {
            endCutscene("key");
            return true;
        }
        if (isAnalogTriggerKey(keyCode, event)) {
            return true;
        }
        long mask = maskForKey(keyCode);
        if (mask != 0) {
            nativeSetButton(mask, true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isAnalogTriggerKey(keyCode, event)) {
            return true;
        }
        long mask = maskForKey(keyCode);
        if (mask != 0) {
            nativeSetButton(mask, false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /* Some controllers report analog triggers twice: once as a key code and
     * once as a motion axis. Ignore the key form while the same device
     * exposes the trigger axis. */
    private static boolean isAnalogTriggerKey(int keyCode, KeyEvent event) {
        boolean left;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            left = true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            left = false;
        } else {
            return false;
        }
        InputDevice device = event.getDevice();
        return device != null
                && device.getMotionRange(left ? MotionEvent.AXIS_LTRIGGER
                : MotionEvent.AXIS_RTRIGGER) != null;
    }

    /**
     * Maps gamepad and d-pad key codes to button bits; unmapped codes give 0, and the caller then
     * hands the event to the platform.
     */
    private static long maskForKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_B: return BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_X: return BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_Y: return BUTTON_Y;
            case KeyEvent.KEYCODE_BUTTON_L1: return BUTTON_L;
            case KeyEvent.KEYCODE_BUTTON_R1: return BUTTON_R;
            // L2/R2 only reach this point when isAnalogTriggerKey found no trigger axis.
            case KeyEvent.KEYCODE_BUTTON_L2: return BUTTON_ZL;
            case KeyEvent.KEYCODE_BUTTON_START: return BUTTON_PLUS;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return BUTTON_MINUS;
            case KeyEvent.KEYCODE_DPAD_LEFT: return BUTTON_DLEFT;
            case KeyEvent.KEYCODE_DPAD_UP: return BUTTON_DUP;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return BUTTON_DRIGHT;
            case KeyEvent.KEYCODE_DPAD_DOWN: return BUTTON_DDOWN;
            case KeyEvent.KEYCODE_BUTTON_R2: return BUTTON_ZR;
            default: return 0L;
        }
    }

    /**
     * Each controller move event carries the full axis state, so both sticks and the hat d-pad are
     * resent on every event. Y values are negated because Android reports down as positive.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        int source = event.getSource();
        boolean controller = (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        if (controller && event.getAction() == MotionEvent.ACTION_MOVE) {
            nativeSetStick(0, deadzone(event.getAxisValue(MotionEvent.AXIS_X)),
                    -deadzone(event.getAxisValue(MotionEvent.AXIS_Y)));
            // The right stick is read from Z and RZ, the axes Android gamepads commonly use for
            // it.
            nativeSetStick(1, deadzone(event.getAxisValue(MotionEvent.AXIS_Z)),
                    -deadzone(event.getAxisValue(MotionEvent.AXIS_RZ)));

            /* Some controllers report the d-pad through two hat axes;
             * turn them into d-pad bits here. */
            float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            long dpad = 0;
            if (hatX < -0.5f) dpad |= BUTTON_DLEFT;
            if (hatX > 0.5f) dpad |= BUTTON_DRIGHT;
            if (hatY < -0.5f) dpad |= BUTTON_DUP;
            if (hatY > 0.5f) dpad |= BUTTON_DDOWN;
            // All four d-pad bits are released first and the current ones set again, so a hat
            // returning to centre clears its direction; this also clears d-pad bits set by key
            // events.
            nativeSetButton(BUTTON_DLEFT | BUTTON_DUP | BUTTON_DRIGHT | BUTTON_DDOWN,
                    false);
            if (dpad != 0) {
                nativeSetButton(dpad, true);
            }

            updateAnalogTriggers(event);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    private void updateAnalogTriggers(MotionEvent event) {
        InputDevice device = event.getDevice();
        if (device == null) {
            return;
        }

        /* Only devices with analog trigger axes go through the hysteresis path. */
        if (device.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null) {
            setAnalogTrigger(BUTTON_ZL, event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    true);
        }
        if (device.getMotionRange(MotionEvent.AXIS_RTRIGGER) != null) {
            setAnalogTrigger(BUTTON_ZR, event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    false);
        }
    }

    /**
     * Hysteresis: a released trigger must exceed 0.55 to press, and a pressed one stays down until
     * it reaches 0.35 or less. Example: 0.5 after 0.6 keeps ZL down, while 0.3 releases it. Only
     * changes reach native code.
     */
    private void setAnalogTrigger(long mask, float value, boolean left) {
        boolean down = left ? analogZL : analogZR;
        float threshold = down ? 0.35f : 0.55f;
        boolean next = value > threshold;
        if (next == down) {
            return;
        }
        if (left) {
            analogZL = next;
        } else {
            analogZR = next;
        }
        nativeSetButton(mask, next);
        Log.i(TAG, "analog " + (left ? "ZL" : "ZR") + (next ? " down" : " up")
                + " value=" + value);
    }

    /**
     * Magnitudes under 0.18 become 0 and larger values pass unchanged, so output jumps from 0 to
     * about 0.18 at the edge of the zone.
     */
    private static float deadzone(float value) {
        return Math.abs(value) < 0.18f ? 0.0f : value;
    }

    /**
     * Unregisters the audio callback, ends any clip so a game thread waiting in playCutscene is
     * released, then clears the native surface.
     */
    @Override
    protected void onDestroy() {
        if (audioManager != null && audioDeviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            audioDeviceCallback = null;
        }
        super.onDestroy();
        endCutscene("destroy");
        nativeSetSurface(null);
    }

    private static native void nativeSetSurface(Surface surface);

    private static native void nativeSetPaused(boolean paused);

    private static native void nativeInitLog(String path);

    private static native void nativeSetButton(long mask, boolean down);

    private static native void nativeSetStick(int stick, float x, float y);

    private static native void nativeSetTouch(int slot, float x, float y, boolean down);

    private static native boolean nativeIsRunning();

    /**
     * On-screen analog stick drawn from base and thumb bitmaps. In play mode the thumb follows the
     * finger within maxTravel and sends normalized values; in edit mode the same touches drag the
     * view and save the layout.
     */
    private class StickView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint artPaint = new Paint();
        private final RectF dst = new RectF();
        private final int index;
        private final float density;
        private final Bitmap baseBitmap;
        private final Bitmap thumbBitmap;
        private int alphaValue = DEFAULT_ALPHA;
        private boolean selectedInEditor;
        private boolean dragging;
        private float knobX, knobY;
        private float downRawX, downRawY;
        private int downLeft, downTop;

        StickView(Context context, int index) {
            super(context);
            this.index = index;
            density = context.getResources().getDisplayMetrics().density;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inScaled false keeps the bitmaps at their pixel size, and with filtering off they
            // scale as sharp nearest-neighbour pixels.
            opts.inScaled = false;
            baseBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.stick_base, opts);
            thumbBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.stick_thumb, opts);
            artPaint.setFilterBitmap(false);
            artPaint.setAntiAlias(false);
            setFocusable(false);
        }
        void setAlphaValue(int value) { alphaValue = value; invalidate(); }
        void setSelectedInEditor(boolean selected) { selectedInEditor = selected; invalidate(); }
        /**
         * The base fills 98% of the view's smaller side.
         */
        private float baseSize() { return Math.min(getWidth(), getHeight()) * 0.98f; }
        /**
         * The thumb keeps the thumb-to-base width ratio of the two bitmaps, or 0.34 of the base
         * when a bitmap is missing.
         */
        private float thumbWidth(float base) {
            if (baseBitmap == null || thumbBitmap == null || baseBitmap.getWidth() <= 0) return base * 0.34f;
            return base * thumbBitmap.getWidth() / baseBitmap.getWidth();
        }
        /**
         * Maximum knob offset is half the space left beside the thumb, at least 1 px so update
         * never divides by zero; a base of 176.4 with a thumb of 60 gives 58.2.
         */
        private float maxTravel() { float b = baseSize(); return Math.max(1f, (b - thumbWidth(b)) * 0.5f); }
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float cx = w * 0.5f, cy = h * 0.5f;
            float base = baseSize(), alpha = alphaValue / 255f;
            if (baseBitmap != null) {
                float left = cx - base * 0.5f, top = cy - base * 0.5f;
                dst.set(left, top, left + base, top + base);
                artPaint.setAlpha(Math.round(alpha * 255f));
                canvas.drawBitmap(baseBitmap, null, dst, artPaint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                // Fallback drawing when the base art is missing: a dark circle whose alpha is a
                // third of the control's, never below 24.
                paint.setColor(Color.argb(Math.max(24, alphaValue / 3), 0, 0, 0));
                canvas.drawCircle(cx, cy, base * 0.5f, paint);
            }
            float thumb = thumbWidth(base);
            // Thumb height uses the same scale as its width, so the bitmap keeps its aspect ratio.
            float thumbHeight = thumbBitmap != null && baseBitmap != null && baseBitmap.getWidth() > 0
                    ? thumbBitmap.getHeight() * base / baseBitmap.getWidth() : thumb;
            float tx = cx + knobX - thumb * 0.5f, ty = cy + knobY - thumbHeight * 0.5f;
            if (thumbBitmap != null) {
                dst.set(tx, ty, tx + thumb, ty + thumbHeight);
                artPaint.setAlpha(Math.round(alpha * 255f));
                canvas.drawBitmap(thumbBitmap, null, dst, artPaint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(Math.min(255, alphaValue + 80), 255, 255, 255));
                canvas.drawCircle(cx + knobX, cy + knobY, thumb * 0.5f, paint);
            }
            if (selectedInEditor) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f * density);
                paint.setColor(Color.rgb(214, 178, 64));
                canvas.drawCircle(cx, cy, base * 0.5f + dp(2), paint);
            }
        }
        /**
         * Clamps the finger offset to the travel circle, then sends it as -1..1 with y flipped so
         * up is positive. Example: radius 50 and a finger 100 px right of centre gives a knob
         * offset of 50 and x = 1.0.
         */
        private void update(MotionEvent e, float cx, float cy, float radius) {
            float dx = e.getX() - cx, dy = e.getY() - cy;
            float distance = (float) Math.hypot(dx, dy);
            if (distance > radius) { dx = dx / distance * radius; dy = dy / distance * radius; }
            knobX = dx; knobY = dy; invalidate();
            nativeSetStick(index, dx / radius, -dy / radius);
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = maxTravel();
            // Only index 0 is constructed in this activity, so the key here is left_stick.
            String key = index == 0 ? "left_stick" : "right_stick";
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (editMode) {
                        selectedKey = key; refreshPadColors(); dragging = true;
                        downRawX = e.getRawX(); downRawY = e.getRawY();
                        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) getLayoutParams();
                        // Edit drags record the raw touch point and the current margins, as
                        // handleEditTouch does for buttons.
                        downLeft = p.leftMargin; downTop = p.topMargin; return true;
                    }
                    dragging = true; update(e, cx, cy, radius); return true;
                case MotionEvent.ACTION_MOVE:
                    // Moves and releases without a matching touch-down are not consumed.
                    if (!dragging) return false;
                    if (editMode) {
                        int[] cfg = padLayout.get(key);
                        if (cfg != null) { cfg[0] = downLeft + Math.round(e.getRawX() - downRawX); cfg[1] = downTop + Math.round(e.getRawY() - downRawY); place(this, cfg[0], cfg[1], cfg[2], cfg[2]); }
                    } else update(e, cx, cy, radius);
                    return true;
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                    if (!dragging) return false; dragging = false;
                    // In play mode a release recentres the knob and sends a zero stick position.
                    if (editMode) savePadLayout(false);
                    else { knobX = knobY = 0f; invalidate(); nativeSetStick(index, 0f, 0f); }
                    return true;
            }
            return super.onTouchEvent(e);
        }
    }

    /**
     * Draws one pad button: its art, the pressed art while down, or a rounded box with its label
     * when no art was given. Touch handling is done by the listener that addTouchButton sets.
     */
    private class PadButtonView extends View {
        private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint artPaint = new Paint();
        private final RectF dst = new RectF();
        private final String key;
        private final String label;
        private final Bitmap normal;
        private final Bitmap pressedArt;
        private int alphaValue = DEFAULT_ALPHA;
        private boolean down;
        private boolean selectedInEditor;

        PadButtonView(Context context, String key, String label, int art, int pressedArt) {
            super(context);
            this.key = key;
            this.label = label;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            normal = art != 0 ? BitmapFactory.decodeResource(context.getResources(), art, opts) : null;
            this.pressedArt = pressedArt != 0 ? BitmapFactory.decodeResource(context.getResources(), pressedArt, opts) : null;
            artPaint.setFilterBitmap(false);
            artPaint.setAntiAlias(false);
            labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            setFocusable(false);
            setSoundEffectsEnabled(false);
        }
        /**
         * Redraws only when the state actually changes.
         */
        void setDown(boolean down) { if (this.down != down) { this.down = down; invalidate(); } }
        void setAlphaValue(int value) { alphaValue = value; invalidate(); }
        void setSelectedInEditor(boolean selected) { selectedInEditor = selected; invalidate(); }
        private boolean isTrigger() {
            return "l".equals(key) || "r".equals(key)
                    || "zl".equals(key) || "zr".equals(key);
        }
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float alpha = alphaValue / 255f;
            if (normal != null) {
                // Art is fitted inside the view keeping its aspect ratio and centred.
                Bitmap art = down && pressedArt != null ? pressedArt : normal;
                float scale = Math.min(w / (float)art.getWidth(),
                        h / (float)art.getHeight());
                float width = art.getWidth() * scale;
                float height = art.getHeight() * scale;
                float left = (w - width) * 0.5f;
                float top = (h - height) * 0.5f;
                // Shoulder buttons have no pressed art, so while down their art is drawn 16% of
                // the view height lower.
                if (down && isTrigger()) top += h * 0.16f;
                dst.set(left, top, left + width, top + height);
                artPaint.setAlpha(Math.round(alpha * 255f));
                canvas.drawBitmap(art, null, dst, artPaint);
            } else {
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor(Color.argb(Math.round(150f * alpha), 12, 12, 12));
                float corner = Math.min(w, h) * 0.2f;
                canvas.drawRoundRect(0, 0, w, h, corner, corner, shapePaint);
                labelPaint.setTextSize(h * 0.52f);
                labelPaint.setColor(0xFFFFFFFF);
                // Label alpha never drops below 0.65, so text stays readable on faint buttons.
                labelPaint.setAlpha(Math.round(Math.max(0.65f, alpha) * 255f));
                Paint.FontMetrics fm = labelPaint.getFontMetrics();
                // Centres the text vertically: ascent is negative, so subtracting half of ascent
                // plus descent puts the baseline below the centre line.
                float textY = h * 0.5f - (fm.ascent + fm.descent) * 0.5f;
                canvas.drawText(label, w * 0.5f, textY, labelPaint);
            }
            if (selectedInEditor) {
                shapePaint.setStyle(Paint.Style.STROKE);
                shapePaint.setStrokeWidth(dp(3));
                shapePaint.setColor(0xFFD6B240);
                float corner = dp(6);
                canvas.drawRoundRect(dp(1), dp(1), w - dp(1), h - dp(1), corner, corner, shapePaint);
            }
        }
    }

    /**
     * Full-screen splash drawn by hand: a cover-scaled background, a dim veil, three items that
     * animate in with staggered delays, and a status line. Being clickable, it consumes every
     * touch so nothing beneath reacts, and a tap released on the icon opens the link.
     */
    private class SplashView extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF dst = new RectF();
        private final RectF teleRect = new RectF();
        private Bitmap bg;
        private Bitmap tele, teleDown;
        private String status = "";
        /* Staggered animation: the label, Telegram button and name arrive
         * one after another. */
        private final long startTime = android.os.SystemClock.uptimeMillis();
        /**
         * Start delays in milliseconds for the label, the icon and the name; each animation then
         * lasts ANIM_MS, so the name finishes 1040 ms after the view is created.
         */
        private final long[] delays = {40, 260, 520};
        private static final float ANIM_MS = 520f;
        private boolean telePressed;

        SplashView(Context context) {
            super(context);
            text.setTypeface(pixelFont());
            text.setTextAlign(Paint.Align.CENTER);
            text.setSubpixelText(false);
            bg = BitmapFactory.decodeResource(getResources(), R.drawable.splash_bg);
            tele = BitmapFactory.decodeResource(getResources(), R.drawable.tele);
            teleDown = BitmapFactory.decodeResource(getResources(), R.drawable.tele_pressed);
            setClickable(true);
        }

        void setStatus(String value) {
            status = value;
            invalidate();
        }

        /**
         * Called after the fade-out removes the view; onDraw checks for null and recycled bitmaps,
         * so a late draw falls back to black.
         */
        void releaseBitmaps() {
            for (Bitmap bitmap : new Bitmap[]{bg, tele, teleDown}) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            bg = tele = teleDown = null;
        }

        /**
         * Cubic ease-out, fast at first and slow at the end; t = 0.5 gives 1 - 0.125 = 0.875.
         */
        private float ease(float t) {
            if (t <= 0f) return 0f;
            if (t >= 1f) return 1f;
            float inv = 1f - t;
            return 1f - inv * inv * inv;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;

            paint.setFilterBitmap(true);
            if (bg != null && !bg.isRecycled()) {
                // Cover scaling: the larger ratio fills both dimensions and the overflow is
                // cropped evenly. Example: 1920x1080 art on a 2400x1080 view scales by 1.25 to
                // 2400x1350, with 135 px cut from the top and the bottom.
                float scale = Math.max(w / bg.getWidth(), h / bg.getHeight());
                float dw = bg.getWidth() * scale, dh = bg.getHeight() * scale;
                dst.set((w - dw) * 0.5f, (h - dh) * 0.5f,
                        (w + dw) * 0.5f, (h + dh) * 0.5f);
                canvas.drawBitmap(bg, null, dst, paint);
            } else {
                canvas.drawColor(0xFF000000);
            }
            /* A light readability veil over the background. */
            canvas.drawColor(0x4D000000);

            long now = android.os.SystemClock.uptimeMillis();
            float[] progress = new float[3];
            boolean animating = false;
            for (int i = 0; i < 3; i++) {
                // Progress for item i runs from 0 to 1 over ANIM_MS after its delay; new frames
                // are requested until all three reach 1.
                float p = (now - startTime - delays[i]) / ANIM_MS;
                progress[i] = p < 0f ? 0f : (p > 1f ? 1f : p);
                animating |= progress[i] < 1f;
            }
            if (animating) postInvalidateOnAnimation();

            float topTextSize = h * 0.041f, nameTextSize = h * 0.052f;
            // Icon width is a whole multiple of 64 px so the pixel art scales evenly; h = 1080
            // gives 0.115 * 1080 / 64 = 1.94, rounded to 2, so 128 px.
            float iconWidth = Math.max(1, Math.round(h * 0.115f / 64f)) * 64f;
            float gap = h * 0.030f, middleGap = h * 0.036f;
            text.setTextSize(topTextSize);
            Paint.FontMetrics topMetrics = text.getFontMetrics();
            float topTextHeight = topMetrics.descent - topMetrics.ascent;
            text.setTextSize(nameTextSize);
            Paint.FontMetrics nameMetrics = text.getFontMetrics();
            float nameTextHeight = nameMetrics.descent - nameMetrics.ascent;
            // The label, icon and name are stacked with gaps and the stack is centred vertically.
            float stackHeight = topTextHeight + middleGap + iconWidth + gap
                    + nameTextHeight;
            float stackTop = h * 0.5f - stackHeight * 0.5f;
            float cx = w * 0.5f;
            float topCy = stackTop + topTextHeight * 0.5f;
            float iconTop = stackTop + topTextHeight + middleGap;
            float iconCy = iconTop + iconWidth * 0.5f;
            float nameCy = iconTop + iconWidth + gap + nameTextHeight * 0.5f;

            drawLabel(canvas, "PORT MADE BY", cx, topCy, topTextSize,
                    0xFFE4DCCD, progress[0]);
            drawTelegram(canvas, cx, iconCy, iconWidth, progress[1]);
            // The hit area is the full icon square and is set on every draw, even before the icon
            // has faded in.
            teleRect.set(cx - iconWidth * 0.5f, iconCy - iconWidth * 0.5f,
                    cx + iconWidth * 0.5f, iconCy + iconWidth * 0.5f);
            drawLabel(canvas, "nightporter", cx, nameCy, nameTextSize, 0xFFFFFFFF,
                    progress[2]);

            if (!status.isEmpty()) {
                text.setStyle(Paint.Style.FILL);
                text.setTextSize(h * 0.024f);
                text.setColor(0xFFD6CDBB);
                text.setAlpha(220);
                canvas.drawText(status, w * 0.5f, h - h * 0.045f, text);
            }
        }

        /**
         * The label fades in, rises from half its text size below its spot, and grows from 90% to
         * full size as the eased progress goes from 0 to 1. The shadow is cleared afterwards
         * because the same Paint draws the status line.
         */
        private void drawLabel(Canvas canvas, String label, float cx, float cy,
                               float textSize, int color, float p) {
            if (p <= 0f) return;
            float e = ease(p);
            text.setTextSize(textSize);
            text.setStyle(Paint.Style.FILL);
            text.setColor(color);
            text.setAlpha(Math.round(255f * e));
            text.setShadowLayer(textSize * 0.11f, 0f, textSize * 0.045f,
                    0xCC000000);
            Paint.FontMetrics fm = text.getFontMetrics();
            // Baseline offset that centres the text on cy after the translation.
            float baseline = -(fm.ascent + fm.descent) * 0.5f;
            float drop = (1f - e) * textSize * 0.5f;
            float scale = 0.90f + 0.10f * e;
            int state = canvas.save();
            canvas.translate(cx, cy + drop);
            canvas.scale(scale, scale);
            canvas.drawText(label, 0, baseline, text);
            canvas.restoreToCount(state);
            text.clearShadowLayer();
        }

        /**
         * While pressed, the pressed bitmap is used and shrunk to 94%. The icon is drawn without
         * filtering, and the shared paint's filtering and alpha are then restored for the
         * background draw.
         */
        private void drawTelegram(Canvas canvas, float cx, float cy,
                                  float full, float p) {
            if (p <= 0f) return;
            float e = ease(p);
            Bitmap b = telePressed && teleDown != null ? teleDown : tele;
            float scale = (0.90f + 0.10f * e)
                    * (telePressed ? 0.94f : 1f);
            if (b == null || b.isRecycled()) return;
            // The target is a square of side full * scale, for example 128 * 0.9 = 115.2.
            float bitmapScale = full * scale / b.getWidth();
            float half = b.getWidth() * bitmapScale * 0.5f;
            dst.set(cx - half, cy - half, cx + half, cy + half);
            paint.setFilterBitmap(false);
            paint.setAlpha(Math.round(e * 255f));
            canvas.drawBitmap(b, null, dst, paint);
            paint.setFilterBitmap(true);
            paint.setAlpha(255);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The pressed state follows whether the finger is over the icon, so sliding off clears
            // it and sliding back sets it; lifting while over the icon opens the link.
            boolean inside = teleRect.contains(event.getX(), event.getY());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    telePressed = inside;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (telePressed != inside) {
                        telePressed = inside;
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    boolean open = telePressed && inside;
                    telePressed = false;
                    invalidate();
                    if (open) openTelegram();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    telePressed = false;
                    invalidate();
                    return true;
            }
            return true;
        }
    }
}
