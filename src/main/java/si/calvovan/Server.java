/*
 * Holds one server's connection settings and the configuration the server sends back, and turns
 * that configuration into objects that other classes such as Tiles read. Request URLs are built
 * from host and port by getRootUrl and getBaseUrl. getBaseUrl adds the id parameter only after
 * parse has stored a userid. parse reads the raw JSON text kept in sett and fills the checked-item
 * lists and the pyramid, category, location and link arrays. Those arrays stay null until parse
 * succeeds, so getLayerById and tile preparation need parse to have run first.
 */
package si.calvovan;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    public String name = "";
    public String host = "";
    public String port = "";
    public String user = "";
    public String pass = "";
    boolean auto = false;
    boolean lock = false;
    boolean load = false;
    /**
     * Raw response text that parse reads; it is handled as JSON only when it starts with an
     * opening brace.
     */
    String sett = "";
    public String drawlist;
    public CheckedItems drawitems;
    /**
     * Code of the selected pyramid; it goes to pyritems.setChecked, and Tiles.prepare matches it
     * against pyr codes to choose which tiles to load.
     */
    public String pyrs;
    public CheckedItems pyritems;
    public String find;
    public CheckedItems finditems;
    public String findhits = "10";
    public View view;
    /**
     * After a parse with pyramids, this has one more slot than the server sent, and the last slot
     * is left null.
     */
    public ServerPyramid[] pyr;
    public ServerCategory[] lyr;
    public ServerLocation[] loc;
    public ServerLink[] link;
    public String logo10;
    public Bitmap logo;
    public String serverName;
    public String userid;
    public String window;
    public float locx;
    public float locy;
    public float locs;
    /**
     * Default used when the response has no "minscale" value; parse overwrites it when that value
     * is present.
     */
    public double minScale = 1000d;
    public String draw;
    public boolean loading = false;

    public String reason = "";
    /**
     * isSdmsMobile returns true while this still holds its initial value.
     */
    public String code = "00000000";
    
    public Server() {
        this.name = "SDMS mobile";
    }

    public boolean isSdmsMobile() {
        return code.equals("00000000");
    }

    /**
     * Drops the port suffix for empty, "0", "80" and "443", so default ports never show in URLs or
     * names; for example "8080" gives ":8080".
     */
    private String getPort() {
        return port.isEmpty() ? "" : (port.equals("0") ? "" : (port.equals("80") ? "" : (port.equals("443") ? "" : ":" + port)));
    }

    /**
     * The name wins when set; otherwise host plus port suffix, for example host "srv" with port
     * "8080" gives "srv:8080"; with neither, a fixed placeholder label is returned.
     */
    public String getDisplayName() {
        return this.name.isEmpty() ? (host.isEmpty() ? "Nov strežnik" : host + getPort()) : name;
    }
    
    /**
     * https is chosen only when port is exactly "443"; every other port, including empty, gives
     * http. The host goes through BaseActivity.urlEncode, and an empty host yields an empty URL
     * rather than a malformed one.
     */
    public String getRootUrl(String file) {
        return this.host.length() == 0 ? "" : ((this.port.equals("443") ? "https:" : "http:") + "//" + BaseActivity.urlEncode(this.host) + getPort()  + "/" + file);
    }
    
    public String getBaseUrl(String file) {
        // userid is null until a successful parse, so earlier requests carry only the client
        // parameter.
        return this.host.length() == 0 ? "" : (getRootUrl(file) + "?client=android" + (userid == null ? "" : "&id=" + userid));
    }
    
    /**
     * Returns the response's success flag and always leaves a message in reason. Text that does
     * not look like JSON fails without parsing. A JSONException partway through returns false, but
     * fields assigned before it keep their new values.
     */
    public boolean parse(BaseActivitySql ctx) {        
        boolean success = false;
        if (!sett.startsWith("{"))
            reason = "Error response:\n" + sett;
        else
            try {
                JSONObject json = new JSONObject(sett);
                // "success" and "reason" are required keys; if either is missing, control jumps to
                // the catch block.
                success = json.getBoolean("success");
                reason = json.getString("reason");
                logo10 = json.optString("logo10", "");
                if (success) {
                    serverName = json.optString("servername");
                    // On success, userid, window, drawlist, drawitems, categories, locations and
                    // links are all required, while pyramids, minscale, servername and logo10 are
                    // optional.
                    userid = json.getString("userid");
                    this.window = json.getString("window");
                    String minScale = json.optString("minscale");
                    if (!minScale.isEmpty())
                        this.minScale = Double.parseDouble(minScale);
                    drawlist = json.getString("drawlist");
                    JSONArray jsonDis = json.getJSONArray("drawitems");
                    drawitems = new CheckedItems(jsonDis.length());
                    for(int i=0; i<jsonDis.length(); i++) {
                        JSONObject jsonDi = jsonDis.getJSONObject(i);
                        drawitems.setItem(i, jsonDi.optString("item"), jsonDi.optString("name"), jsonDi.optBoolean("show", false));
                    }
                    // The selection saved in draw is applied only after every item has been filled
                    // in.
                    drawitems.setChecked(ctx, draw);

                    if (json.has("pyramids")) {
                        JSONArray jsonPis = json.getJSONArray("pyramids");
                        // One extra slot holds a trailing entry with an empty code for the
                        // no-pyramid choice; for example, 3 pyramids give 4 items and that entry
                        // goes to index 3.
                        pyritems = new CheckedItems(jsonPis.length() + 1);
                        for(int i=0; i<jsonPis.length(); i++) {
                            JSONObject jsonPi = jsonPis.getJSONObject(i);
                            pyritems.setItem(i, jsonPi.optString("code"), jsonPi.optString("name"), false);
                        }
                        pyritems.setItem(pyritems.length - 1, "", ctx.getString(R.string.noPyramid), false);
                        pyritems.setChecked(ctx, pyrs);
                        
                        JSONArray JsonPyr = json.getJSONArray("pyramids");
                        // Sized like pyritems so the indexes line up, but the final slot is never
                        // filled, which is why Tiles.prepare skips null entries.
                        pyr = new ServerPyramid[JsonPyr.length() + 1];
                        for (int i = 0; i < JsonPyr.length(); i++) {
                            JSONObject pi = JsonPyr.getJSONObject(i);
                            pyr[i] = new ServerPyramid();
                            pyr[i].code = pi.optString("code");
                            pyr[i].name = pi.optString("name");
                            pyr[i].crs = pi.optString("crs");
                            pyr[i].tilesize = pi.optInt("tilesize");
                            JSONArray JsonPyrs = pi.getJSONArray("levels");
                            pyr[i].levels = new double[JsonPyrs.length()];
                            // Levels are copied in server order; Tiles.prepare takes the first
                            // level not larger than the current resolution.
                            for (int j = 0; j < JsonPyrs.length(); j++)
                                pyr[i].levels[j] = JsonPyrs.getDouble(j);
                        }                        
                    } else {
                        // Without pyramids, both structures are empty, so there is no no-pyramid
                        // entry and no tile can match.
                        pyritems = new CheckedItems(0);
                        pyr = new ServerPyramid[0];
                    }
                    
                    // The same categories array feeds both finditems and lyr, so their indexes
                    // correspond.
                    JSONArray jsonFis = json.getJSONArray("categories");
                    finditems = new CheckedItems(jsonFis.length());
                    for(int i=0; i<jsonFis.length(); i++) {
                        JSONObject jsonFi = jsonFis.getJSONObject(i);
                        finditems.setItem(i, jsonFi.optString("id"), jsonFi.optString("name"), false);
                    }
                    finditems.setChecked(ctx, find);

                    JSONArray JsonLyr = json.getJSONArray("categories");
                    lyr = new ServerCategory[JsonLyr.length()];
                    for (int i = 0; i < JsonLyr.length(); i++) {
                        JSONObject li = JsonLyr.getJSONObject(i);
                        lyr[i] = new ServerCategory();
                        lyr[i].id = li.optString("id");
                        lyr[i].name = li.optString("name");
                        lyr[i].append = li.optBoolean("append");
                        lyr[i].update = li.optBoolean("update");
                        lyr[i].delete = li.optBoolean("delete");
                        JSONArray JsonFlds = li.getJSONArray("fields");
                        lyr[i].fields = new ServerCategoryField[JsonFlds.length()];
                        for (int j = 0; j < JsonFlds.length(); j++) {
                            JSONObject fi = JsonFlds.getJSONObject(j);
                            lyr[i].fields[j] = new ServerCategoryField();
                            lyr[i].fields[j].id = fi.optString("id");
                            lyr[i].fields[j].name = fi.optString("name");
                            lyr[i].fields[j].type = fi.optString("type");
                            lyr[i].fields[j].subtype = fi.optString("subtype");
                            lyr[i].fields[j].edit = fi.optBoolean("editable", false);
                            lyr[i].fields[j].multiple = fi.optBoolean("multiple", false);
                            lyr[i].fields[j].sorted = fi.optBoolean("sorted", false);
                            lyr[i].fields[j].lookupx = fi.optString("lookup", "");
                            String lstr = lyr[i].fields[j].lookupx;
                            // A non-empty lookup string is split on semicolons, for example
                            // "1=A;2=B" gives two entries with ids 1 and 2 and names A and B; an
                            // empty one leaves lookup null.
                            if (!lstr.isEmpty()) {
                                String[] larr = lstr.split(";");
                                lyr[i].fields[j].lookup = new ServerCategoryFieldLookup[larr.length];
                                for (int k = 0; k < larr.length; k++)
                                    lyr[i].fields[j].lookup[k] = new ServerCategoryFieldLookup(larr[k]);
                            }
                        }
                    }
                    JSONArray JsonLoc = json.getJSONArray("locations");
                    loc = new ServerLocation[JsonLoc.length()];
                    for (int i = 0; i < JsonLoc.length(); i++) {
                        JSONObject li = JsonLoc.getJSONObject(i);
                        loc[i] = new ServerLocation();
                        loc[i].name = li.optString("name");
                        loc[i].window = li.optString("window");
                    }
                    JSONArray JsonLink = json.getJSONArray("links");
                    link = new ServerLink[JsonLink.length()];
                    for (int i = 0; i < JsonLink.length(); i++) {
                        JSONObject li = JsonLink.getJSONObject(i);
                        link[i] = new ServerLink();
                        link[i].name = li.optString("name");
                        link[i].link = li.optString("link");
                    }
                }
            }   catch (JSONException e) {
                // The parser message gets the same prefix as a non-JSON response, so callers can
                // show reason either way.
                success = false;
                reason = "Error response:\n" + e.getMessage();
            }
        return success;
    }

    /**
     * Linear search that returns the first category with an equal id, or null if none matches; lyr
     * must already be set by a successful parse, and a null id throws.
     */
    public ServerCategory getLayerById(String id) {
        for (int i=0; i<lyr.length; i++)
            if (id.equals(lyr[i].id))
                return  lyr[i];
        return null;
    }
    
}
