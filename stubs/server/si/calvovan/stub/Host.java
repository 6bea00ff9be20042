/*
 * The host's part of running the app under Robolectric, as a device does it: the stub server as
 * the network behind the system proxy, the connectivity broadcast, the main looper turning while
 * requests answer, the media provider's file scan, and the screen as a picture and as its visible
 * texts. No app logic.
 */
package si.calvovan.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

public class Host {

    /** Starts the stub server from stubs/data and routes the JVM's HTTP through it. */
    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer(new File("stubs/data")).start(0);
        server.useAsProxy();
        return server;
    }

    /**
     * The connectivity broadcast a device sends when the network comes up or goes down. It is
     * sticky, so a receiver registered later gets the last one at once.
     */
    @SuppressWarnings("deprecation")
    public static void network(boolean up) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (!up) intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        idle(0);
    }

    /**
     * Lets the main looper run for the given time, as it would on a device, drawing a frame of
     * every window each 16 ms so that scrolls and drawer slides move on.
     */
    public static void idle(long millis) {
        long step = Math.min(16, millis);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            millis -= step;
            WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
            for (String name : wm.getViewRootNames()) {
                View root = wm.getRootView(name);
                if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
                    if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight())
                        frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(frame));
                }
            }
        } while (millis > 0);
    }

    private static Bitmap frame;

    /** Turns the main looper, with background work going on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // counted in turns, since the sandbox's clock is the looper's
        for (int turn = 0; !condition.getAsBoolean(); turn++) {
            if (turn > 3000) throw new AssertionError("timed out");
            idle(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle(0);
    }

    /**
     * Waits until the app's background tasks have finished and their results have reached the
     * main looper, then lets half a second of frames pass for what they set moving.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor(() -> {
            quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
            return quiet[0] > 3;
        });
        idle(500);
    }

    /** Saves the activity's window as a PNG. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the visible text views under a view, in drawing order. */
    public static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * The device's media provider, only as far as its file scan: an intent that hands a camera a
     * file to write gets it scanned on the way out.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    public static void mediaProvider() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
