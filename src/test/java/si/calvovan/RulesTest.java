/*
 * Robolectric unit tests that pin down the app's rules: server URLs and settings parsing, checked
 * lists, editor lookups, file-name and encoding helpers, database rows, map window and tile
 * choice, image sampling, and a few custom views and streams. Most tests start from a freshly
 * set-up MenuActivity, which supplies the context and the database. The map tests go further
 * through mapView, which stores SETTINGS for a server and opens MainActivity on it. The native
 * graphics mode lets bitmaps be written to and read from real JPEG files.
 */
package si.calvovan;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * The rules the jobs rest on, class by class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

    /**
     * Minimal server settings reply: draw items "1" and "11" share a prefix, the empty minscale
     * falls back to a default, one pyramid has three levels, and one lookup entry is wrapped in
     * escaped quotes.
     */
    static final String SETTINGS = "{\"success\":true,\"reason\":\"\",\"userid\":\"u1\",\"window\":\"0,0,100,100\",\"minscale\":\"\","
            + "\"drawlist\":\"d\",\"drawitems\":[{\"item\":\"1\",\"name\":\"Ena\"},{\"item\":\"11\",\"name\":\"Enajst\"}],"
            + "\"pyramids\":[{\"code\":\"p\",\"name\":\"P\",\"tilesize\":256,\"levels\":[8,4,2]}],"
            + "\"categories\":[{\"id\":\"kategorija\",\"name\":\"K\",\"fields\":[{\"id\":\"f\",\"lookup\":\"1=A;\\\"2=B\\\"\"}]}],"
            + "\"locations\":[],\"links\":[]}";

    static MenuActivity activity() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    @Test
    public void serverUrlsAndNames() {
        Server s = new Server();
        // With no host every URL is empty, and an empty name falls back to the fixed default
        // display name.
        assertEquals("", s.getBaseUrl("login.dll"));
        s.name = "";
        assertEquals("Nov strežnik", s.getDisplayName());
        s.host = "gis.example";
        // An empty port, "0" and "80" all give plain http with no port, and every base URL gets
        // the client=android query.
        for (String port : new String[]{"", "0", "80"}) {
            s.port = port;
            assertEquals("http://gis.example/map.jpg?client=android", s.getBaseUrl("map.jpg"));
        }
        // Port 443 switches to https, and getRootUrl adds no client query.
        s.port = "443";
        assertEquals("https://gis.example/", s.getRootUrl(""));
        s.port = "8080";
        assertEquals("gis.example:8080", s.getDisplayName());
        // A set userid is appended as an id parameter after the client one.
        s.userid = "u1";
        assertEquals("http://gis.example:8080/a?client=android&id=u1", s.getBaseUrl("a"));
    }

    @Test
    public void serverParseReadsSettingsAndRefusesBrokenOnes() {
        MenuActivity a = activity();
        Server s = new Server();
        // Only "11" is chosen, so the test can check that item "1" is not checked by prefix match.
        s.draw = "11";
        s.pyrs = "p";
        s.find = "";
        s.sett = SETTINGS;
        assertTrue(s.parse(a));
        // The empty minscale in SETTINGS yields 1000.
        assertEquals(1000d, s.minScale, 0);
        assertFalse(s.drawitems.getChecked(0));
        assertTrue(s.drawitems.getChecked(1));
        // One pyramid code gives two entries, the extra null slot standing for the no-base-layer
        // choice that is listed second.
        assertEquals(2, s.pyr.length);
        assertNull(s.pyr[1]);
        assertEquals("Brez podlage", s.pyritems.getNames()[1]);
        assertTrue(s.pyritems.getChecked(0));
        // The quoted "2=B" entry still splits into code and name.
        assertEquals("B", s.lyr[0].fields[0].lookup[1].name);
        assertSame(s.lyr[0], s.getLayerById("kategorija"));
        // A reply that is not JSON fails, and the raw body is kept after an "Error response:"
        // prefix.
        s.sett = "<html>napaka</html>";
        assertFalse(s.parse(a));
        assertEquals("Error response:\n<html>napaka</html>", s.reason);
        // Valid JSON that lacks the expected fields also fails with that prefix.
        s.sett = "{\"success\":true,\"reason\":\"\"}";
        assertFalse(s.parse(a));
        assertTrue(s.reason.startsWith("Error response:\n"));
        // An explicit success false fails with the server's own reason.
        s.sett = "{\"success\":false,\"reason\":\"Ne\"}";
        assertFalse(s.parse(a));
        assertEquals("Ne", s.reason);
    }

    @Test
    public void checkedItemsMatchWholeCodes() {
        CheckedItems c = new CheckedItems(3);
        c.setItem(0, "1", "a", false);
        c.setItem(1, "11", "b", false);
        c.setItem(2, "2", "c", false);
        // "11,2" must check items "11" and "2" but not "1", and an empty string clears all.
        c.setChecked(null, "11,2");
        assertEquals("11,2", c.getCheckedItems());
        c.setChecked(null, "");
        assertEquals("", c.getCheckedItems());
    }

    @Test
    public void editorLookupsParseSortAndSelect() {
        EditorFields fields = new EditorFields();
        // LOOKUPS sorts by value: "2" has no '=' and shows as an empty value, and "4=b=c" keeps
        // only "b" as its value, so the order is "", Avto, b, cesta and index 2 belongs to code
        // "4".
        fields.addField("f", "F", EditorField.LOOKUPS, "3=cesta;\"1=Avto\";2;4=b=c", true, "1", "1");
        EditorField f = fields.get(0);
        assertEquals("Avto", f.getLookupSelectedValue());
        assertArrayEquals(new String[]{"", "Avto", "b", "cesta"}, f.getLookupValues());
        assertEquals(1, f.getLookupSelectedIndex());
        assertEquals("4", f.getLookupName(2));
        // A code missing from the list gives index -1, and differing from the initial "1" marks
        // the fields changed.
        f.fValue = "9";
        assertEquals(-1, f.getLookupSelectedIndex());
        assertTrue(fields.isChanged());
        // Plain LOOKUP keeps the given order instead of sorting.
        fields.addField("g", "G", EditorField.LOOKUP, "2=b;1=a", true, "", "");
        assertArrayEquals(new String[]{"b", "a"}, fields.get(1).getLookupValues());
        // A lookup entry without '=' has no name.
        ServerCategoryFieldLookup l = new ServerCategoryFieldLookup("x");
        assertNull(l.name);
    }

    @Test
    public void fileNamesEncodingAndStamps() {
        // getFileExt lowercases the extension, getWindowsFileName splits on backslashes, and
        // getFilePath drops the trailing slash with the name.
        assertEquals("b.JPG", BaseActivity.getFileName("/a/b.JPG"));
        assertEquals("jpg", BaseActivity.getFileExt("/a/b.JPG"));
        assertEquals("c.pdf", BaseActivity.getWindowsFileName("C:\\a\\c.pdf"));
        assertEquals("/a", BaseActivity.getFilePath("/a/b.JPG"));
        // The expected output uses '-' where standard Base64 has '+', and keeps the padding and a
        // trailing newline.
        assertEquals("Pz8-\n", BaseActivity.base64Encode("??>"));
        assertEquals("YQ==\n", BaseActivity.base64Encode("a"));
        assertEquals("ž", BaseActivity.base64Decode(BaseActivity.base64Encode("ž")));
        // Form-style encoding: space becomes '+', '&' becomes %26.
        assertEquals("a+b%26c", BaseActivity.urlEncode("a b&c"));
        MenuActivity a = activity();
        // Converting a stamp to a number and back must give the same text, and text that does not
        // parse gives 0.
        assertEquals("20260101-120000", a.convertTimeStamp(a.convertTimeStamp("20260101-120000")));
        assertEquals(0, a.convertTimeStamp("napaka"));
    }

    @Test
    public void databaseRowsSearchesAndEditorFields() {
        MenuActivity a = activity();
        Database db = a.database;
        String code = db.createServer(new String[]{"Ime", "h", "", "u", "p", "1"});
        // New servers get 8-character codes, start with auto on, lock off and 10 find hits.
        assertEquals(8, code.length());
        Server s = db.getServer(code);
        assertTrue(s.auto);
        assertFalse(s.lock);
        assertEquals("10", s.findhits);
        db.updateServerData(s, "{}");
        s.load = true;
        db.updateServerData(s, "{}");
        s.name = "Novo";
        db.updateServerDefinition(s);
        // After the data updates and the definition update, the stored settings are empty and the
        // new name is saved.
        assertEquals("", db.getServerMap(code).get("sett"));
        assertEquals("Novo", db.getServerMap(code).get("name"));
        assertTrue(db.getServerMap("99").isEmpty());
        // Empty and repeated searches are not stored, so only one "a" remains.
        db.addSearch("");
        db.addSearch("a");
        db.addSearch("a");
        assertEquals(1, db.getSearches().size());
        db.setSetting("k", "1");
        // A second setSetting overwrites, and a missing key returns the given default.
        db.setSetting("k", "2");
        assertEquals("2", db.getSetting("k", "x"));
        assertEquals("x", db.getSetting("m", "x"));
        db.deleteEditorFields();
        db.appendEditorfield("n", "N", 1, "", true, "v");
        // Appending the same id again keeps one row with the first initial value, and
        // updateEditorfield changes only the current value.
        db.appendEditorfield("n", "N2", 1, "", true, "w");
        db.updateEditorfield("n", "z");
        EditorFields f = db.getEditorFields();
        assertEquals(1, f.size());
        assertEquals("v", f.get(0).fInitial);
        assertEquals("z", f.get(0).fValue);
    }

    static MainActivityMapView mapView() {
        MenuActivity menu = activity();
        Server demo = menu.srv.get(1);
        demo.sett = SETTINGS;
        // Saving the settings lets MainActivity, opened only through create(), load this server by
        // its code in the "parameter" extra.
        menu.database.updateServerData(demo, SETTINGS);
        android.content.Intent i = new android.content.Intent().putExtra("parameter", demo.code);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).create().get();
        MainActivityMapView map = main.map;
        // A fixed 400x200 pixel size makes the map arithmetic independent of real layout.
        map.pw = 400;
        map.ph = 200;
        return map;
    }

    @Test
    public void mapWindowKeepsTheAspectAndTheMinimumScaleAndShadesGeometry() {
        MainActivityMapView map = mapView();
        // A square 100x100 window on a 2:1 view widens to 200 units centred on 50, so l is -50, r
        // is 150 and f is 200/400 = 0.5 units a pixel.
        map.setMapWindow(0, 0, 100, 100, 1.0);
        assertEquals(-50, map.c.l, 1e-9);
        assertEquals(150, map.c.r, 1e-9);
        assertEquals(0.5, map.f, 1e-9);
        // minscale 1000 at 160 dpi: 0.15875 units a pixel at least
        map.setMapWindow(0, 0, 1, 1, 0.5);
        assertEquals(1000 / 160d * 2.54 / 100, map.f, 1e-9);
        // The clamped f sets the width: 400 * 0.15875 = 63.5 units.
        assertEquals(400 * map.f, map.c.r - map.c.l, 1e-9);
        RectD before = new RectD(map.c);
        // A window of zero width is ignored and leaves the current one in place.
        map.setMapWindow("5,5,5,9", 1.0);
        assertEquals(before.l, map.c.l, 0);
        // A polyline shade sets selection type 1 with two points, the second at y 4, and "none"
        // clears the points.
        map.setMapShade("0,0,10,10", "polyline,1,2,3,4,5");
        assertEquals(1, map.selectionType);
        assertEquals(2, map.selectionPoints.length);
        assertEquals(4, map.selectionPoints[1].y, 0);
        map.setMapShade("0,0,10,10", "none");
        assertNull(map.selectionPoints);
        map.setCookie("a", "1");
        map.setCookie("b", "2");
        // Setting a cookie to empty removes it, so only b is sent.
        map.setCookie("a", "");
        assertEquals("&b=2", map.getCookies());
    }

    @Test
    public void tilesTakeTheFirstLevelNotFinerThanTheMap() {
        MainActivityMapView map = mapView();
        MainActivity main = (MainActivity) map.getContext();
        Server s = main.server;
        s.pyrs = "p";
        Tiles t = new Tiles();
        // 2 units a pixel doubled is 4: level 1 (4 units), tiles of 1024
        t.prepare(main, s, new RectD(0, 0, 800, 800), 400);
        assertEquals(1, t.size());
        // 800 units fit in one 1024-unit tile, so only column 0, row 0 is requested.
        assertTrue(t.keySet().iterator().next().endsWith("tiles/p/1/0/0.jpg"));
        // finer than every level: the last one
        t.prepare(main, s, new RectD(1000, 0, 1010, 10), 400);
        // A 10-unit view gives 0.05 units doubled, finer than level 2, so the last level is used;
        // its tiles span 512 units, so x 1000 falls in column 1.
        assertTrue(t.keySet().iterator().next().endsWith("tiles/p/2/1/0.jpg"));
        s.pyrs = "";
        t.prepare(main, s, new RectD(0, 0, 800, 800), 400);
        // With no pyramid chosen no tiles are prepared.
        assertTrue(t.isEmpty());
        MapBitmap m = new MapBitmap();
        // Without a calibration toCrs gives null; once set, the middle of the 14..15, 46..47 box
        // maps to the middle of 100 by 50.
        assertNull(m.toCrs(new PointD(1, 1)));
        m.crs.set("1,1,0,0,100,50", 2);
        m.wgs.set(14, 46, 15, 47);
        PointD p = m.toCrs(new PointD(14.5, 46.5));
        assertEquals(50, p.x, 1e-9);
        assertEquals(25, p.y, 1e-9);
    }

    @Test
    public void imagesAreSampledToTheBoxAndTurned() throws Exception {
        MenuActivity a = activity();
        File f = new File(a.getCacheDir(), "big.jpg");
        Bitmap big = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        // A blank 400x100 image is written as JPEG so loadBitmap has a real file to sample.
        HttpRequest.saveBitmapJPG(big, new FileOutputStream(f));
        ImageInfo ii = new ImageInfo(a, "", "big.jpg", f.getPath());
        ii.loadBitmap(150, 150);
        // 400 needs 3 to fit 150, one step back gives 2
        assertEquals(200, ii.bitmap.getWidth());
        ImageInfo turned = new ImageInfo(a, "", "v.jpg", new File("stubs/data/files/vodnjak.jpg").getAbsolutePath());
        // This sample file carries a 90-degree EXIF rotation, and the width is checked after
        // loading, with the turn applied.
        assertEquals(90, ImageInfo.getExifRotation(turned.ffn));
        turned.loadBitmap(1000, 1000);
        assertEquals(48, turned.bitmap.getWidth());
        // A file that is absent locally, with a document URL that cannot be reached, leaves the
        // bitmap null.
        ImageInfo missing = new ImageInfo(a, "http://showcase.example/document.dll?document=", "x.jpg", new File(a.getCacheDir(), "none.jpg").getPath());
        missing.loadBitmap(10, 10);
        assertNull(missing.bitmap);
    }

    @Test
    public void ownViewsAndStreams() throws Exception {
        MenuActivity a = activity();
        FlowLayout flow = new FlowLayout(a);
        for (int i = 0; i < 3; i++) {
            Button b = new Button(a);
            b.setText("Gumb " + i);
            flow.addView(b, a.lp(a.WC, a.WC));
        }
        int w = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST);
        flow.measure(w, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured against 2000 pixels the three buttons fit in one row, which fixes the height of
        // one row.
        int oneRow = flow.getMeasuredHeight();
        int bw = flow.getChildAt(0).getMeasuredWidth();
        // Twice a button's width plus one fits only two buttons, so the third wraps to the left
        // edge of a second row and the height doubles.
        flow.measure(View.MeasureSpec.makeMeasureSpec(bw * 2 + 1, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, bw * 2 + 1, flow.getMeasuredHeight());
        assertEquals(2 * oneRow, flow.getMeasuredHeight());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(oneRow, flow.getChildAt(2).getTop());
        // a stream that skips nothing on its own still skips what is asked
        InputStream lazy = new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5}) {
            @Override
            public synchronized long skip(long n) {
                return 0;
            }
        };
        FlushedInputStream in = new FlushedInputStream(lazy);
        assertEquals(3, in.skip(3));
        assertEquals(4, in.read());
        // Only the fifth byte is left after the read, so a skip of 10 returns 1.
        assertEquals(1, in.skip(10));
        FixedSpeedScroller sc = new FixedSpeedScroller(a);
        // The requested 5 ms is overridden by the class's fixed duration.
        sc.startScroll(0, 0, 10000, 0, 5);
        assertEquals(FixedSpeedScroller.DURATION, sc.getDuration());
        View page = new View(a);
        // At position 0.5 the page fades to alpha 0.5 and shrinks to 0.875.
        new DepthPageTransformer().transformPage(page, 0.5f);
        assertEquals(0.5f, page.getAlpha(), 1e-6);
        assertEquals(0.875f, page.getScaleX(), 1e-6);
        List<Server> none = a.database.getServers();
        // On a fresh database the first listed server reports itself as SDMS Mobile.
        assertTrue(none.get(0).isSdmsMobile());
    }
}
