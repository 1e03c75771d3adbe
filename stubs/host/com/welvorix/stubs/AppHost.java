package com.welvorix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host that stands in for the Android system under Robolectric: it launches the app the way
 * the launcher does, lets its timers and background replies run, and brings up every activity and
 * service that the app starts, and tears down those it finishes or stops.
 */
public final class AppHost {
    private static final List<ActivityController<? extends Activity>> sActivities = new ArrayList<ActivityController<? extends Activity>>();
    private static final List<ServiceController<? extends Service>> sServices = new ArrayList<ServiceController<? extends Service>>();
    /** Each screen's starter and the intent it was started with, for results and resuming. */
    private static final java.util.Map<Activity, Object[]> sStarters = new java.util.HashMap<Activity, Object[]>();
    private static final java.util.Set<Activity> sStopped = new java.util.HashSet<Activity>();
    private static final List<Activity> sHistory = new ArrayList<Activity>();
    private static long sLastStart;

    private AppHost() {
    }

    /** The app's process-wide singletons: a new process starts without them. */
    private static final String[] SINGLETONS = {
            "com.welvorix.cloudlife.jni.JniClass#mInstance",
            "com.welvorix.lib.util.DpBroadcastManager#mInstance",
            "com.welvorix.lib.util.SharedPreferencesUtils#mInstance",
            "com.welvorix.lib.media.DiskLruCache#mInstance",
            "com.welvorix.lib.media.MediaManager#mInstance",
            "com.welvorix.lib.media.MediaDbHelper#mInstance",
            "com.welvorix.lib.content.database.DbHelper#mInstance",
            "com.welvorix.lib.content.AccountCenter#mInstance",
            "com.welvorix.lib.action.AppAction#isEvironmentStart",
            "com.welvorix.lib.async.AsyncManager#mInstance",
            "com.welvorix.lib.content.DpRunEnvironment#updateResponseBean",
            "android.support.v4.content.LocalBroadcastManager#mInstance",
    };

    /** The newest screen of this class that the app has shown, even if it has finished since. */
    public static <T extends Activity> T lastOf(Class<T> cls) {
        for (int i = sHistory.size() - 1; i >= 0; i--) {
            if (cls.isInstance(sHistory.get(i))) return cls.cast(sHistory.get(i));
        }
        return null;
    }

    /**
     * Forgets the screens and services of an earlier run and the app's singletons: each
     * Robolectric test has a new application, as a new process would have, but the app's classes
     * (and their statics) are shared between tests.
     */
    public static void reset() {
        for (String s : SINGLETONS) {
            String[] parts = s.split("#");
            try {
                java.lang.reflect.Field f = Class.forName(parts[0]).getDeclaredField(parts[1]);
                f.setAccessible(true);
                Object old = f.get(null);
                if (old instanceof com.welvorix.lib.async.AsyncManager) ((com.welvorix.lib.async.AsyncManager) old).close();
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(s, e);
            }
        }
        try {
            // created eagerly, once a process: a new process has a new one (its cached users too)
            java.lang.reflect.Constructor<?> c = com.welvorix.cloudlife.user.PostsManager.class.getDeclaredConstructor();
            c.setAccessible(true);
            java.lang.reflect.Field f = com.welvorix.cloudlife.user.PostsManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, c.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StubData.reset();
        Intercom.reset();
        com.welvorix.stubs.web.WebStub.start();
        com.welvorix.stubs.web.WebStub.reset();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        sActivities.clear();
        sServices.clear();
        sStarters.clear();
        sStopped.clear();
        sHistory.clear();
        // the media player plays any sound the app opens, as half a second of audio
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) { return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0); }
        });
        // the microphone gives silence at the recorder's own pace (16-bit samples), as a real one does
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource get(final android.media.AudioRecord r) {
                return new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] data, int off, int len, boolean blocking) {
                        java.util.Arrays.fill(data, off, off + len, (byte) 0);
                        try {
                            Thread.sleep(len * 1000L / (2L * r.getChannelCount() * r.getSampleRate()));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        return len;
                    }
                };
            }
        });
    }

    /** Starts the launcher activity, as a tap on the app's icon does, and lets the start-up run. */
    public static Activity launch(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        return settle(millis);
    }

    /**
     * Lets the app run for about this much of its own time: the main looper's clock moves on in
     * small steps, background threads get real time for their replies, and started screens and
     * services are brought up. Returns the screen on top.
     */
    public static Activity settle(long millis) {
        long step = 50;
        for (long t = 0; t <= millis; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            follow();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        return current();
    }

    /** The screen on top, or null when every screen has finished. */
    public static Activity current() {
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            Activity a = sActivities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** Taps the view with this id on the screen on top, then lets the app answer. */
    public static Activity click(int id, long millis) {
        userPace();
        find(id).performClick();
        return settle(millis);
    }

    /**
     * A user's next tap comes a moment after a new screen shows: the app's screens drop a start
     * that follows the last one within a second of real time.
     */
    public static void userPace() {
        long wait = sLastStart + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The view with this id on the top screen's windows, dialogs and popups first. */
    public static View find(int id) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalStateException("no view " + id + " on " + current());
    }

    /** The shown windows of the screen on top: its own first, then its dialogs and popups. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        List<View> shown = new ArrayList<View>();
        shown.add(current().getWindow().getDecorView());
        try {
            java.lang.reflect.Field views = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
            views.setAccessible(true);
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            for (View v : new ArrayList<View>((List<View>) views.get(global))) {
                if (v != shown.get(0) && v.isShown() && ownerOf(v) == current()) shown.add(v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return shown;
    }

    /** Presses Back on the screen on top, then lets the app answer. */
    public static Activity back(long millis) {
        Activity a = current();
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        return settle(millis);
    }

    /** The running services of the given class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        for (ServiceController<? extends Service> c : sServices) {
            if (cls.isInstance(c.get())) return cls.cast(c.get());
        }
        return null;
    }

    /** Draws the screen on top into a PNG file, as a user would see it. */
    public static void saveScreen(File png) throws Exception {
        View root = current().getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        // dialogs and popups are windows of their own, drawn over the screen where they stand
        for (View v : windows()) {
            if (v == root) continue;
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            // as the window manager does: a window stays on the screen, a bottom-gravity one sits at the bottom
            android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) v.getLayoutParams();
            if ((lp.gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.BOTTOM) at[1] = h - v.getHeight() - lp.y;
            canvas.save();
            canvas.translate(Math.max(0, Math.min(at[0], w - v.getWidth())), at[1]);
            v.draw(canvas);
            canvas.restore();
        }
        FileOutputStream out = new FileOutputStream(png);
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** The screen a window belongs to (a dialog's context wraps its screen), or null. */
    private static Activity ownerOf(View v) {
        android.content.Context c = v.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private static void follow() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next;
            while ((next = app.getNextStartedService()) != null) {
                Class<? extends Service> cls = classOf(next.getComponent(), Service.class);
                if (cls != null && service(cls) == null) {
                    sServices.add(Robolectric.buildService(cls, next).create().startCommand(0, 1));
                } else if (cls != null) {
                    for (ServiceController<? extends Service> c : sServices) {
                        if (cls.isInstance(c.get())) c.withIntent(next).startCommand(0, 2);
                    }
                }
                changed = true;
            }
            while ((next = app.getNextStoppedService()) != null) {
                for (int i = sServices.size() - 1; i >= 0; i--) {
                    if (sServices.get(i).get().getClass().getName().equals(next.getComponent().getClassName())) {
                        sServices.remove(i).destroy();
                    }
                }
                changed = true;
            }
            while ((next = app.getNextStartedActivity()) != null) {
                start(next);
                changed = true;
            }
            for (int i = sActivities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = sActivities.get(i);
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    sActivities.remove(i);
                    finished(c);
                    changed = true;
                }
            }
        }
    }

    private static void finished(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        if (!sStopped.remove(a)) c.pause().stop();
        c.destroy();
        Object[] starter = sStarters.remove(a);
        Activity top = current();
        if (top == null || !sStopped.remove(top)) return;
        for (ActivityController<? extends Activity> t : sActivities) {
            if (t.get() != top) continue;
            if (starter != null && starter[0] == top) {
                try {
                    shadowOf(top).receiveResult((Intent) starter[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started with startActivity: no result goes back
                }
            }
            if (!top.isFinishing()) t.restart().start().resume();
        }
    }

    private static void start(Intent intent) {
        Class<? extends Activity> cls = classOf(intent.getComponent(), Activity.class);
        if (cls == null) return;
        Activity top = current();
        if (top != null && top.getClass() == cls
                && (intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
            for (ActivityController<? extends Activity> c : sActivities) {
                if (c.get() == top) c.newIntent(intent);
            }
            return;
        }
        if (top != null) {
            for (ActivityController<? extends Activity> c : sActivities) {
                if (c.get() == top) c.pause().stop();
            }
            sStopped.add(top);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        sActivities.add(c);
        sHistory.add(c.get());
        sLastStart = System.currentTimeMillis();
        if (top != null) sStarters.put(c.get(), new Object[] {top, intent});
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classOf(ComponentName component, Class<T> base) {
        if (component == null) return null;
        try {
            Class<?> cls = Class.forName(component.getClassName());
            return base.isAssignableFrom(cls) ? (Class<? extends T>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
