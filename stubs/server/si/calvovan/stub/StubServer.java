/*
 * Stand-in for the spatial data server that the app is a client of, and for its maker's logo
 * server. Neither can be had here, so this small HTTP server (the JDK's com.sun.net.httpserver,
 * pictures drawn with java.awt and ImageIO, headless) answers what shared/PROTOCOL.md lists, from
 * its own data in stubs/data/sdms.json and the files in stubs/data/files: login, map pictures,
 * tiles, search and click queries, record updates with uploads, documents and logo parts. Changes
 * live in memory for the server's lifetime. Fixed host names reach it through the JVM's proxy
 * settings (http.proxyHost / http.proxyPort), which point at 127.0.0.1.
 */
package si.calvovan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class StubServer {
    static final String[] LOGO_PARTS = {"bg", "lt", "ct", "rt", "lc", "cc", "tc", "lb", "cb", "rb"};

    /** One record: its category, geometry ("point", "polygon" or "polyline" and x,y pairs) and values. */
    public static class Rec {
        public String cat, id, autoid, type;
        public int offset;
        public double[] pts;
        public final Map<String, String> values = new HashMap<>();

        double[] bbox() {
            double l = pts[0], b = pts[1], r = pts[0], t = pts[1];
            for (int i = 0; i < pts.length; i += 2) {
                l = Math.min(l, pts[i]); r = Math.max(r, pts[i]);
                b = Math.min(b, pts[i + 1]); t = Math.max(t, pts[i + 1]);
            }
            // a point gets a small window around it, so the app can zoom to it
            if (type.equals("point")) return new double[]{l - 10, b - 10, r + 10, t + 10};
            return new double[]{l, b, r, t};
        }
    }

    public final JSONObject data;
    public final List<Rec> records = new ArrayList<>();
    /** Every request as "METHOD uri", for a look at what the app sent. */
    public final List<String> requests = new ArrayList<>();
    private final Map<String, JSONObject> categories = new LinkedHashMap<>();
    private final File dataDir;
    private final File uploadDir;
    private HttpServer http;
    private int nextOffset = 1, nextAutoId = 1000;

    public StubServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "sdms.json").toPath()), StandardCharsets.UTF_8));
        JSONArray cats = data.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++)
            categories.put(cats.getJSONObject(i).getString("id"), cats.getJSONObject(i));
        JSONArray recs = data.getJSONArray("records");
        for (int i = 0; i < recs.length(); i++) {
            JSONObject jr = recs.getJSONObject(i);
            Rec r = new Rec();
            r.cat = jr.getString("category");
            r.id = jr.getString("id");
            r.autoid = jr.getString("autoid");
            setGeometry(r, jr.getString("geometry"));
            JSONObject v = jr.getJSONObject("values");
            for (java.util.Iterator<String> k = v.keys(); k.hasNext(); ) {
                String key = k.next();
                r.values.put(key, v.getString(key));
            }
            r.offset = nextOffset++;
            records.add(r);
        }
        uploadDir = Files.createTempDirectory("sdms-uploads").toFile();
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one). */
    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Points the JVM's proxy settings at this server, as a device's system proxy. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<String> requests(String path) {
        List<String> l = new ArrayList<>();
        for (String s : requests) if (s.contains(path)) l.add(s);
        return l;
    }

    public synchronized Rec record(String id) {
        for (Rec r : records) if (r.id.equals(id)) return r;
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        requests.add(ex.getRequestMethod() + " " + uri);
        String path = uri.getPath();
        Map<String, String> q = parseQuery(uri.getRawQuery());
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/login.dll")) text(ex, login(q));
            else if (path.equals("/map.jpg") || path.equals("/map.png")) map(ex, q, path.endsWith(".png"));
            else if (path.startsWith("/tile/")) tile(ex, path.substring(6));
            else if (path.equals("/search.dll")) text(ex, hits(search(q), host));
            else if (path.equals("/click.dll")) text(ex, hits(click(q), host));
            else if (path.equals("/update.dll")) text(ex, update(q, ex));
            else if (path.equals("/document.dll")) document(ex, q.getOrDefault("document", ""));
            else if (path.equals("/stats.dll")) text(ex, stats(q));
            else if (path.equals("/scripts/mobile.php")) text(ex, logoDates("mobile"));
            else if (path.startsWith("/scripts/mobile/logo-")) logo(ex, "mobile", path.substring(21));
            else if (path.startsWith("/logo-")) logo(ex, "root", path.substring(6));
            else send(ex, 404, "text/plain", "Ni najdeno".getBytes(StandardCharsets.UTF_8), null);
        } catch (Exception e) {
            send(ex, 500, "text/plain", ("Napaka: " + e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    // LOGIN

    private String login(Map<String, String> q) throws JSONException {
        String user = q.getOrDefault("username", "");
        String pass;
        try {
            pass = new String(Base64.getUrlDecoder().decode(q.getOrDefault("password", "").trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            pass = null;
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("user").equals(user) && u.getString("pass").equals(pass)) {
                JSONObject s = new JSONObject();
                s.put("success", true);
                s.put("reason", "");
                s.put("logo10", logoDates("root"));
                s.put("userid", u.getString("id"));
                for (String key : new String[]{"servername", "window", "minscale", "drawlist", "drawitems", "pyramids", "locations", "links"})
                    s.put(key, data.get(key));
                JSONArray cats = new JSONArray();
                for (JSONObject c : categories.values()) {
                    JSONObject cc = new JSONObject(c.toString());
                    cc.remove("drawitem");
                    cc.remove("title");
                    cc.remove("description");
                    cats.put(cc);
                }
                s.put("categories", cats);
                return s.toString();
            }
        }
        JSONObject s = new JSONObject();
        s.put("success", false);
        s.put("reason", "Napačno uporabniško ime ali geslo");
        return s.toString();
    }

    // MAP AND TILES

    private void map(HttpExchange ex, Map<String, String> q, boolean png) throws IOException, JSONException {
        String[] p = q.getOrDefault("position", "").split(",");
        if (p.length != 6) {
            text(ex, "Napaka: position");
            return;
        }
        int w = Integer.parseInt(p[0]), h = Integer.parseInt(p[1]);
        double l = Double.parseDouble(p[2]), b = Double.parseDouble(p[3]), r = Double.parseDouble(p[4]), t = Double.parseDouble(p[5]);
        // widen the window to the picture's aspect around its centre: the window really drawn
        double xc = (l + r) / 2, yc = (b + t) / 2, mw = r - l, mh = t - b;
        if (mw / mh < 1.0 * w / h) mw = mh * w / h; else mh = mw * h / w;
        l = xc - mw / 2; r = xc + mw / 2; b = yc - mh / 2; t = yc + mh / 2;
        Set<String> shown = new HashSet<>();
        for (String s : q.getOrDefault("drawshow", "").split(",")) if (!s.isEmpty()) shown.add(s);
        if (shown.isEmpty()) {
            // nothing chosen yet: the server's defaults
            JSONArray di = data.getJSONArray("drawitems");
            for (int i = 0; i < di.length(); i++)
                if (di.getJSONObject(i).optBoolean("show")) shown.add(di.getJSONObject(i).getString("item"));
        }
        BufferedImage img = render(l, b, r, t, w, h, png ? null : Color.WHITE, shown, q.get("izbran"), "grid".equals(q.get("command")));
        JSONObject wgs = data.getJSONObject("wgs");
        String crs = String.format(Locale.US, "%d,%d,%.6f,%.6f,%.6f,%.6f", w, h, l, b, r, t);
        String wgsw = String.format(Locale.US, "%d,%d,%.8f,%.8f,%.8f,%.8f", w, h, lon(wgs, l), lat(wgs, b), lon(wgs, r), lat(wgs, t));
        List<String> cookies = new ArrayList<>();
        cookies.add("map-crs=" + URLEncoder.encode(crs, "UTF-8") + "; Path=/");
        cookies.add("map-wgs=" + URLEncoder.encode(wgsw, "UTF-8") + "; Path=/");
        send(ex, 200, png ? "image/png" : "image/jpeg", encode(img, png ? "png" : "jpg"), cookies);
    }

    static double lon(JSONObject wgs, double x) throws JSONException {
        return wgs.getDouble("lon0") + x * wgs.getDouble("lonPerUnit");
    }

    static double lat(JSONObject wgs, double y) throws JSONException {
        return wgs.getDouble("lat0") + y * wgs.getDouble("latPerUnit");
    }

    private void tile(HttpExchange ex, String name) throws IOException, JSONException {
        // PYR.LEVEL.COL.ROW.jpg
        String[] n = name.split("\\.");
        JSONObject pyr = null;
        JSONArray pyrs = data.getJSONArray("pyramids");
        for (int i = 0; i < pyrs.length(); i++) if (pyrs.getJSONObject(i).getString("code").equals(n[0])) pyr = pyrs.getJSONObject(i);
        int level = Integer.parseInt(n[1]);
        if (pyr == null || n.length != 5 || level >= pyr.getJSONArray("levels").length()) {
            send(ex, 404, "text/plain", new byte[0], null);
            return;
        }
        int size = pyr.getInt("tilesize");
        double edge = pyr.getJSONArray("levels").getDouble(level) * size;
        int col = Integer.parseInt(n[2]), row = Integer.parseInt(n[3]);
        BufferedImage img = render(col * edge, row * edge, (col + 1) * edge, (row + 1) * edge, size, size,
                Color.decode(pyr.getString("color")), new HashSet<>(categories.keySet()), null, true);
        send(ex, 200, "image/jpeg", encode(img, "jpg"), null);
    }

    /**
     * Draws the records of the shown draw items (or, for tiles, category ids) into a picture of
     * the window. A null background leaves it transparent.
     */
    private BufferedImage render(double l, double b, double r, double t, int w, int h, Color bg, Set<String> shown, String highlight, boolean grid) throws JSONException {
        BufferedImage img = new BufferedImage(w, h, bg == null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (bg != null) {
            g.setColor(bg);
            g.fillRect(0, 0, w, h);
        }
        double sx = w / (r - l), sy = h / (t - b);
        if (grid) {
            g.setColor(new Color(0, 0, 0, 48));
            for (double x = Math.ceil(l / 500) * 500; x < r; x += 500) g.drawLine((int) ((x - l) * sx), 0, (int) ((x - l) * sx), h);
            for (double y = Math.ceil(b / 500) * 500; y < t; y += 500) g.drawLine(0, (int) ((t - y) * sy), w, (int) ((t - y) * sy));
        }
        for (Rec rec : records) {
            JSONObject cat = categories.get(rec.cat);
            if (!shown.contains(cat.getString("drawitem")) && !shown.contains(rec.cat)) continue;
            boolean hl = rec.id.equals(highlight);
            g.setColor(hl ? Color.MAGENTA : rec.type.equals("point") ? new Color(0xD03020) : new Color(0x2050A0));
            g.setStroke(new BasicStroke(hl ? 6 : 3));
            if (rec.type.equals("point")) {
                double px = (rec.pts[0] - l) * sx, py = (t - rec.pts[1]) * sy;
                g.fill(new Ellipse2D.Double(px - 6, py - 6, 12, 12));
                continue;
            }
            Path2D.Double path = new Path2D.Double();
            for (int i = 0; i < rec.pts.length; i += 2) {
                double px = (rec.pts[i] - l) * sx, py = (t - rec.pts[i + 1]) * sy;
                if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            if (rec.type.equals("polygon")) {
                Color c = g.getColor();
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 80));
                g.fill(path);
                g.setColor(c);
            }
            g.draw(path);
        }
        g.dispose();
        return img;
    }

    static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, format, bos);
        return bos.toByteArray();
    }

    // SEARCH AND CLICK

    private Set<String> chosenCategories(Map<String, String> q) {
        Set<String> c = new HashSet<>();
        for (String s : q.getOrDefault("category", "").split(",")) if (categories.containsKey(s)) c.add(s);
        // no choice means every category
        if (c.isEmpty()) c.addAll(categories.keySet());
        return c;
    }

    private int hitCount(Map<String, String> q) {
        try {
            return Integer.parseInt(q.getOrDefault("hits", "10"));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    private List<Rec> search(Map<String, String> q) throws JSONException {
        Set<String> cats = chosenCategories(q);
        String[] words = q.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split(" +");
        int max = hitCount(q);
        List<Rec> hits = new ArrayList<>();
        for (Rec r : records) {
            if (!cats.contains(r.cat) || hits.size() >= max) continue;
            StringBuilder sb = new StringBuilder(r.id).append(' ').append(description(r));
            for (String v : r.values.values()) sb.append(' ').append(v);
            String text = sb.toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) all &= text.contains(word);
            if (all) hits.add(r);
        }
        return hits;
    }

    private List<Rec> click(Map<String, String> q) {
        Set<String> cats = chosenCategories(q);
        double x = Double.parseDouble(q.get("x")), y = Double.parseDouble(q.get("y")), d = Double.parseDouble(q.get("d"));
        int max = hitCount(q);
        List<Rec> hits = new ArrayList<>();
        for (Rec r : records)
            if (cats.contains(r.cat) && hits.size() < max && distance(r, x, y) <= d) hits.add(r);
        return hits;
    }

    /** Distance from a point to a record's geometry; 0 inside a polygon. */
    static double distance(Rec r, double x, double y) {
        double[] p = r.pts;
        if (r.type.equals("point")) return Math.hypot(p[0] - x, p[1] - y);
        double best = Double.MAX_VALUE;
        boolean inside = false;
        for (int i = 0; i + 3 < p.length; i += 2) {
            double ax = p[i], ay = p[i + 1], bx = p[i + 2], by = p[i + 3];
            double len = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
            double k = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * (bx - ax) + (y - ay) * (by - ay)) / len));
            best = Math.min(best, Math.hypot(ax + k * (bx - ax) - x, ay + k * (by - ay) - y));
            if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (by - ay) + ax) inside = !inside;
        }
        return r.type.equals("polygon") && inside ? 0 : best;
    }

    private String description(Rec r) throws JSONException {
        JSONObject cat = categories.get(r.cat);
        String field = cat.optString("description");
        if (field.isEmpty()) return "";
        String value = r.values.getOrDefault(field, "");
        for (JSONObject f : fields(cat))
            if (f.getString("id").equals(field) && f.has("lookup"))
                for (String pair : f.getString("lookup").split(";"))
                    if (pair.startsWith(value + "=")) return pair.substring(value.length() + 1);
        return value;
    }

    private static List<JSONObject> fields(JSONObject cat) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = cat.getJSONArray("fields");
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    /** The hits grouped by category as the app reads them; an empty body for none. */
    private String hits(List<Rec> hits, String host) throws JSONException {
        if (hits.isEmpty()) return "";
        JSONArray result = new JSONArray();
        for (String catId : categories.keySet()) {
            JSONObject cat = categories.get(catId);
            JSONArray recs = new JSONArray();
            for (Rec r : hits) {
                if (!r.cat.equals(catId)) continue;
                double[] bb = r.bbox();
                JSONObject jr = new JSONObject();
                jr.put("id", r.id);
                jr.put("offset", String.valueOf(r.offset));
                jr.put("window", String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f", bb[0], bb[1], bb[2], bb[3]));
                jr.put("autoid", r.autoid);
                jr.put("title", r.values.getOrDefault(cat.getString("title"), r.id));
                jr.put("description", description(r));
                StringBuilder topo = new StringBuilder(r.type.equals("point") ? "none" : r.type);
                if (!r.type.equals("point")) for (double v : r.pts) topo.append(',').append(num(v));
                jr.put("topology", topo.toString());
                JSONArray values = new JSONArray();
                for (JSONObject f : fields(cat)) {
                    String type = f.getString("type");
                    if (type.equals("html"))
                        values.put("<p>" + r.id + ": " + jr.getString("title") + "</p><button id='stats' onclick=\"Sdms.execute('execLink;http://"
                                + host + "/stats.dll?category=" + catId + ";setCookie;izbran;" + r.id + ";updateMap')\">Statistika</button>");
                    else if (type.equals("buttons"))
                        values.put("Približaj=setWindow;" + jr.getString("window") + "\r\nNamig=showHint;" + jr.getString("title")
                                + "\r\nMreža=setnextpaintcommand;grid;updateMap");
                    else values.put(r.values.getOrDefault(f.getString("id"), ""));
                }
                jr.put("fields", values);
                recs.put(jr);
            }
            if (recs.length() > 0) result.put(new JSONObject().put("id", catId).put("records", recs));
        }
        return result.toString();
    }

    static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    // UPDATE

    private String update(Map<String, String> q, HttpExchange ex) throws IOException, JSONException {
        Map<String, byte[]> files = multipart(ex);
        String op = q.getOrDefault("operation", "");
        JSONObject cat = categories.get(q.getOrDefault("category", ""));
        if (cat == null) return "Napaka: neznana kategorija";
        if (!cat.optBoolean(op)) return "Napaka: operacija " + op + " ni dovoljena";
        Rec rec = null;
        if (op.equals("append")) {
            rec = new Rec();
            rec.cat = cat.getString("id");
            rec.offset = nextOffset++;
            rec.autoid = String.valueOf(nextAutoId++);
            rec.id = "N" + rec.autoid;
            rec.type = "point";
            rec.pts = new double[2];
        } else {
            for (Rec r : records) if (r.cat.equals(cat.getString("id")) && String.valueOf(r.offset).equals(q.get("offset"))) rec = r;
            if (rec == null) return "Napaka: zapis " + q.get("offset") + " ne obstaja";
        }
        if (op.equals("delete")) {
            records.remove(rec);
            return "OK";
        }
        // y is the easting and x the northing
        if (q.containsKey("x") && q.containsKey("y")) {
            try {
                double e = Double.parseDouble(q.get("y")), n = Double.parseDouble(q.get("x"));
                if (rec.type.equals("point")) rec.pts = new double[]{e, n};
            } catch (NumberFormatException e) {
                return "Napaka: napačen položaj";
            }
        } else if (op.equals("append")) return "Napaka: ni položaja";
        for (JSONObject f : fields(cat)) {
            String id = f.getString("id");
            if (!f.optBoolean("editable") || !q.containsKey(id)) continue;
            String value = q.get(id);
            String type = f.getString("type");
            if (type.equals("image") || type.equals("document")) {
                // new files come as bare names with their upload, and are kept under upload\
                StringBuilder sb = new StringBuilder();
                for (String entry : value.split("\r\n")) {
                    if (entry.isEmpty()) continue;
                    if (!entry.contains("\\")) {
                        if (!files.containsKey(entry)) return "Napaka: datoteka " + entry + " ni bila poslana";
                        Files.write(new File(uploadDir, entry).toPath(), files.get(entry));
                        entry = "upload\\" + entry;
                    }
                    sb.append(sb.length() == 0 ? "" : "\r\n").append(entry);
                }
                value = sb.toString();
            }
            rec.values.put(id, value);
        }
        if (op.equals("append")) records.add(rec);
        return "OK";
    }

    /** The parts of a multipart body by their file name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return parts;
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int fn = part.indexOf("filename=\"");
            if (head < 0 || fn < 0 || fn > head) continue;
            String name = part.substring(fn + 10, part.indexOf('"', fn + 10));
            String content = part.substring(head + 4, part.length() - 2);
            parts.put(new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    // FILES AND LOGOS

    private void document(HttpExchange ex, String entry) throws IOException {
        String name = entry.substring(Math.max(entry.lastIndexOf('\\'), entry.lastIndexOf('/')) + 1);
        File f = new File(entry.startsWith("upload\\") ? uploadDir : new File(dataDir, "files"), name);
        if (name.isEmpty() || !f.isFile()) send(ex, 404, "text/plain", new byte[0], null);
        else send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()), null);
    }

    private String stats(Map<String, String> q) {
        int n = 0;
        for (Rec r : records) if (r.cat.equals(q.get("category"))) n++;
        return "Zapisov v kategoriji " + q.get("category") + ": " + n;
    }

    private String logoDates(String set) throws JSONException {
        JSONObject logo = data.getJSONObject("logo").getJSONObject(set);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LOGO_PARTS.length; i++) {
            if (i > 0) sb.append(',');
            if (logo.has(LOGO_PARTS[i])) sb.append(logo.getJSONObject(LOGO_PARTS[i]).getString("date"));
        }
        return sb.toString();
    }

    private void logo(HttpExchange ex, String set, String file) throws IOException, JSONException {
        String part = file.replace(".png", "");
        JSONObject logo = data.getJSONObject("logo").getJSONObject(set);
        if (!logo.has(part)) {
            send(ex, 404, "text/plain", new byte[0], null);
            return;
        }
        JSONObject p = logo.getJSONObject(part);
        int w = p.getInt("width"), h = p.getInt("height");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(p.getString("color")));
        // the background fills its picture, the other parts are one oval each
        if (part.equals("bg")) g.fillRect(0, 0, w, h); else g.fillOval(0, 0, w, h);
        g.dispose();
        send(ex, 200, "image/png", encode(img, "png"), null);
    }

    // HELPERS

    private static void setGeometry(Rec r, String geometry) {
        String[] g = geometry.split(",");
        r.type = g[0];
        r.pts = new double[g.length - 1];
        for (int i = 1; i < g.length; i++) r.pts[i - 1] = Double.parseDouble(g[i]);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void text(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, List<String> cookies) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (cookies != null) for (String c : cookies) ex.getResponseHeaders().add("Set-Cookie", c);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
