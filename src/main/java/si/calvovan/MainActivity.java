/*
 * Shows one server's map with a left menu drawer and a right drawer listing search or click hits,
 * and edits that server's records. Typed searches, history picks, barcode scans and quick map
 * clicks send GET requests whose JSON responses fill the hits list through setHits. Opening a
 * hit's details fills the database's editor field table and starts EditorActivity. Its result
 * comes back to onActivityResult, which sends a confirmed update POST, starts a pick-a-location
 * mode, or runs a semicolon-separated command script. Network and GPS updates, requested in
 * onResume and removed in onPause, move the map's location marker, and the inherited internet flag
 * gates all network work.
 */
package si.calvovan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Three fields pass state between callbacks. updatingXY and updatingRecord link a "click point"
 * result from the editor to the next quick map click. searchWhenInternet carries barcode content
 * until onNetworkState can search for it.
 */
@SuppressLint("RtlHardcoded")
public class MainActivity extends BaseActivitySql implements LocationListener
{

    /**
     * Request code for EditorActivity; onActivityResult tells the two returning activities apart
     * by this value and BarcodeActivityID.
     */
    static int ServerEditorActivityID = 18543;
    /**
     * Taken from IntentIntegrator so that IntentIntegrator.parseActivityResult recognises the
     * scanner's result under the same code.
     */
    static int BarcodeActivityID = IntentIntegrator.REQUEST_CODE;

    private DrawerLayout drawer;
    private TextView intBlocker;
    private MainActivityDataListView data;

    public ImageButton locButton;
    public MainActivityMapView map;
    public Server server;

    public int highColor;

    /**
     * Pending search text, where empty means nothing is pending. It is set from a barcode result
     * and consumed and cleared in onNetworkState.
     */
    private String searchWhenInternet = "";
    /**
     * True from the moment the editor returns the "click point" button until the next quick map
     * click, which then reopens the editor for updatingRecord with the clicked coordinates.
     */
    private boolean updatingXY = false;

    /**
     * Record most recently passed to showRecord, kept so the editor can be reopened for it after a
     * location pick.
     */
    private DataRecord updatingRecord;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("SDMS", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        Log.d("SDMS", "MainActivity.onCreate");
        super.onCreate(savedInstanceState);

        // Resolves the theme's text highlight attribute; when it has no resource id, Color.YELLOW
        // is used instead of looking up a colour.
        TypedValue tv = new TypedValue();
        getBaseContext().getTheme().resolveAttribute(android.R.attr.textColorHighlight, tv, true);
        if (tv.resourceId == 0)
            highColor = Color.YELLOW;
        else
            highColor = getResources().getColor(tv.resourceId);

        highColor = Color.YELLOW;

        // The server code arrives in the launching intent's "parameter" extra. parse must run
        // before the display name, layers and search settings of server are used below.
        String code = getIntent().getStringExtra("parameter");
        server = database.getServer(code);
        server.parse(this);

        setTitle(server.getDisplayName());

        // The DrawerLayout's first child is the content (map plus overlay buttons), and the later
        // children are the left menu and right hits panels, placed by the gravity in their layout
        // params.
        drawer = new DrawerLayout(this);

        RelativeLayout mp = new RelativeLayout(this);
        map = new MainActivityMapView(this);
        mp.addView(map);

        ImageButton bs = button(android.R.drawable.ic_menu_search, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(new SearchFragment());
        }});

        mp.addView(bs, rl(WC, WC, -1, -1, sp8, sp8, sp8, sp8));

        // A short tap centres on the last known location with false and a long press passes true.
        // onLocationChanged also checks this button's selected state to decide whether to follow
        // new fixes.
        locButton = button(android.R.drawable.ic_menu_mylocation, null);
        locButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.goToLastKnownLocation(false);
            }
        });
        locButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                map.goToLastKnownLocation(true);
                return true;
            }
        });
        mp.addView(locButton, rl(WC, WC, 1, -1, sp8, sp8, sp8, sp8));

        // The two drawer buttons each open one side and close the other, so both drawers are never
        // opened by them at once.
        ImageButton bl = button(R.drawable.ic_drawer_main, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDrawer(true, false);
            }
        });

        mp.addView(bl, rl(WC, WC, -1, 1, -sp16-sp4, sp8, sp8, sp48));

        ImageButton br = button(R.drawable.ic_drawer_main, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDrawer(false, true);
            }
        });
        mp.addView(br, rl(WC, WC, 1, 1, sp8, sp8, -sp16-sp4, sp48));

        // Offline overlay that covers the whole map area and returns true from onTouch, so every
        // touch is consumed and the map and buttons beneath cannot be used. It starts GONE, and
        // onNetworkState toggles it.
        intBlocker = new TextView(this);
        intBlocker.setGravity(Gravity.CENTER);
        intBlocker.setTextSize(TypedValue.COMPLEX_UNIT_PX, ssTextXL);
        intBlocker.setText(getString(R.string.internetDisconnected));
        intBlocker.setBackgroundColor(0xDFFFFFFF);
        // Raised above the round buttons' elevation, so it lies over them too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intBlocker.setElevation(sp8);
        intBlocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View v, MotionEvent e){
                return true;
            }});
         mp.addView(intBlocker, rl(MP, MP, 0, 0,0, 0,0, 0 ));
        intBlocker.setVisibility(View.GONE);

        drawer.addView(mp);

        int x = screen.x;
        // Drawer width is half the screen width in landscape and 80% in portrait. The
        // multiplication comes before the integer division, so a 1080 px portrait width gives
        // 8*1080/10 = 864 px.
        int dw = (landscape ? 5 : 8) * x / 10;

        MainActivityMenuListView menu = new MainActivityMenuListView(this);

        DrawerLayout.LayoutParams menulp = new DrawerLayout.LayoutParams(dw, MP, Gravity.LEFT);
        drawer.addView(menu, menulp);

        LinearLayout hits = new LinearLayout(this);

        data = new MainActivityDataListView(this);

        // Row callbacks from the hits list: the map icon zooms to the record and the more icon
        // opens it in the editor.
        data.setOnMapClickListener(new DataRecord.OnDataRecordListener()
        { @Override
          public void onDataRecord(DataRecord record)
        { doDataMap(record); }});

        data.setOnMoreClickListener(new DataRecord.OnDataRecordListener()
        { @Override
          public void onDataRecord(DataRecord record)
        { doDataMore(record); }});

        hits.addView(data, lp(MP, MP));

        // Placeholder that the ListView shows in place of its rows when the hit list has no items.
        TextView empty = new TextView(this);
        empty.setBackgroundColor(clWhite75);
        empty.setTextColor(clBlack50);

        String s = getString(R.string.noHits) + "...";
        empty.setText(s);
        empty.setGravity(Gravity.CENTER);
        hits.addView(empty, lp(MP, MP));

        data.setEmptyView(empty);

        DrawerLayout.LayoutParams hitslp = new DrawerLayout.LayoutParams(dw, MP, Gravity.RIGHT);
        drawer.addView(hits, hitslp);

        setContentView(drawer);

        Log.d("SDMS", "MainActivity.onCreate - done");
    }

    @Override
    public void onBackPressed ()
    {
        // Back first closes any visible drawer; only with both drawers closed does the default
        // handling run.
        if (drawer.isDrawerVisible(Gravity.LEFT) || drawer.isDrawerVisible(Gravity.RIGHT))
             showDrawer(false,false);
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        Log.d("SDMS", "MainActivity.onResume");
        super.onResume();

        LocationManager locationManager  = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null)
        {
            // Each provider is requested in its own try block, so a failure for one provider still
            // lets the other register; the exception text is shown as a hint. Updates come at most
            // once per 1000 ms and per 1 m of movement.
            try
            { locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1000, 1, this); }
            catch (Exception e)
            { hint(e.getMessage()+" "+e.getClass().getName());}

            try
            { locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 1, this); }
            catch (Exception e)
            { hint(e.getMessage()+" "+e.getClass().getName());}
        }

        Log.d("SDMS", "MainActivity.onResume - done");
    }

    @Override
    protected void onPause()
    {
        Log.d("SDMS", "MainActivity.onPause");

        // Pairs with the registration in onResume, so that onLocationChanged does not run while
        // the activity is paused.
        LocationManager locationManager  = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null)
            locationManager.removeUpdates(this);

        map.onPause();
        super.onPause();

        Log.d("SDMS", "MainActivity.onPause - done");
        }

    @Override
    public void onNetworkState()
    {
        Log.d("SDMS", "MainActivity.onNetworkState");

        if (internet)
                intBlocker.setVisibility(View.GONE);
        else    intBlocker.setVisibility(View.VISIBLE);

        Log.d("SDMS", "MainActivity.onNetworkState - done");

        // A pending barcode search runs once a connection is reported and is then cleared, so
        // later network changes do not repeat it.
        if (internet && !searchWhenInternet.isEmpty())
        {
            doSearch(searchWhenInternet);
            searchWhenInternet = "";
        }
    }

    /**
     * Each side is explicitly opened or closed; showDrawer(false, false) closes both.
     */
    public void showDrawer(boolean l, boolean r)
    {
        if (l)  drawer.openDrawer(Gravity.LEFT);
        else    drawer.closeDrawer(Gravity.LEFT);
        if (r)  drawer.openDrawer(Gravity.RIGHT);
        else    drawer.closeDrawer(Gravity.RIGHT);
    }

    /**
     * Shades the record's window on the map and zooms to it with factor 0.9. The hit list stays
     * open in landscape and is closed in portrait.
     */
    public void doDataMap(DataRecord rec)
    {
        map.setMapShade(rec.recordWindow, rec.recordTopology);
        map.setMapWindow(rec.recordWindow, 0.9);
        showDrawer(false, landscape);
    }

    public void doDataMore(DataRecord rec)
    {
        showRecord(rec,"","");
    }
    
    /**
     * x and y go unchanged into the editor intent, with empty strings meaning no new location. The
     * button list is comma-separated with a leading comma. For example, an existing record whose
     * layer allows update and delete and whose topology is "none" gives
     * ",cancel,clickPoint,delete,update" in resource terms.
     */
    private void showRecord(DataRecord rec, String x, String y)
    {
        Log.d("TIME","showrecord: start");

        updatingRecord = rec;

        // Layer permissions combine with the record's existence: append applies only to new
        // records, update and delete only to existing ones.
        boolean append = !rec.exists && rec.layer.append;
        boolean update =  rec.exists && rec.layer.update;
        boolean delete =  rec.exists && rec.layer.delete;

        String buttons = "";

        // The first button reads "cancel" when some edit is possible and "close" when the record
        // is read-only.
        if (append || update || delete)
                buttons += "," + getString(R.string.cancel);
        else    buttons += "," + getString(R.string.close);

        // Only records whose topology is "none" get the location-pick button.
        if (update)
        {
            if (rec.recordTopology.equals("none"))
                buttons+=","+ getString(R.string.clickPoint);
        }

        if (!append && delete)
            buttons+=","+ getString(R.string.delete);
        if (append)
            buttons+=","+ getString(R.string.append);
        if (update)
            buttons+=","+ getString(R.string.update);

        // The editor field table is cleared and refilled inside one update bracket. EditorActivity
        // is started only afterwards, and updateRecord later reads the edited values back through
        // getEditorFields.
        database.deleteEditorFields();
        database.beginUpdate();

        // Values and layer fields are matched by index, so layer.fields needs at least as many
        // entries as recordFieldValues.
        for (int i=0; i<rec.recordFieldValues.length; i++)
        {
            ServerCategoryField fd = rec.layer.fields[i];

            // editor field type codes
            int ft = EditorField.TEXT;

            if (fd.type.equals("string"))
                ft = EditorField.TEXT;

            if (fd.subtype.equals("number"))
                ft = EditorField.NUMBER;

            if (fd.subtype.equals("datetime"))
                ft = EditorField.DATETIME;

            if (fd.subtype.equals("date"))
                ft = EditorField.DATE;

            if (fd.type.equals("lookup"))
            {
                if (fd.sorted)
                    ft = EditorField.LOOKUPS;
                else
                    ft = EditorField.LOOKUP;
            }

            if (fd.type.equals("checkbox"))
                ft = EditorField.CHECK;

            if (fd.type.equals("image"))
            {
                if (fd.multiple) ft=EditorField.IMAGES;
                else ft = EditorField.IMAGE;
            }

            if (fd.type.equals("document"))
            {
                if (fd.multiple) ft=EditorField.DOCUMENTS;
                else ft = EditorField.DOCUMENT;
            }

            if (fd.type.equals("html"))
                ft = EditorField.HTML;

            if (fd.type.equals("buttons"))
                ft = EditorField.BUTTONS;

            // Stored values are trimmed, so updateRecord's change detection compares against
            // trimmed text.
            database.appendEditorfield(fd.id, fd.name, ft, fd.lookupx, fd.edit, rec.recordFieldValues[i].trim()) ;
        }

        database.succesfullUpdate();
        database.endUpdate();

        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("title", rec.recordTitle);
        intent.putExtra("buttons", buttons);

        // The path prefix is the first 8 characters of the layer id, then the auto id (or the
        // record id when the auto id is empty), each followed by "-". Layer id "abcdefgh12" with
        // record id "42" and no auto id gives "abcdefgh-42-". A layer id shorter than 8 characters
        // makes substring throw.
        intent.putExtra("url",  server.getBaseUrl("document.dll") + "&document=");
        intent.putExtra("path", rec.layer.id.substring(0,8)+"-"+(rec.recordAutoId.isEmpty() ? rec.recordId : rec.recordAutoId)+"-");
        intent.putExtra("layer", rec.layer.id);
        intent.putExtra("offset", rec.recordOffset);
        intent.putExtra("x", x);
        intent.putExtra("y", y);
        // Cookies travel with the intent so that updateRecord can append them to the update URL.
        intent.putExtra("cookies",map.getCookies());

        Log.d("TIME","showrecord: start activity");

        startActivityForResult(intent, ServerEditorActivityID);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The "result" extra holds the caption of the pressed editor button. It is compared with
        // the same localized strings used when building the button list, so both sides must use
        // the same resources. Results other than RESULT_OK from the editor are ignored.
        if (requestCode == ServerEditorActivityID && resultCode == RESULT_OK)
        {
            // Opened before updateRecord reads the editor fields from the database.
            database.open();
            String button = data.getStringExtra("result");

            if (button.equals(getString(R.string.append)))
                updateRecord(data, true,   false,  false);

            if (button.equals(getString(R.string.update)))
                updateRecord(data, false,  true,   false);

            if (button.equals(getString(R.string.delete)))
                updateRecord(data, false,  false,  true);

            // Closes the drawers and waits for the next quick map click, which onMapClick routes
            // back into showRecord.
            if (button.equals(getString(R.string.clickPoint)))
            {
                updatingXY = true;
                showDrawer(false, false);
                hint(getString(R.string.newLocation) + "...");
            }

            // The "command" extra is a semicolon-separated script in which each keyword consumes
            // itself plus a fixed number of arguments, matched case-insensitively. For
            // "setCookie;a;1;updateMap" plus ";noop", setCookie takes tokens 1 and 2 and moves i
            // to 3, updateMap moves i to 4, and noop ends the loop at 5. Empty tokens from ";;"
            // are skipped, and unknown ones are hinted and skipped singly.
            if (button.equals("COMMAND")) {
                showDrawer(false, false);
                String[] cmds = (data.getStringExtra("command") + ";noop").split(";");
                int i = 0;
                while (i < cmds.length) {
                    if (cmds[i].equalsIgnoreCase("setCookie")) {
                        map.setCookie(cmds[i + 1], cmds[i + 2]);
                        i += 3;

                    } else if (cmds[i].equalsIgnoreCase("showMessage")) {
                        message("", cmds[i + 1]);
                        i += 2;

                    } else if (cmds[i].equalsIgnoreCase("showHint")) {
                        hint(cmds[i + 1]);
                        i += 2;

                    } else if (cmds[i].equalsIgnoreCase("openLink")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cmds[i + 1]));
                        startActivity(intent);
                        i += 2;

                    } else if (cmds[i].equalsIgnoreCase("execLink")) {
                        // Sends a GET to the given link and shows the response body as a hint; the
                        // map is not touched.
                        HttpRequestData rp = new HttpRequestData(this, HttpRequest.GET_AS_STRING_DATA, cmds[i + 1]);

                        new HttpRequest(this, rp) {
                            @Override
                            public void onResponse(BaseActivity ctx, HttpResponseData result) {
                                hint(result.result);
                            }
                        }.execute();

                        i += 2;

                    } else if (cmds[i].equalsIgnoreCase("setWindow")) {
                        map.setMapWindow(cmds[i + 1], 0.9);
                        i += 2;

                    } else if (cmds[i].equalsIgnoreCase("updateMap")) {
                        map.updateMap();
                        i += 1;

                    } else if (cmds[i].equalsIgnoreCase("setnextpaintcommand")) {
                        // Stored with the "&command=" prefix so the map can append it as a query
                        // parameter on a later paint.
                        map.nextPaintCommand = "&command=" + cmds[i + 1];
                        i += 2;

                    } else if (cmds[i].equalsIgnoreCase("noop")) {
                        i += 1;

                    } else if (cmds[i].equalsIgnoreCase("")) {
                        i += 1;

                    } else {
                        hint("Unknown command: " + cmds[i]);
                        i += 1;
                    }
                }
            }
        }

        // Checked for any result code; cancelled or empty scans are filtered below.
        if (requestCode == BarcodeActivityID)
        {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // Scanned content is not searched here; onNetworkState runs it once a connection is
            // reported. A cancelled scan has no content.
            if (scanResult != null && scanResult.getContents() != null)
                searchWhenInternet = scanResult.getContents();
        }
    }

    /**
     * Callers set exactly one flag. The x and y extras must be non-null; showRecord always puts
     * them, possibly as empty strings. The actual request is built inside the Callable handed to
     * confirmation, so nothing is sent by this method directly.
     */
    private void updateRecord(final Intent data, final boolean append, final boolean update, final boolean delete)
    {
        final EditorFields fields = database.getEditorFields();

        final String ry = data.getStringExtra("y");
        final String rx = data.getStringExtra("x");

        // && binds tighter than ||, so the last term means both coordinates were given. Append and
        // delete always count as changes; an update counts only with an edited field or a new
        // location.
        boolean changed = append || delete || fields.isChanged() || !ry.isEmpty() && !rx.isEmpty();

        if (!changed)
        {
            hint(getString(R.string.noChange));
            return;
        }

        String s = "";

        if (append) s = getString(R.string.toAdd);
        if (update) s = getString(R.string.toUpdate);
        if (delete) s = getString(R.string.toDelete);

        confirmation(this,
                data.getStringExtra("title"),
                getString(R.string.doYouWish) + " " + s + " " + getString(R.string.selectedRecord) + "?",
                new Callable<Void>()
                {
                    public Void call() throws Exception
                    {
                        // Builds the query string. Append always sends y and x, even when empty.
                        // Update and delete identify the record by offset and add coordinates only
                        // when both are set, for example
                        // "&operation=update&category=L&offset=5&y=…&x=…". Changed editable
                        // fields, URL-encoded, and the cookies follow.
                        StringBuilder url = new StringBuilder();
                        url.append("&operation=");

                        if (append) url.append("append");
                        if (update) url.append("update");
                        if (delete) url.append("delete");

                        url.append("&category=").append(data.getStringExtra("layer"));

                        if (append)
                            url.append("&y=").append(ry).append("&x=").append(rx);
                        else
                        {
                            url.append("&offset=").append(data.getStringExtra("offset"));
                            if (!ry.isEmpty() && !rx.isEmpty())
                                url.append("&y=").append(ry).append("&x=").append(rx);
                        }

                        // A delete sends no field values, only the record identification.
                        if (!delete)
                            for (EditorField field : fields)
                                if (field.fEditable && field.isChanged())
                                    url.append("&").append(field.fName).append('=').append(BaseActivity.urlEncode(field.fValue));

                        url.append(data.getStringExtra("cookies"));

                        StringBuilder files = new StringBuilder();

                        String recordPath = data.getStringExtra("path");

                        // image and document fields
                        if (!delete)
                            for (EditorField field : fields)
                                if (field.fEditable && field.fType>=EditorField.IMAGE && field.fType <=EditorField.DOCUMENTS)
                                    if (field.isChanged())
                                    {
                                        String[] na = field.fValue.split("\r\n");

                                        for (String s : na)
                                            if (!s.isEmpty() && s.indexOf("\\") == -1)
                                            {
                                                if (files.length()!=0) files.append("\r\n");
                                                files.append(extCacheFileName(recordPath + field.fName, s));
                                            }
                                    }

                        HttpRequestData rp = new HttpRequestData(MainActivity.this, HttpRequest.POST_WITH_FILES_DATA, server.getBaseUrl("update.dll") + url.toString());

                        rp.filenamem = files.toString();
                        new HttpRequest(MainActivity.this, rp)
                        {
                            // In every case the hit list is cleared and the map refreshed. Success
                            // requires both the success flag and a body of exactly "OK"; otherwise
                            // the body is shown in a warning.
                            @Override
                            public void onResponse(BaseActivity ctx, HttpResponseData result)
                            { setHits("",false);
                              updateMap();

                                if (result.success && result.result.equals("OK"))
                                    hint(getString(R.string.updateSuccess));
                                else
                                    message(getString(R.string.warning),
                                            getString(R.string.updateFailure) + "\r\n" +
                                            result.result);
                            }

                        }.execute();

                        // Closes the drawers right after the request is started, without waiting
                        // for the response.
                        showDrawer(false, false);

                        return null;
                    }
                });
    }

    public void showDialogPyramidSettings()
    {
        showDialog(new PyramidsFragment());
    }

    public void showDialogDrawListSettings()
    {
        showDialog(new DrawListFragment());
    }

    public void showDialogSearchSettings()
    {
        showDialog(new SearchSettingsFragment());
    }

    /**
     * The fragment's simple class name serves as its tag in the transaction.
     */
    void showDialog(MainDialogFragment fragment)
    {
        String dialogName = fragment.getClass().getSimpleName();
        FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
        ftrans.add(fragment, dialogName);
        ftrans.commit();
    }

    /**
     * Normalises the query by lowercasing it, turning commas into spaces, trimming and collapsing
     * repeated spaces. "Main St,  12 " becomes "main st   12" after trimming, then "main st 12".
     * The normalised text is saved to search history even when offline; the request is sent only
     * when online.
     */
    private void doSearch(String s)
    {
        String s1;
        s1 = s.toLowerCase(Locale.getDefault()).replace(","," ").trim();
        while (s1.contains("  ")) s1=s1.replace("  "," ");

        database.addSearch(s1);

        if (internet)
            getData(server.getBaseUrl("search.dll") +
                "&template=json&query=" + urlEncode(s1) +
                "&category=" + server.finditems.getCheckedItems() +
                "&hits=" + server.findhits + map.getCookies());
    }

    @Override
    public void onProviderEnabled (String provider)
    {}

    /**
     * Disabling a provider, or a status change to out of service, removes that provider's location
     * from the map; a redraw follows only while online.
     */
    @Override
    public void onProviderDisabled (String provider)
    {
        map.clrLocation(provider);
        if (internet) map.invalidate();
    }

    @Override
    public void onStatusChanged (String provider, int status, Bundle extras)
    {
        if (status == LocationProvider.OUT_OF_SERVICE)
        {
            map.clrLocation(provider);
            if (internet) map.invalidate();
        }
    }

    @Override
    public void onLocationChanged(Location loc)
    {
        // PointD takes longitude first, so x is longitude and y latitude. With the location button
        // selected the map follows the fix; otherwise it only redraws.
        map.setLocation(loc.getProvider(), new PointD(loc.getLongitude(),loc.getLatitude()), loc.getAccuracy());
        if (internet)
        {
            if (locButton.isSelected())
                map.goToLastKnownLocation(true);
            else
                map.invalidate();
        }
    }

    /**
     * Coordinates use US symbols so the decimal separator is "." in every locale, with two
     * decimals, so 462512.3456 becomes "462512.35". A quick click either completes a pending
     * location pick or queries click.dll. A non-quick click offers the layers that allow
     * appending, to create a new record there.
     */
    public void onMapClick(boolean quick, PointD p, double dim, double sca)
    {
        if (internet)
        {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
            DecimalFormat cf = new DecimalFormat("0.00",dfs);
            final String sx = cf.format(p.x);
            final String sy = cf.format(p.y);

            if (quick)
            {
                if (updatingXY)
                {
                    updatingXY = false;
                    showRecord(updatingRecord, sy, sx);
                }
                else
                    getData(server.getBaseUrl("click.dll") +
                            "&x=" + sx + "&y=" + sy +
                            "&d=" + cf.format(dim) + "&s=" + cf.format(sca) +
                            "&category=" + server.finditems.getCheckedItems() +
                            "&template=json&hits=" + server.findhits + map.getCookies());
            }
            else
            {
                AlertDialog.Builder builder = newAlertDialogBuilder(this, getString(R.string.addNewRecord), "");

                // First counts appendable layers so the item array is sized exactly, then fills it
                // in the same order in a second pass.
                int i, c=0;
                for (i=0; i<server.lyr.length;i++)
                    if (server.lyr[i].append) c+=1;

                if (c!=0)
                {
                    String[] items = new String[c];
                    c = 0;

                    for (i=0; i<server.lyr.length;i++)
                        if (server.lyr[i].append)
                        { items[c]=server.lyr[i].name; c+=1;}

                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        // Maps the chosen item back to its layer by counting appendable layers in
                        // the same order as the list. Layers [A without append, B, C] show [B, C],
                        // so item 1 selects C.
                        public void onClick(DialogInterface dialog, int item)
                        {
                            int i, c=0;
                            for (i=0; i<server.lyr.length;i++)
                                if (server.lyr[i].append)
                                {
                                    if (c==item)
                                    {
                                        // exists=false makes showRecord offer append. Every field
                                        // value starts as an empty string, so showRecord's trim
                                        // never meets null.
                                        DataRecord record = new DataRecord();
                                        record.exists = false;
                                        record.layer = server.lyr[i];
                                        record.recordId = "";
                                        record.recordOffset = "";
                                        record.recordAutoId = "";

                                        record.recordY = sx;
                                        record.recordX = sy;
                                        record.recordTitle = server.lyr[i].name + " (" + sx + ","+sy + ")";
                                        record.recordFieldValues = new String[record.layer.fields.length];
                                        for (int j=0; j<record.layer.fields.length; j++)
                                            record.recordFieldValues[j]="";

                                        showRecord(record, sy, sx);
                                        return;
                                    }
                                    c+=1;
                                }
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Three outcomes: an empty body hints "no hits" and clears the list, a failure clears the list
     * without a message, and anything else goes to setHits.
     */
    public void getData(String request)
    {
        if (internet)
        {
            HttpRequestData rp = new HttpRequestData(this, HttpRequest.GET_AS_STRING_DATA, request);
            new HttpRequest(this, rp)
            {
                @Override
                public void onResponse(BaseActivity ctx, HttpResponseData result)
                {
                    if (result.success)
                    {
                        String response = result.result;
                        if (response.isEmpty())
                        {
                            hint(getString(R.string.noHits) + "...");
                            data.reload("", server);
                        } else
                            setHits(response, true);
                    } else
                        data.reload("", server);
                }
            }.execute();
        }
    }

    /**
     * Does nothing offline; otherwise it refreshes the map and closes both drawers.
     */
    public void updateMap()
    {
        if (internet)
        {
            map.updateMap();
            showDrawer(false, false);
        }
    }

    /**
     * Reloads the list from the response text; an empty string clears it, as updateRecord does.
     * The hits drawer opens when there are rows; otherwise a hint is shown only if requested.
     */
    public void setHits(String s, boolean showHintIfEmpty)
    {
        data.reload(s, server);

        if (data.getCount() == 0)
        {
            if (showHintIfEmpty)
                hint(getString(R.string.noHits) + "...");
        }
        else
            showDrawer(false, true);
    }

    /**
     * Multiple-choice list of the server's draw items. Confirm copies the checks back by position,
     * stores the checked items in server.draw, saves them, and refreshes the map; cancel leaves
     * everything unchanged.
     */
    public static class DrawListFragment extends MainDialogFragment
    {
        ListView dlv;

        @Override
        boolean buildView(Context context, Dialog dialog, final MainActivity activity, LinearLayout view, Bundle savedInstanceState)
        {
            view.setMinimumWidth(activity.sp48*8);

            dialog.setTitle(getString(R.string.drawlistSettings));

            dlv = new ListView(context);
            dlv.setPadding(4, 4, 4, 4);

            String[] lv_items = activity.server.drawitems.getNames();

            dlv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, lv_items));
            dlv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            for (int i=0; i<activity.server.drawitems.length; i++)
                if (activity.server.drawitems.getChecked(i))
                    dlv.setItemChecked(i, true);

            view.addView(dlv, activity.lp(activity.MP, activity.FW));

            LinearLayout bb = activity.addButtonBar(context,view);

            activity.addButton(context, bb,
                    getString(R.string.cancel),
                    new View.OnClickListener()
                    { @Override
                      public void onClick(View v) { dismiss(); }});

            activity.addButton(context, bb,
                    getString(R.string.confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Positions never checked read as false from the SparseBooleanArray.
                        SparseBooleanArray sp = dlv.getCheckedItemPositions();

                        for (int i=0; i<activity.server.drawitems.length; i++)
                            activity.server.drawitems.setChecked(i, sp.get(i));

                        activity.server.draw = activity.server.drawitems.getCheckedItems();
                        activity.database.updateServerDraw(activity.server);
                        activity.updateMap();
                        dismiss();
                    }});

            return true;
        }

        /**
         * Only calls super; on recreation the checks are rebuilt from server.drawitems.
         */
        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Same flow as DrawListFragment for pyramid items, but with single choice, so at most one item
     * is checked after confirm.
     */
    public static class PyramidsFragment extends MainDialogFragment
    {
        ListView dlv;

        @Override
        boolean buildView(Context context, Dialog dialog, final MainActivity activity, LinearLayout view, Bundle savedInstanceState)
        {
            view.setMinimumWidth(activity.sp48*8);

            dialog.setTitle(getString(R.string.pyramidSettings));

            dlv = new ListView(context);
            dlv.setPadding(4, 4, 4, 4);

            String[] lv_items = activity.server.pyritems.getNames();

            dlv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, lv_items));
            dlv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            for (int i=0; i<activity.server.pyritems.length; i++)
                if (activity.server.pyritems.getChecked(i))
                    dlv.setItemChecked(i, true);

            view.addView(dlv, activity.lp(activity.MP, activity.FW));

            LinearLayout bb = activity.addButtonBar(context,view);

            activity.addButton(context, bb,
                getString(R.string.cancel),
                new View.OnClickListener()
                { @Override
                  public void onClick(View v) { dismiss(); }});

            activity.addButton(context, bb,
                getString(R.string.confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        SparseBooleanArray sp = dlv.getCheckedItemPositions();

                        for (int i=0; i<activity.server.pyritems.length; i++)
                            activity.server.pyritems.setChecked(i, sp.get(i));

                        activity.server.pyrs = activity.server.pyritems.getCheckedItems();
                        activity.database.updateServerPyrs(activity.server);
                        activity.updateMap();
                        dismiss();
                    }});

            return true;
        }
    }

    /**
     * Dialog for setting the number of search hits and the categories
     * to search in.
     */
    public static class SearchSettingsFragment extends MainDialogFragment
    {
        ListView ssv;
        EditText stv;

        @Override
        boolean buildView(Context context, Dialog dialog, final MainActivity activity, LinearLayout view, Bundle savedInstanceState)
        {
            boolean[] values;

            // Checks come from the server on first build and from the saved "searchSettings" array
            // after recreation.
            if (savedInstanceState == null)
            {
                values = new boolean[activity.server.finditems.length];
                for (int i=0; i<activity.server.finditems.length; i++)
                    values[i] = activity.server.finditems.getChecked(i);
            }
            else
                values = savedInstanceState.getBooleanArray("searchSettings");

            view.setMinimumWidth(activity.sp48*8);

            dialog.setTitle(getString(R.string.searchSettings));

            TextView l = new TextView(context);
            l.setText("Število zadetkov");
            l.setPadding(activity.sp24, activity.sp24, activity.sp24, 0);
            view.addView(l, activity.lp(activity.MP, activity.WC));

            stv = new EditText(context);
            stv.setPadding(activity.sp24, activity.sp12, activity.sp24, activity.sp24);
            stv.setSingleLine();
            // findhits is kept as text and stored back exactly as typed; the input type limits the
            // keyboard to digits.
            stv.setText(activity.server.findhits);
            stv.setInputType(InputType.TYPE_CLASS_NUMBER);
            stv.setImeOptions(EditorInfo.IME_ACTION_DONE);
            stv.setSelection(stv.getText().length());
            view.addView(stv, activity.lp(activity.MP, activity.WC));

            ssv = new ListView(context);
            ssv.setPadding(4, 4, 4, 4);

            String[] lv_items = activity.server.finditems.getNames();

            ssv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, lv_items));
            ssv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            for (int i=0; i<activity.server.finditems.length; i++)
                ssv.setItemChecked(i, values[i]);

            view.addView(ssv, activity.lp(activity.MP, activity.FW));

            LinearLayout bb = activity.addButtonBar(context,view);

            activity.addButton(context, bb,
                getString(R.string.cancel),
                new View.OnClickListener()
                { @Override
                  public void onClick(View v) { dismiss(); }});

            activity.addButton(context, bb,
                getString(R.string.confirm),
                new View.OnClickListener()
                { @Override
                  public void onClick(View v)
                  {
                        SparseBooleanArray sp = ssv.getCheckedItemPositions();

                        for (int i=0; i<activity.server.finditems.length; i++)
                            activity.server.finditems.setChecked(i, sp.get(i));

                        activity.server.find = activity.server.finditems.getCheckedItems();
                        // The hit count and checked categories are saved together, and doSearch
                        // and click queries read both.
                        activity.server.findhits = stv.getText().toString();

                        activity.database.updateServerFind(activity.server);
                        activity.updateMap();

                            dismiss();
                  }});

            return true;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            SparseBooleanArray sp = ssv.getCheckedItemPositions();
            boolean[] values = new boolean[sp.size()];
            for (int i=0; i<sp.size(); i++)
                values[i]=sp.get(i);
            outState.putBooleanArray("searchSettings", values);
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Offers three ways to search: IME done, tapping a history row, or the find button; each calls
     * doSearch and dismisses. The barcode button starts the scanner instead, and its result
     * arrives in onActivityResult.
     */
    public static class SearchFragment extends MainDialogFragment
    {
        EditText stv;

        @Override
        boolean buildView(Context context, Dialog dialog, final MainActivity activity, LinearLayout view, Bundle savedInstanceState)
        {
            view.setMinimumWidth(activity.sp48*8);

            dialog.setTitle(getString(R.string.search));

            final List<String> searchList = activity.database.getSearches();

            stv = new EditText(context);
            stv.setPadding(activity.ssHP, activity.ssVPXS, activity.ssHP, activity.ssVPXS);
            stv.setSingleLine();
            stv.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // A fresh dialog is prefilled with the first stored search; after recreation it shows
            // the saved text.
            if (savedInstanceState == null)
                    stv.setText(searchList.isEmpty()?"":searchList.get(0));
            else    stv.setText(savedInstanceState.getString("searchText"));
            stv.setSelectAllOnFocus(true);
            stv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        activity.doSearch(stv.getText().toString());

                        dismiss();
                        return true;
                    } else
                        return false;
                }
            });

            view.addView(stv, activity.lp(activity.MP, activity.WC));

            ListView slv = new ListView(context);
            // Resource id 0 is passed because getView builds the TextViews itself, reusing
            // convertView when given.
            slv.setAdapter(new ArrayAdapter<String>(context, 0, searchList)
            { public View getView(int position, View convertView, ViewGroup parent)
                {
                    MainActivity ma = (MainActivity) getActivity();

                    TextView view;

                    if (convertView == null)
                    {
                        view = new TextView(getContext());
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ma.ssText);
                        view.setPadding(activity.ssHP, activity.ssVPXS, activity.ssHP, activity.ssVPXS);
                    }
                    else
                        view = (TextView)convertView;

                    view.setText(getItem(position));

                    return view;
                }});

            slv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> aview, View view, int position, long id) {
                    // The search text is read from the tapped row's TextView.
                    String s = ((TextView) view).getText().toString();
                    activity.doSearch(s);
                    dismiss();
                }
            });

            view.addView(slv, activity.lp(activity.MP, activity.FW));

            LinearLayout bb = activity.addButtonBar(context,view);

            activity.addButton(context, bb,
                getString(R.string.cancel),
                new View.OnClickListener()
                { @Override
                  public void onClick(View v) { dismiss(); }});

            activity.addButton(context, bb,
                getString(R.string.barcode),
                new View.OnClickListener()
                { @Override
                  public void onClick(View v)
                  {
                      // The scanner is started for the activity, so its result returns to
                      // MainActivity.onActivityResult under BarcodeActivityID after this dialog is
                      // gone.
                      IntentIntegrator integrator = new IntentIntegrator(activity);
                      integrator.initiateScan();
                      dismiss();
                  }});

            activity.addButton(context, bb,
                getString(R.string.find),
                new View.OnClickListener()
                { @Override
                  public void onClick(View v)
                  {
                        activity.doSearch(stv.getText().toString());
                            dismiss();
                  }});

            return true;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            //  store the current search text
            outState.putString("searchText", stv.getText().toString());
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Base class for the fullscreen dialogs; subclasses build the content
     * in buildView.
     */
    abstract static class MainDialogFragment extends DialogFragment
    {
        /**
         * Sets the fullscreen flag on the dialog window, then builds content into the activity's
         * full view. The host must be a MainActivity because of the cast, and buildView's boolean
         * result is ignored.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            Dialog dialog = getDialog();
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            Context context = dialog.getContext();
            MainActivity activity = (MainActivity)this.getActivity();
            LinearLayout view = activity.getFullView(context);
            buildView(context, dialog, activity, view, savedInstanceState);
            return view;
        }
        abstract boolean buildView(Context context, Dialog dialog, MainActivity activity, LinearLayout view, Bundle savedInstanceState);
    }
}
