/*
 * Drives the map screen from start to finish. Each test opens the map against the stub server and
 * acts through touches, drawer entries, dialog fragments, editor results or the page's script
 * bridge. It then checks the requests the stub recorded and the app's state: the map window c, the
 * scale f, tiles, hits and database rows. Request counts are taken before an action and waited on
 * after it, so each check reads the request that action caused.
 */
package si.calvovan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import si.calvovan.stub.Host;
import si.calvovan.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest extends AppTest {

    static DrawerLayout drawer(MainActivity main) {
        return find(main.getWindow().getDecorView(), DrawerLayout.class, null);
    }

    /**
     * Indexes the map's parent children by position. The tests use 1 for the search button, 2 for
     * the location button and 5 for the offline cover.
     */
    static View mapButton(MainActivity main, int i) {
        return ((ViewGroup) main.map.getParent()).getChildAt(i);
    }

    /** Taps an entry of the left drawer's list by its flat position. */
    static void menuEntry(MainActivity main, int position) {
        // A null view is enough for performItemClick. The flat position counts group and child
        // rows alike, so an expanded group pushes later entries down.
        MainActivityMenuListView menu = find(main.getWindow().getDecorView(), MainActivityMenuListView.class, null);
        menu.performItemClick(null, position, position);
        Host.idle(100);
    }

    static View fragmentView(MainActivity main, String tag) {
        // Fragment transactions run on the main looper, so pending work runs before the lookup. A
        // tag the app did not use returns null here.
        Host.idle(0);
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return f.getDialog().getWindow().getDecorView();
    }

    String lastMapRequest() {
        // Matches both map.jpg and map.png requests and returns the newest one.
        java.util.List<String> l = stub.requests("/map.");
        return l.get(l.size() - 1);
    }

    @Test
    public void mapShowsTheServersWindowAndSavesThePosition() {
        MainActivity main = openMap();
        MainActivityMapView map = main.map;
        String req = stub.requests("/map.jpg").get(0);
        // The first map request carries the view's pixel size and the chosen draw list.
        assertTrue(req, req.contains("position=" + map.pw + "," + map.ph + ","));
        assertTrue(req, req.contains("&dpi=160&mapid=map&drawlist=osnovna&drawshow="));
        assertEquals(map.pw, map.map.bmp.getWidth());
        // l + r = 4000 puts the window's centre at x 2000. f is map units per pixel, the window
        // width over pw.
        assertEquals(4000, map.c.l + map.c.r, 0.01);
        assertEquals(map.c.r - map.c.l, map.f * map.pw, 0.01);
        // Longitude follows the same linear rule as fix below: 14 plus 0.000013 per map unit.
        assertEquals(14.0 + map.c.l * 0.000013, map.map.wgs.l, 1e-6);
        // the map picture is drawn: the point of T1 in its red
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(map.pw, map.ph, android.graphics.Bitmap.Config.ARGB_8888);
        map.draw(new android.graphics.Canvas(shot));
        int red = shot.getPixel((int) map.xc2p(2000), (int) map.yc2p(2000));
        assertTrue(Integer.toHexString(red), android.graphics.Color.red(red) > 180 && android.graphics.Color.green(red) < 100);
        // Pausing stores the current centre and scale. A separate Database instance then reads
        // them back from storage.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Database db = new Database(main);
        db.open();
        Server saved = db.getServer(main.server.code);
        assertEquals(2000, saved.locx, 0.01);
        assertEquals(map.f, saved.locs, 1e-4);
        // the next visit asks for the saved position
        saved.locx = 2500;
        db.updateServerLocation(saved);
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        // The count before is 1 because the first activity's map request is already recorded.
        waitForRequest("/map.jpg", 1);
        assertEquals(2500, (again.map.c.l + again.map.c.r) / 2, 0.01);
        assertEquals(saved.locs * map.pw, again.map.c.r - again.map.c.l, 0.5);
    }

    @Test
    public void tilesOfTheChosenPyramidAreFetchedOnceAndDrawnUnderTheMap() {
        MainActivity main = openMap();
        // Drawer entry 6 opens the pyramid choice.
        menuEntry(main, 6);
        View v = fragmentView(main, "PyramidsFragment");
        ListView list = find(v, ListView.class, null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        find(v, android.widget.Button.class, "Potrdi").performClick();
        // Confirming a pyramid fetches four tiles and switches the map request to map.png.
        Host.waitFor(() -> stub.requests("/tile/").size() == 4 && stub.requests("/map.png").size() == 1);
        Host.idle(200);
        assertEquals("orto", main.database.getServer(main.server.code).pyrs);
        assertTrue(stub.requests("/tile/").get(0).endsWith("/tile/orto.0.0.0.jpg?client=android&id=u-demo"));
        // Tiles are cached under the external cache dir. The later updateMap therefore fetches no
        // tile again, and the count stays 4.
        assertTrue(new File(main.getExternalCacheDir(), "tiles/orto/0/1/1.jpg").exists());
        assertEquals(4, main.map.tiles.size());
        Host.waitFor(() -> main.map.tiles.values().stream().allMatch(tile -> tile.bitmap != null));
        main.map.updateMap();
        waitForRequest("/map.png", 1);
        assertEquals(4, stub.requests("/tile/").size());
        // zoomed out past the origin, each tile still lies over its own column and row
        long t = SystemClock.uptimeMillis();
        // The fingers start 200 pixels apart (60 and 260) and end 40 apart (140 and 180), so the
        // window widens. It widens far enough that its left and bottom edges pass -2048.
        main.map.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 60, 200));
        main.map.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260));
        main.map.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 140, 180));
        main.map.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 180));
        waitForRequest("/map.png", 2);
        assertTrue(main.map.c.l < -2048 && main.map.c.b < -2048);
        for (java.util.Map.Entry<String, Tile> e : main.map.tiles.entrySet()) {
            // The last two path parts of each key are read as column and row. The tile's target
            // left and bottom must equal these times 2048.
            String[] cr = e.getKey().replace(".jpg", "").split("/");
            assertEquals(e.getKey(), Integer.parseInt(cr[cr.length - 2]) * 2048, e.getValue().target.l, 0.01);
            assertEquals(e.getKey(), Integer.parseInt(cr[cr.length - 1]) * 2048, e.getValue().target.b, 0.01);
        }
    }

    @Test
    public void dragAndPinchRequestTheMovedWindow() {
        MainActivity main = openMap();
        MainActivityMapView map = main.map;
        // The width and left edge are saved before the drag so the shift can be checked against
        // them.
        double l = map.c.l, w = map.c.r - map.c.l;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 100, 200));
        map.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_MOVE, 150, 200));
        map.dispatchTouchEvent(event(t, t + 100, MotionEvent.ACTION_MOVE, 200, 200));
        // While the finger is still down, zoomAdjustX shifts by 100 pixels times f.
        assertEquals(MainActivityMapView.DRAG_MODE, map.touchMode);
        assertEquals(l + 100 * map.f, map.zoomAdjustX(l), 0.01);
        map.dispatchTouchEvent(event(t, t + 150, MotionEvent.ACTION_UP, 200, 200));
        waitForRequest("/map.jpg", 1);
        // On release the window's left edge moves 100 pixels' worth of map units left, opposite to
        // the finger.
        assertEquals(l - 100 * w / map.pw, map.c.l, 0.5);
        // two fingers moving apart to twice their distance halve the window
        double xc = (map.c.l + map.c.r) / 2;
        t = SystemClock.uptimeMillis();
        // The fingers go from 100 apart (110 and 210) to 200 apart (60 and 260). Their midpoint
        // stays at 160, so the centre holds.
        map.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 110, 200));
        map.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 210));
        map.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 60, 260));
        assertEquals(MainActivityMapView.ZOOM_MODE, map.touchMode);
        map.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260));
        waitForRequest("/map.jpg", 2);
        // The message lists every map request when the width check fails.
        assertEquals(stub.requests("/map") + "", w / 2, map.c.r - map.c.l, 1);
        assertEquals(xc, (map.c.l + map.c.r) / 2, 1);
        // leaving the map saves the window last asked for
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Database db = new Database(main);
        db.open();
        Server saved = db.getServer(main.server.code);
        // locx holds the centre's x and locs holds the scale f.
        assertEquals(xc, saved.locx, 1);
        assertEquals(map.f, saved.locs, 1e-3);
    }

    /**
     * Builds an event with pointers 0 and 1 at x1 and x2, both at y 200, down at t and stamped t +
     * 100. For POINTER_DOWN and POINTER_UP the shifted index 1 marks the second finger as the one
     * added or lifted.
     */
    static MotionEvent pinch(long t, int action, float x1, float x2) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = i == 0 ? x1 : x2;
            c[i].y = 200;
        }
        return MotionEvent.obtain(t, t + 100, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void quickTapQueriesAndShowsTheHitsByCategory() {
        MainActivity main = openMap();
        // A hold of 100 ms counts as a tap. The long-press test below holds for 800 ms.
        tap(main, 2000, 2000, 100);
        waitForRequest("/click.dll", 0);
        String req = stub.requests("/click.dll").get(0);
        assertTrue(req, req.contains("&x=2000") && req.contains("&y=2000") && req.contains("&template=json&hits=10"));
        MainActivityDataListView hits = hits(main);
        android.widget.ExpandableListAdapter a = hits.getExpandableListAdapter();
        // Hits are grouped by category, and each group title in view id 1 carries its hit count.
        assertEquals(2, a.getGroupCount());
        assertEquals("Točke (1)", ((android.widget.TextView) a.getGroupView(0, false, null, hits).findViewById(1)).getText().toString());
        assertEquals("Objekti (2)", ((android.widget.TextView) a.getGroupView(1, false, null, hits).findViewById(1)).getText().toString());
        assertEquals("Vodnjak na trgu", ((DataRecord) a.getChild(0, 0)).recordTitle);
        // A hit list opens the right-hand drawer.
        assertTrue(drawer(main).isDrawerOpen(Gravity.RIGHT));
        // nothing there
        tap(main, 1000, 1000, 100);
        waitForRequest("/click.dll", 1);
        // An empty answer shows a toast and leaves the hit list with no rows.
        assertEquals("Ni zadetkov...", toast());
        assertEquals(0, hits.getCount());
    }

    /** Opens the search dialog and returns its view. */
    static View searchDialog(MainActivity main) {
        mapButton(main, 1).performClick();
        return fragmentView(main, "SearchFragment");
    }

    @Test
    public void searchSendsTheNormalisedTextAndKeepsItInHistory() throws Exception {
        MainActivity main = openMap();
        View v = searchDialog(main);
        android.widget.EditText text = find(v, android.widget.EditText.class, null);
        assertEquals("", text.getText().toString());
        // The request shows the normalisation: trimmed, lower-cased, the comma and runs of spaces
        // made one space, and the space form-encoded as +.
        text.setText("  Vodnjak,   TRG ");
        find(v, android.widget.Button.class, "Išči").performClick();
        waitForRequest("/search.dll", 0);
        String req = stub.requests("/search.dll").get(0);
        assertTrue(req, req.contains("&template=json&query=vodnjak+trg&category=&hits=10"));
        assertEquals("Vodnjak na trgu", ((DataRecord) hits(main).getExpandableListAdapter().getChild(0, 0)).recordTitle);
        // history is ordered by the second of each search
        Thread.sleep(1100);
        // addSearch writes straight to the database. The reopened dialog fills in the newest entry
        // and lists it first, so the earlier search sits at position 1.
        main.database.addSearch("klop");
        v = searchDialog(main);
        assertEquals("klop", find(v, android.widget.EditText.class, null).getText().toString());
        ListView history = find(v, ListView.class, null);
        assertEquals(2, history.getCount());
        assertEquals("vodnjak trg", history.getItemAtPosition(1));
        // Clicking a history entry runs that search again.
        history.performItemClick(history.getAdapter().getView(1, null, history), 1, 1);
        waitForRequest("/search.dll", 1);
        assertTrue(stub.requests("/search.dll").get(1).contains("query=vodnjak+trg"));
    }

    @Test
    public void barcodeScannerResultIsSearchedOnceTheNetworkIsUp() {
        MainActivity main = openMap();
        // A registered activity that matches the scan action with the default category lets the
        // app find a scanner to start.
        android.content.Intent scan = new android.content.Intent("com.google.zxing.client.android.SCAN");
        scan.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.google.zxing.client.android", "Capture"));
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("com.google.zxing.client.android", "Capture"),
                new android.content.IntentFilter("com.google.zxing.client.android.SCAN") {{ addCategory(android.content.Intent.CATEGORY_DEFAULT); }});
        // a scan left with back searches nothing
        find(searchDialog(main), android.widget.Button.class, "Črtna koda").performClick();
        // The pause and resume around the result mimic the scanner activity covering the map.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Host.idle(100);
        find(searchDialog(main), android.widget.Button.class, "Črtna koda").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        // The request code ties the scanner's answer back to the barcode search.
        assertEquals(MainActivity.BarcodeActivityID, started.requestCode);
        // the scanner covers the map, answers, and the map comes back
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The OK answer arrives while the map is paused. No search is sent until it resumes, and
        // the code then goes out lower-cased.
        android.content.Intent result = new android.content.Intent().putExtra("SCAN_RESULT", "K-7").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        shadowOf(main).receiveResult(started.intent, android.app.Activity.RESULT_OK, result);
        assertTrue(stub.requests("/search.dll").isEmpty());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitForRequest("/search.dll", 0);
        assertTrue(stub.requests("/search.dll").get(0).contains("query=k-7"));
        assertEquals("Klop pri cerkvi", ((DataRecord) hits(main).getExpandableListAdapter().getChild(0, 0)).recordTitle);
    }

    @Test
    public void hitRowShadesAndZoomsAndMoreOpensTheEditor() {
        MainActivity main = openMap();
        MainActivityDataListView hits = tapRecord(main, 1400, 2600);
        // Child 1 is the first hit row under the expanded group at 0.
        View row = hits.getChildAt(1);
        // View 101 shades the hit and zooms in on it. For a point the shade's left edge is 10
        // units left of it, and no selection points are set.
        row.findViewById(101).performClick();
        waitForRequest("/map.jpg", 1);
        assertEquals(1390, main.map.shade.l, 0.01);
        assertNull(main.map.selectionPoints);
        assertEquals(1400, (main.map.c.l + main.map.c.r) / 2, 0.5);
        assertTrue(main.map.c.r - main.map.c.l < 100);
        row.findViewById(104).performClick();
        EditorActivity editor = start(main, EditorActivity.class);
        assertEquals("Klop pri cerkvi", editor.getTitle());
        assertNotNull(button(editor, "Prekliči"));
        assertNotNull(button(editor, "Klikni točko"));
        assertNotNull(button(editor, "Izbriši"));
        assertNotNull(button(editor, "Posodobi"));
        assertNull(button(editor, "Dodaj"));
        // The editor receives the record's path and 14 fields, and shows bar buttons that fit an
        // editable record.
        assertEquals("tocke001-102-", editor.recordPath);
        assertEquals(14, editor.fields.size());
        assertEquals("Klop pri cerkvi", editor.fields.get(0).fValue);
        // a read-only category's record: only close
        tapRecord(main, 1950, 2200);
        hits(main).getChildAt(1).findViewById(101).performClick();
        // A record of the read-only category sets selection type 2 with five points. Its editor
        // shows only Zapri.
        assertEquals(2, main.map.selectionType);
        assertEquals(5, main.map.selectionPoints.length);
        hits(main).getChildAt(1).findViewById(104).performClick();
        editor = start(main, EditorActivity.class);
        assertNotNull(button(editor, "Zapri"));
        assertNull(button(editor, "Prekliči"));
    }

    /** Presses the editor's button, hands its result back and confirms. */
    void finishEditor(MainActivity main, EditorActivity editor, String button, boolean confirm) {
        // With confirm set, the helper waits for one more update request than before the press.
        // Without it, the caller checks what follows instead.
        button(editor, button).performClick();
        returnResult(editor, main);
        if (confirm) {
            int before = stub.requests("/update.dll").size();
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            waitForRequest("/update.dll", before);
        }
    }

    @Test
    public void longPressAppendsARecordAtThePoint() {
        MainActivity main = openMap();
        // A hold of 800 ms counts as a long press and offers one category to add a record to.
        tap(main, 1200, 1500, 800);
        android.app.AlertDialog choice = dialog();
        assertEquals(1, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(0);
        EditorActivity editor = start(main, EditorActivity.class);
        assertNotNull(button(editor, "Dodaj"));
        assertEquals("", editor.fields.get(0).fValue);
        // The new record's first field starts empty and is filled through the text dialog.
        editRow(editor, 0, "Nova točka");
        finishEditor(main, editor, "Dodaj", true);
        String req = stub.requests("/update.dll").get(0);
        assertTrue(req, req.startsWith("POST ") && req.contains("&operation=append&category=tocke001&y=1200"));
        assertEquals("Sprememba je uspela", toast());
        waitForRequest("/map.jpg", 1);
        StubServer.Rec added = null;
        for (StubServer.Rec r : stub.records) if ("Nova točka".equals(r.values.get("naziv"))) added = r;
        assertNotNull(added);
        assertEquals(1200, added.pts[0], 0.5);
        // After the append the hit list has no rows.
        assertEquals(0, hits(main).getCount());
    }

    @Test
    public void updateAndDeleteARecordOrNothingChanged() {
        MainActivity main = openMap();
        EditorActivity editor = openRecord(main, 2600, 1300);
        // An update with no change shows a toast and sends no request.
        finishEditor(main, editor, "Posodobi", false);
        assertEquals("Ni sprememb", toast());
        assertTrue(stub.requests("/update.dll").isEmpty());
        editor = openRecord(main, 2600, 1300);
        editRow(editor, 2, "7");
        finishEditor(main, editor, "Posodobi", true);
        // The request carries only the changed field next to the operation, category and offset.
        assertTrue(stub.requests("/update.dll").get(0).contains("&operation=update&category=tocke001&offset=3&stevilo=7"));
        assertEquals("7", stub.record("T3").values.get("stevilo"));
        // the server's refusal comes back as a warning with its text
        editor = openRecord(main, 1400, 2600);
        editRow(editor, 2, "9");
        // Removing T2 from the stub before sending makes the server refuse. A dialog then shows a
        // warning line followed by the server's error text.
        stub.records.remove(stub.record("T2"));
        finishEditor(main, editor, "Posodobi", true);
        assertEquals("Sprememba ni uspela\r\nNapaka: zapis 2 ne obstaja", shadowOf(dialog()).getMessage().toString());
        editor = openRecord(main, 2600, 1300);
        finishEditor(main, editor, "Izbriši", true);
        assertEquals("Sprememba je uspela", toast());
        assertNull(stub.record("T3"));
    }

    @Test
    public void clickPointMovesTheRecord() {
        MainActivity main = openMap();
        EditorActivity editor = openRecord(main, 2600, 1300);
        // The editor finishes and the map waits for a tap. The tap reopens the editor, and the
        // next update carries the new place.
        finishEditor(main, editor, "Klikni točko", false);
        assertEquals("Kliknite novo lokacijo...", toast());
        tap(main, 2500, 1500, 100);
        editor = start(main, EditorActivity.class);
        finishEditor(main, editor, "Posodobi", true);
        assertTrue(stub.requests("/update.dll").get(0).contains("&offset=3&y=2500"));
        assertEquals(2500, stub.record("T3").pts[0], 0.5);
        assertEquals(1500, stub.record("T3").pts[1], 0.5);
    }

    @Test
    public void leftDrawerLocationsLinksDrawListAndSearchSettings() {
        MainActivity main = openMap();
        // Entry 4 starts a link. Entry 1 centres on 2000. Entry 2 opens a group, so entry 3 is one
        // of its places.
        menuEntry(main, 4);
        android.content.Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals("http://showcase.example/o-sistemu.html", link.getDataString());
        menuEntry(main, 1);
        waitForRequest("/map.jpg", 1);
        assertEquals(2000, (main.map.c.l + main.map.c.r) / 2, 0.5);
        menuEntry(main, 2);
        menuEntry(main, 3);
        waitForRequest("/map.jpg", 2);
        assertEquals(1400, (main.map.c.l + main.map.c.r) / 2, 0.5);
        assertEquals(2650, (main.map.c.b + main.map.c.t) / 2, 0.5);
        // with the locations group open the settings lie two rows lower
        menuEntry(main, 9);
        View v = fragmentView(main, "DrawListFragment");
        ListView list = find(v, ListView.class, null);
        // Choosing the first draw list item limits drawshow to tocke.
        list.performItemClick(null, 0, 0);
        find(v, android.widget.Button.class, "Potrdi").performClick();
        waitForRequest("/map.jpg", 3);
        assertTrue(lastMapRequest().contains("&drawshow=tocke"));
        menuEntry(main, 10);
        v = fragmentView(main, "SearchSettingsFragment");
        // In the search settings, item 1 picks the category and the text sets the hit count. Both
        // are saved and then sent with the next tap query.
        find(v, ListView.class, null).performItemClick(null, 1, 1);
        find(v, android.widget.EditText.class, null).setText("5");
        find(v, android.widget.Button.class, "Potrdi").performClick();
        waitForRequest("/map.jpg", 4);
        Database db = new Database(main);
        db.open();
        Server saved = db.getServer(main.server.code);
        assertEquals("tocke", saved.draw);
        assertEquals("objekti01", saved.find);
        assertEquals("5", saved.findhits);
        tap(main, 2000, 2200, 100);
        waitForRequest("/click.dll", 0);
        assertTrue(stub.requests("/click.dll").get(0).contains("&category=objekti01&template=json&hits=5"));
        // Limiting the search to one category leaves a single group of hits.
        assertEquals(1, hits(main).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void myLocationCentresOnTheLastFixAndFollows() {
        MainActivity main = openMap();
        View locButton = mapButton(main, 2);
        locButton.performClick();
        // Before any fix the button only shows a toast.
        assertEquals("Lokacija ni znana", toast());
        android.location.LocationManager lm = (android.location.LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        // After a fix, a click centres the map once but does not turn following on.
        shadowOf(lm).simulateLocation(fix(1800, 1700));
        Host.idle(0);
        locButton.performClick();
        waitForRequest("/map.jpg", 1);
        assertEquals(1800, (main.map.c.l + main.map.c.r) / 2, 1);
        assertEquals(1700, (main.map.c.b + main.map.c.t) / 2, 1);
        assertFalse(locButton.isSelected());
        // A long click turns following on, and each later fix recentres the map.
        locButton.performLongClick();
        waitForRequest("/map.jpg", 2);
        assertTrue(locButton.isSelected());
        Host.idle(1100);
        shadowOf(lm).simulateLocation(fix(2400, 2500));
        waitForRequest("/map.jpg", 3);
        assertEquals(2400, (main.map.c.l + main.map.c.r) / 2, 1);
    }

    /** A GPS fix at the map point, through the stub's own map-to-WGS84 conversion. */
    static android.location.Location fix(double x, double y) {
        // Inverts the map-to-WGS84 rule used above: longitude 14 plus 0.000013 per x unit,
        // latitude 46 plus 0.000009 per y unit.
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLongitude(14.0 + x * 0.000013);
        l.setLatitude(46.0 + y * 0.000009);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void offlineCoversTheMapWithTheBlocker() {
        MainActivity main = openMap();
        View blocker = mapButton(main, 5);
        // The cover stays GONE while the network is up and shows its text when the network drops.
        assertEquals(View.GONE, blocker.getVisibility());
        Host.network(false);
        assertEquals(View.VISIBLE, blocker.getVisibility());
        assertEquals("Internetna povezava je prekinjena", ((android.widget.TextView) blocker).getText().toString());
        // a touch on the search button lands on the cover
        View search = mapButton(main, 1);
        // getX and getY are relative to the parent, so the touch goes to the parent at the search
        // button's centre, where the cover lies on top.
        float x = search.getX() + search.getWidth() / 2f, y = search.getY() + search.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        ((ViewGroup) blocker.getParent()).dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
        ((ViewGroup) blocker.getParent()).dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, x, y));
        Host.idle(100);
        // No search dialog appears, because the cover takes the touch.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SearchFragment"));
        Host.network(true);
        assertEquals(View.GONE, blocker.getVisibility());
    }

    /** Runs the page's Sdms.execute call, as the WebView's script engine would. */
    static void runPageScript(EditorActivity editor, int row) throws Exception {
        // Reads the HTML last loaded into the row's WebView. It takes the first Sdms.execute
        // argument, which holds no quote, and runs it the way the page's script would.
        android.webkit.WebView web = find(editorRow(editor, row), android.webkit.WebView.class, null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Sdms\\.execute\\('([^']*)'\\)").matcher(html);
        assertTrue(html, m.find());
        execute(web, m.group(1));
    }

    static void execute(android.webkit.WebView web, String command) throws Exception {
        // The interface object is fetched by its registered name and called by reflection, since
        // its class is not known here.
        Object sdms = shadowOf(web).getJavascriptInterface("Sdms");
        sdms.getClass().getMethod("execute", String.class).invoke(sdms, command);
    }

    @Test
    public void pageAndButtonCommandsRunInOrder() throws Exception {
        MainActivity main = openMap();
        EditorActivity editor = openRecord(main, 2600, 1300);
        // Row 12's page script finishes the editor. Once the result reaches the main screen, a
        // stats request, a map request with izbran=T3 and a count toast follow.
        runPageScript(editor, 12);
        assertTrue(editor.isFinishing());
        returnResult(editor, main);
        waitForRequest("/stats.dll", 0);
        waitForRequest("/map.jpg", 1);
        assertTrue(lastMapRequest().endsWith("&izbran=T3"));
        Host.waitFor(() -> "Zapisov v kategoriji tocke001: 3".equals(toast()));
        // the stub drew the chosen record highlighted
        Host.waitFor(() -> main.map.map.bmp.getPixel((int) main.map.xc2p(2600), (int) main.map.yc2p(1300)) != 0);
        int hl = main.map.map.bmp.getPixel((int) main.map.xc2p(2600), (int) main.map.yc2p(1300));
        assertTrue(Integer.toHexString(hl), android.graphics.Color.blue(hl) > 180 && android.graphics.Color.green(hl) < 100);
        editor = openRecord(main, 2600, 1300);
        View bar = editorRow(editor, 13);
        // Row 13's bar button adds command=grid to one map request only, and the next update sends
        // no command.
        find(bar, android.widget.Button.class, "Mreža").performClick();
        returnResult(editor, main);
        waitForRequest("/map.jpg", 2);
        assertTrue(lastMapRequest().contains("&command=grid"));
        main.map.updateMap();
        waitForRequest("/map.jpg", 3);
        assertFalse(lastMapRequest().contains("&command="));
        editor = openRecord(main, 2600, 1300);
        android.webkit.WebView web = find(editorRow(editor, 12), android.webkit.WebView.class, null);
        // Semicolons separate the commands and their arguments, and all of them run once the
        // result reaches the main screen. The window 1000 to 1400 puts the centre at 1200, and the
        // unknown name gives a toast.
        execute(web, "showMessage;Pozdrav;;setWindow;1000,1000,1400,1400;neznan;openLink;http://showcase.example/");
        returnResult(editor, main);
        assertEquals("Pozdrav", shadowOf(dialog()).getMessage().toString());
        assertEquals("Unknown command: neznan", toast());
        assertEquals("http://showcase.example/", shadowOf(main).getNextStartedActivity().getDataString());
        waitForRequest("/map.jpg", 4);
        assertEquals(1200, (main.map.c.l + main.map.c.r) / 2, 1);
    }
}
