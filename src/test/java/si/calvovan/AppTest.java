package si.calvovan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import si.calvovan.stub.Host;
import si.calvovan.stub.StubServer;

/**
 * Runs the app as a user does, against a fresh stub server per test.
 */
public abstract class AppTest {
    StubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = Host.startServer();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    static MenuActivity startMenu() {
        Intent launch = Host.context().getPackageManager().getLaunchIntentForPackage("si.calvovan");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        Host.network(true);
        return menu;
    }

    /** Swipes the pager to the Demo entry and waits for its login. */
    static Server connectDemo(MenuActivity menu) {
        Server demo = menu.getServer(menu.srv.get(1).code);
        menu.vp.setCurrentItem(1);
        Host.waitFor(() -> !menu.butPaging && (demo.load || (!demo.loading && !demo.reason.isEmpty() && !demo.reason.endsWith("..."))));
        return demo;
    }

    /** Logs in to the Demo entry, presses play and waits for the first map. */
    static MainActivity openMap() {
        MenuActivity menu = startMenu();
        connectDemo(menu);
        menu.bs.performClick();
        MainActivity main = start(menu, MainActivity.class);
        Host.waitFor(() -> main.map.map != null);
        Host.settle();
        return main;
    }

    /** Starts the activity that the given one asked for, as the system does. */
    static <T extends Activity> T start(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // a device focuses the first focusable view of a new window (targetSdkVersion below 28)
        activity.getWindow().getDecorView().restoreDefaultFocus();
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        return activity;
    }

    /** Hands a finished activity's result back to the one that started it. */
    static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.idle(0);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        Host.idle(0);
    }

    static void typeAndConfirm(String text) {
        AlertDialog d = dialog();
        EditText input = find(d.getWindow().getDecorView(), EditText.class, null);
        input.setText(text);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first view of the class under root, with the text when one is given. */
    static <T extends View> T find(View root, Class<T> cls, String text) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all)
            if (cls.isInstance(v) && (text == null || (v instanceof TextView && ((TextView) v).getText().toString().equals(text))))
                return cls.cast(v);
        return null;
    }

    static void collect(View v, List<View> all) {
        all.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
    }

    static Button button(Activity a, String text) {
        return find(a.getWindow().getDecorView(), Button.class, text);
    }

    static MotionEvent event(long down, long time, int action, float x, float y) {
        return MotionEvent.obtain(down, time, action, x, y, 0);
    }

    /** A finger down and up at the map point, held for the given time. */
    static void tap(MainActivity main, double x, double y, long held) {
        MainActivityMapView map = main.map;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, map.xc2p(x), map.yc2p(y)));
        map.dispatchTouchEvent(event(t, t + held, MotionEvent.ACTION_UP, map.xc2p(x), map.yc2p(y)));
        Host.idle(0);
    }

    /** Waits until the stub has answered one more request for the path. */
    void waitForRequest(String path, int before) {
        Host.waitFor(() -> stub.requests(path).size() > before);
        Host.settle();
    }

    static MainActivityDataListView hits(MainActivity main) {
        return find(main.getWindow().getDecorView(), MainActivityDataListView.class, null);
    }

    /** Taps the map at the record and opens the group of its hit. */
    MainActivityDataListView tapRecord(MainActivity main, double x, double y) {
        int before = stub.requests("/click.dll").size();
        tap(main, x, y, 100);
        waitForRequest("/click.dll", before);
        MainActivityDataListView hits = hits(main);
        hits.expandGroup(0);
        Host.idle(100);
        return hits;
    }

    /** The map's editor for the record at the point, opened through its hit's more button. */
    EditorActivity openRecord(MainActivity main, double x, double y) {
        tapRecord(main, x, y).getChildAt(1).findViewById(104).performClick();
        return start(main, EditorActivity.class);
    }

    static android.widget.ListView editorList(EditorActivity editor) {
        return find(editor.getWindow().getDecorView(), android.widget.ListView.class, null);
    }

    /** The editor's row, scrolled into view. */
    static View editorRow(EditorActivity editor, int row) {
        android.widget.ListView lv = editorList(editor);
        lv.setSelection(row);
        Host.idle(20);
        return lv.getChildAt(row - lv.getFirstVisiblePosition());
    }

    /** Taps the editor's row and types the text into its dialog. */
    static void editRow(EditorActivity editor, int row, String text) {
        editorRow(editor, row).performClick();
        typeAndConfirm(text);
    }
}
