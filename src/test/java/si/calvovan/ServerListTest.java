/*
 * Drives MenuActivity under Robolectric against the stub server and checks the server list: how a
 * first start seeds it, how the editor adds and changes entries, how deletion works, and how
 * connecting, playing, logos and the drawer behave. Each test prepares any old data first, then
 * starts the menu and reads its fields (srv, pa, menuView, vp, bs, tv, database) directly after
 * clicking menu items or buttons. Host.idle, waitFor and settle turn the main looper so that
 * background requests and their results land before a test asserts anything.
 */
package si.calvovan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;

import si.calvovan.stub.Host;

/**
 * Native graphics gives bitmaps real pixels, which the logo checks read with getPixel and
 * getWidth.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerListTest extends AppTest {

    /** The old CSV list of servers on external storage. */
    static void oldCsv(String lines) throws Exception {
        // Each line of this file is a comma-separated entry. The tests below use the fields name,
        // host, port, user, password, an auto flag and a lock flag.
        File csv = new File(Environment.getExternalStorageDirectory(), "sdms.txt");
        // External storage may not exist yet in the sandbox, so the directory is created before
        // the file is written.
        csv.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(csv)) {
            w.write(lines);
        }
    }

    @Test
    public void firstStartSeedsTheDemoEntryBehindTheBlankPage() {
        // No old data exists, so the list holds only the blank page at index 0 and the seeded Demo
        // entry.
        MenuActivity menu = startMenu();
        assertEquals(2, menu.srv.size());
        assertTrue(menu.srv.get(0).isSdmsMobile());
        assertEquals("Demo", menu.srv.get(1).name);
        assertEquals("showcase.example", menu.srv.get(1).host);
        // The pager has one page for each entry in srv.
        assertEquals(2, menu.pa.getCount());
    }

    @Test
    public void firstStartSeedsFromOldPreferenceFiles() throws Exception {
        Context ctx = Host.context();
        // An old server is stored as a shared-preferences file plus a picture, both named by its
        // code.
        new File(ctx.getFilesDir(), "00000007.png").createNewFile();
        ctx.getSharedPreferences("00000007", Context.MODE_PRIVATE).edit().putString("ServerName", "Zeta")
                .putString("ServerAddress", "zeta.example").putString("UserName", "demo").putBoolean("RequirePassword", true).commit();
        // A leftover picture for code 00000000 has no preferences. It produces no entry, yet the
        // import still removes it.
        new File(ctx.getFilesDir(), "00000000.png").createNewFile();
        MenuActivity menu = startMenu();
        // Only the Zeta preferences yield an entry, so the list holds the blank page and Zeta.
        assertEquals(2, menu.srv.size());
        Server s = menu.srv.get(1);
        assertEquals("Zeta", s.name);
        // The RequirePassword preference becomes lock. No key was written for auto, so it stays
        // false.
        assertTrue(s.lock);
        assertFalse(s.auto);
        // Once imported, the old pictures and preferences are gone, so a later start cannot import
        // them again.
        assertFalse(new File(ctx.getFilesDir(), "00000007.png").exists());
        assertFalse(new File(ctx.getFilesDir(), "00000000.png").exists());
        assertTrue(ctx.getSharedPreferences("00000007", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void firstStartSeedsFromTheOldCsvSortedByName() throws Exception {
        // The line with neither a name nor a host is not imported, which leaves the blank page
        // plus three entries. Beta's sixth field, 1, turns on auto. The nameless gama line is
        // shown as host:port.
        oldCsv("beta,beta.example,8080,u,p,1\n,\nAlfa,alfa.example\n,gama.example,81\n");
        MenuActivity menu = startMenu();
        assertEquals(4, menu.srv.size());
        assertEquals("Alfa", menu.srv.get(1).getDisplayName());
        assertEquals("beta", menu.srv.get(2).getDisplayName());
        assertTrue(menu.srv.get(2).auto);
        assertEquals("gama.example:81", menu.srv.get(3).getDisplayName());
    }

    @Test
    public void addServerThroughTheEditor() {
        MenuActivity menu = startMenu();
        // Menu item 1 opens the editor for a new entry.
        shadowOf(menu).clickMenuItem(1);
        EditorActivity editor = start(menu, EditorActivity.class);
        assertEquals("Nastavitve strežnika", editor.getTitle());
        // Editor rows: 0 is the name, 1 the host, 2 the port, 3 the user and 4 the password. The
        // checkbox in row 6 sets lock, as the assertion on saved.lock shows.
        editRow(editor, 0, "Testni");
        editRow(editor, 1, "showcase.example");
        editRow(editor, 3, "janez");
        editRow(editor, 4, "skrivnost");
        find(editorRow(editor, 6), android.widget.CheckBox.class, null).performClick();
        button(editor, "Potrdi").performClick();
        // The editor's result has to be handed back to the menu by hand, because Robolectric does
        // not deliver it on its own.
        returnResult(editor, menu);
        Server saved = menu.database.getServer(menu.getSelectedServer().code);
        assertEquals("Testni", saved.name);
        assertEquals("janez", saved.user);
        assertEquals("skrivnost", saved.pass);
        assertTrue(saved.lock);
        // The new entry adds a third page to the pager.
        assertEquals(3, menu.pa.getCount());
        // The drawer list lays out its rows only as frames pass, so 100 ms of frames are run
        // before its count is read.
        Host.idle(100);
        assertEquals(3, menu.menuView.getCount());
        assertEquals("Testni", ((Server) menu.menuView.getAdapter().getItem(menu.vp.getCurrentItem())).getDisplayName());
    }

    @Test
    public void editLockedServerAsksItsPasswordAndSavesTheChange() throws Exception {
        // The port and auto fields are empty and the seventh field is 1, so this entry is locked
        // with password demo and never logs in on its own.
        oldCsv("Zaklenjen,showcase.example,,demo,demo,,1\n");
        MenuActivity menu = startMenu();
        Server server = connectDemo(menu);
        // Menu item 2 edits the current entry. Because the entry is locked, a password prompt
        // appears instead of the editor.
        shadowOf(menu).clickMenuItem(2);
        assertNull(shadowOf(menu).peekNextStartedActivity());
        typeAndConfirm("narobe");
        // A wrong password leaves the editor closed. The menu item has to be clicked again to get
        // a new prompt.
        assertNull(shadowOf(menu).peekNextStartedActivity());
        shadowOf(menu).clickMenuItem(2);
        typeAndConfirm("demo");
        EditorActivity editor = start(menu, EditorActivity.class);
        editRow(editor, 2, "8080");
        button(editor, "Potrdi").performClick();
        returnResult(editor, menu);
        // Only the port changed, and the database holds the new value.
        assertEquals("8080", menu.database.getServer(menu.srv.get(1).code).port);
        // the connected server logs in again with its new definition, and play opens its map
        Host.waitFor(() -> server.load);
        assertTrue(stub.requests("/login.dll").get(1).contains("showcase.example:8080/login.dll"));
        // Play on the locked entry asks for the password again before the map opens.
        menu.bs.performClick();
        typeAndConfirm("demo");
        MainActivity main = start(menu, MainActivity.class);
        Host.waitFor(() -> main.map.map != null);
    }

    @Test
    public void editCancelledOrUnchangedSavesNothing() {
        MenuActivity menu = startMenu();
        // Page 1 is Demo, and the edit item acts on the current page.
        menu.vp.setCurrentItem(1);
        shadowOf(menu).clickMenuItem(2);
        EditorActivity editor = start(menu, EditorActivity.class);
        editRow(editor, 0, "Drugo ime");
        // Cancel discards the name typed into row 0.
        button(editor, "Prekliči").performClick();
        returnResult(editor, menu);
        assertEquals("Demo", menu.database.getServer(menu.srv.get(1).code).name);
        shadowOf(menu).clickMenuItem(2);
        editor = start(menu, EditorActivity.class);
        // Confirming without any change also leaves the stored name as it was.
        button(editor, "Potrdi").performClick();
        returnResult(editor, menu);
        assertEquals("Demo", menu.database.getServer(menu.srv.get(1).code).name);
        assertEquals("Demo", menu.srv.get(1).name);
    }

    @Test
    public void deleteServerAfterConfirmationWithItsFiles() throws Exception {
        MenuActivity menu = startMenu();
        // Settling first lets the start's own background work finish before the page is switched.
        Host.settle();
        Server demo = menu.srv.get(1);
        menu.vp.setCurrentItem(1);
        // confirmed right after the login answers, while the logo parts are still on their way
        while (stub.requests("/login.dll").isEmpty()) Thread.sleep(5);
        // The server's request handler is synchronized on the server object. While this block
        // holds that lock, the logo-part requests that follow the login wait, so the deletion
        // happens before they are answered.
        synchronized (stub) {
            Host.waitFor(() -> demo.load);
            assertTrue(new File(menu.getFilesDir(), demo.code + "-p.png").exists());
            shadowOf(menu).clickMenuItem(3);
            // The negative button keeps the entry. The database counts only real servers, not the
            // blank page, so it still holds 1.
            press(dialog(), DialogInterface.BUTTON_NEGATIVE);
            assertEquals(1, menu.database.getServerCount());
            shadowOf(menu).clickMenuItem(3);
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
        }
        Host.settle();
        // After the lock is released, the two held logo requests are answered even though their
        // server has been deleted.
        assertEquals(2, stub.requests("showcase.example/logo-").size());
        assertEquals(0, menu.database.getServerCount());
        assertNull(menu.database.getServer(demo.code));
        // Only the blank page is left in the list.
        assertEquals(1, menu.srv.size());
        // the drawer list is laid out again with one row
        Host.idle(100);
        assertEquals(1, menu.menuView.getCount());
        // The message lists the files directory if the check fails. No file named by the deleted
        // code may remain, including logo parts that arrived after the deletion.
        assertEquals(java.util.Arrays.toString(menu.getFilesDir().list()), 0, menu.getFilesDir().list((d, n) -> n.startsWith(demo.code)).length);
    }

    @Test
    public void connectParsesTheSettingsAndShowsThePlayButton() {
        MenuActivity menu = startMenu();
        // The play button stays hidden until a login succeeds.
        assertEquals(View.INVISIBLE, menu.bs.getVisibility());
        Server demo = connectDemo(menu);
        assertTrue(demo.load);
        assertEquals("u-demo", demo.userid);
        assertEquals("SDMS predstavitev", demo.serverName);
        assertEquals(2, demo.lyr.length);
        assertEquals(View.VISIBLE, menu.bs.getVisibility());
        // The password goes out as Base64 of demo, ZGVtbw==, followed by a newline, and all of it
        // is URL-encoded into ZGVtbw%3D%3D%0A.
        assertTrue(stub.requests("/login.dll").get(0).contains("username=demo&password=ZGVtbw%3D%3D%0A"));
    }

    @Test
    public void connectShowsTheServersReasonForAWrongPassword() {
        MenuActivity menu = startMenu();
        // Only the in-memory password is changed, which is enough to make the next login fail.
        menu.srv.get(1).pass = "narobe";
        Server demo = connectDemo(menu);
        assertFalse(demo.load);
        assertEquals(View.INVISIBLE, menu.bs.getVisibility());
        assertEquals(View.VISIBLE, menu.tv.getVisibility());
        // The server's reason text is shown as it stands, in the status view.
        assertEquals("Napačno uporabniško ime ali geslo", menu.tv.getText().toString());
    }

    @Test
    public void connectShowsTheErrorForNoOrAnUnreachableHost() {
        MenuActivity menu = startMenu();
        Server s = menu.srv.get(1);
        // With an empty host, the error is shown and no request is sent at all.
        s.host = "";
        connectDemo(menu);
        assertEquals("Strežnik ni določen", menu.tv.getText().toString());
        assertTrue(stub.requests("/login.dll").isEmpty());
        s.host = "sdms.invalid";
        // With the proxy setting cleared, the request is not routed to the stub server, so the
        // .invalid name must be resolved directly and fails.
        System.clearProperty("http.proxyHost");
        // The connectivity broadcast makes the menu try the current entry again.
        Host.network(true);
        Host.waitFor(() -> !s.loading);
        assertFalse(s.load);
        // The text is passed as the assertion message, so a failure shows what was displayed in
        // place of an exception name.
        assertTrue(menu.tv.getText().toString(), menu.tv.getText().toString().startsWith("IOException"));
    }

    @Test
    public void offlineShowsNoInternet() {
        MenuActivity menu = startMenu();
        // The down broadcast is sticky, so the menu already knows the network is down when the
        // page is selected.
        Host.network(false);
        menu.vp.setCurrentItem(1);
        Host.idle(1000);
        assertEquals("Ni internetne povezave!", menu.tv.getText().toString());
        assertEquals(View.VISIBLE, menu.tv.getVisibility());
        assertTrue(stub.requests("/login.dll").isEmpty());
    }

    @Test
    public void playOpensTheMapForTheServer() {
        MenuActivity menu = startMenu();
        Server demo = connectDemo(menu);
        menu.bs.performClick();
        android.content.Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The started MainActivity receives the server's code in the parameter extra.
        assertEquals(demo.code, intent.getStringExtra("parameter"));
    }

    @Test
    public void playOnALockedServerAsksThePassword() throws Exception {
        oldCsv("Zaklenjen,showcase.example,,demo,demo,,1\n");
        MenuActivity menu = startMenu();
        connectDemo(menu);
        menu.bs.performClick();
        // The entry is locked, so play starts nothing until the password is confirmed.
        assertNull(shadowOf(menu).peekNextStartedActivity());
        typeAndConfirm("demo");
        assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoLogonOpensTheMapThreeSecondsAfterLogin() throws Exception {
        // The sixth field, 1, turns on auto, and the seventh is absent, so no password is asked.
        oldCsv("Samodejni,showcase.example,,demo,demo,1\n");
        MenuActivity menu = startMenu();
        connectDemo(menu);
        // Nothing has started 2 s after login, and the map is open by 3.5 s.
        Host.idle(2000);
        assertNull(shadowOf(menu).peekNextStartedActivity());
        Host.idle(1500);
        assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logosComeFromTheLogoServerAndTheServersRootOnlyWhenChanged() throws Exception {
        MenuActivity menu = startMenu();
        // Index 0 is the blank page. Its image view must show the very bitmap stored as its logo,
        // not a copy.
        Host.waitFor(() -> menu.srv.get(0).logo != null);
        assertSame(menu.srv.get(0).logo, ((android.graphics.drawable.BitmapDrawable) ((ImageView) menu.srv.get(0).view).getDrawable()).getBitmap());
        // This is the colour expected at the left edge, half way down the window's height.
        assertEquals(0xFF3F7FBF, menu.srv.get(0).logo.getPixel(2, menu.window.y / 2));
        Server demo = connectDemo(menu);
        Host.waitFor(() -> demo.logo != null && demo.logo.getPixel(2, menu.window.y / 2) == 0xFF1A3A5C);
        assertTrue(new File(menu.getFilesDir(), demo.code + "-p.png").exists());
        // The first login fetches two parts from the server's own logo paths.
        assertEquals(2, stub.requests("showcase.example/logo-").size());
        // a new start logs in again: unchanged dates fetch nothing, a changed one fetches that part
        stub.data.getJSONObject("logo").getJSONObject("root").getJSONObject("lt").put("date", "20260301-000000");
        MenuActivity again = startMenu();
        connectDemo(again);
        Host.waitFor(() -> stub.requests("showcase.example/logo-").size() > 2);
        Host.idle(500);
        // The new start fetches only the part whose date changed, so one request is added and it
        // is for logo-lt.png.
        assertEquals(3, stub.requests("showcase.example/logo-").size());
        assertTrue(stub.requests("showcase.example/logo-").get(2).endsWith("logo-lt.png"));
        assertEquals(3, stub.requests("/scripts/mobile/logo-").size());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void landscapeLogoIsCompositedAndCachedForItsOrientation() {
        MenuActivity menu = startMenu();
        // The land qualifier makes the menu report landscape.
        assertTrue(menu.landscape);
        // In landscape the composed logo is as wide as the window and is cached under the -l name.
        Host.waitFor(() -> new File(menu.getFilesDir(), "00000000-l.png").exists() && menu.srv.get(0).logo != null
                && menu.srv.get(0).logo.getWidth() == menu.window.x);
        // No portrait copy is written while the device is in landscape.
        assertFalse(new File(menu.getFilesDir(), "00000000-p.png").exists());
        assertTrue(menu.window.x > menu.window.y);
    }

    @Test
    public void drawerTapSwitchesThePager() {
        MenuActivity menu = startMenu();
        View row = menu.menuView.getAdapter().getView(1, null, menu.menuView);
        // Tapping drawer row 1 moves the pager to page 1 and sets the title to that server's name.
        menu.menuView.performItemClick(row, 1, 1);
        assertEquals(1, menu.vp.getCurrentItem());
        assertEquals("Demo", menu.getTitle().toString());
    }
}
