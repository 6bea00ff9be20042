/*
 * Shows a map image fetched from a server in an Android view and lets the user pan and pinch it.
 * The current window c, in map coordinates with t above b, and f, map units per pixel, drive the
 * conversions between map and pixel coordinates. getMap requests an image for a window, and the
 * asynchronous response replaces c and f with the window of the image it returns. During a gesture
 * only the drawing changes: zoomAdjustX/Y shift and scale what is painted, and on release
 * zoomUnadjustX/Y turn the screen edges back into the window to request. Location markers and a
 * highlighted selection are painted over the tiles and the image in onDraw.
 */
package si.calvovan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivityMapView extends View {
    public Tiles tiles = new Tiles();
    public MapBitmap map = null;
    /**
     * Current map window as left, bottom, right, top in map coordinates; replaced by the window of
     * each loaded image.
     */
    public RectD c = new RectD();
    /**
     * Highlighted rectangle from setMapShade; onDraw skips it while shade.l is 0, its initial
     * value.
     */
    public RectD shade = new RectD();
    /**
     * 0 for neither, 1 after a "polyline" token and 2 after a "polygon" token; only 2 gets a
     * filled path.
     */
    int selectionType = 0;
    PointD[] selectionPoints = null;
    /**
     * Map units per pixel across the width; e.g. a 400-unit-wide window on a 400 px view gives
     * 1.0.
     */
    public double f = 1.0;
    /**
     * Used as the view size until onSizeChanged overwrites it with the measured size.
     */
    public int pw = 400;
    public int ph = 400;
    Position net = null;
    Position gps = null;
    private HashMap<String, String> cookies = new HashMap<String, String>();
    /**
     * Extra URL parameters sent with the next map request only; getMap clears it once the URL is
     * built.
     */
    String nextPaintCommand = "";

    static final int NONE_MODE = 0;
    static final int DOWN_MODE = 1;
    static final int DRAG_MODE = 2;
    static final int ZOOM_MODE = 3;
    /**
     * NONE goes to DOWN on the first finger, DOWN to DRAG after moving more than sp24 pixels, DOWN
     * or DRAG to ZOOM when a second finger lands more than sp24 away; release in DRAG or ZOOM
     * requests the new window.
     */
    int touchMode = NONE_MODE;
    /**
     * Set on release of a drag or pinch so later touches are swallowed until the map response
     * clears it, keeping the gesture offsets in place while the old image is still shown.
     */
    boolean touchModeDisabled = false;

    PointF dragStartP = new PointF();
    PointD dragStartC = new PointD(0,0);
    PointF dragEndP = new PointF();
    PointD dragEndC = new PointD(0,0);
    /**
     * How far, in map units, the finger has moved the content since it went down; added to every
     * drawn coordinate in DRAG_MODE and ZOOM_MODE.
     */
    PointD dragOffsetC = new PointD(0,0);
    PointF zoomCenterP = new PointF();
    PointD zoomCenterC = new PointD(0,0);
    float zoomDistance;
    /**
     * Ratio of current to starting finger distance; above 1 enlarges the content around
     * zoomCenterC.
     */
    float zoomScale;

    private MainActivity main;

    public MainActivityMapView(Context context) {
        super(context);
        main = (MainActivity) context;
    }

    /**
     * Stores the center and scale that getMap last wrote to the server object.
     */
    public void onPause() {
        main.database.updateServerLocation(main.server);
    }

    /**
     * An empty value removes the cookie, so it is no longer sent.
     */
    public void setCookie(String name, String value) {
        if (value.isEmpty()) cookies.remove(name); else cookies.put(name, value);
    }

    /**
     * Each entry becomes "&name=value" for appending to a URL; order follows the HashMap and is
     * not fixed, and with no cookies the result is empty.
     */
    public String getCookies() {
        String s = "";
        for(Map.Entry<String, String> entry : cookies.entrySet()) {
            s+= "&" + entry.getKey() + "=" + entry.getValue();
        }
        return s;
    }

    public void updateMap() {
        getMap(c);
    }

    private void getMap(RectD rect) {
        // Layout editor previews have no MainActivity server to query.
        if (isInEditMode()) return;
        // The center and scale of the requested window are stored on the server object, and
        // onPause saves them through the database.
        main.server.locx = (float) (rect.l+rect.r)/2;
        main.server.locy = (float) (rect.b+rect.t)/2;
        // locs is map units per pixel, the same quantity onSizeChanged feeds back as f.
        main.server.locs = (float) (rect.r-rect.l)/pw;
        // Tiles are prepared before the format choice because tiles.size() decides it: JPEG when
        // there are none, PNG otherwise.
        tiles.prepare(main, main.server, rect, pw);
        String command = tiles.size() == 0 ? "map.jpg" : "map.png";
        // US symbols keep '.' as the decimal separator whatever the device locale, so a value such
        // as 1234.50 is written the same on every device.
        DecimalFormatSymbols localeSymbols = new DecimalFormatSymbols(Locale.US);
        @SuppressLint("DefaultLocale") DecimalFormat intFormat = new DecimalFormat("0", localeSymbols);
        @SuppressLint("DefaultLocale") DecimalFormat f2Format = new DecimalFormat("0.00", localeSymbols);
        String baseUrl = main.server.getBaseUrl(command);
        // position carries the view size in pixels followed by the window as l,b,r,t with two
        // decimals.
        String url = baseUrl +
                "&position=" +
                intFormat.format(pw) + "," +
                intFormat.format(ph) + "," +
                f2Format.format(rect.l) + "," +
                f2Format.format(rect.b) + "," +
                f2Format.format(rect.r) + "," +
                f2Format.format(rect.t) +
                "&dpi=" + intFormat.format(main.dpi) +
                "&mapid=map" +
                "&drawlist=" + main.server.drawlist +
                "&drawshow=" + main.server.drawitems.getCheckedItems() +
                nextPaintCommand +
                getCookies();
        nextPaintCommand = "";
        // Inside the anonymous HttpRequest, this would refer to the request, so the view is
        // captured first.
        MainActivityMapView view = this;
        new HttpRequest(main, new HttpRequestData(main, HttpRequest.GET_AS_BITMAP_MAP, url)) {
            @Override
            public void onResponse(BaseActivity ctx, HttpResponseData result) {
                // Resetting touchMode and zoomScale makes zoomAdjustX and zoomAdjustY pass coordinates
                // through unchanged again. It also stops the accuracy circles from being scaled by
                // a finished pinch.
                view.touchModeDisabled = false;
                view.touchMode = NONE_MODE;
                view.zoomScale = 1.0f;
                // A failed request keeps the old image and window but still unlocks touch, so the
                // old image is drawn unshifted again.
                if (result.success) {
                    view.map = result.map;
                    // The window is taken from the image rather than from rect, so the drawn
                    // bitmap and the coordinate conversions use the area the image covers.
                    view.c.set(view.map.crs);
                    view.f = (float) (view.c.r-view.c.l)/view.pw;
                }
                view.invalidate();
            }
        }.execute();
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        if (isInEditMode()) return;
        pw = xNew;
        ph = yNew;
        // A saved center or scale of zero counts as unsaved, and the server's default window
        // string "l,b,r,t" is fitted instead, without zoom-out.
        if (main.server.locx != 0 && main.server.locy != 0 && main.server.locs != 0) {
            setXYF(main.server.locx, main.server.locy, main.server.locs);
        } else {
            String[] window = main.server.window.split(",");
            double l = Double.parseDouble(window[0]);
            double b = Double.parseDouble(window[1]);
            double r = Double.parseDouble(window[2]);
            double t = Double.parseDouble(window[3]);
            setMapWindow(l, b, r, t, 1.0);
        }
    }

    /**
     * Map x to pixel x; e.g. with c.l=1000, c.r=1400 and pw=400, x=1100 gives 100.
     */
    public float xc2p(double x) {
        return (float)((x-c.l)/(c.r-c.l)*pw);
    }
    /**
     * Pixel rows grow downward while map y grows toward c.t, so c.t maps to 0 and c.b to ph; e.g.
     * c.t=2000, c.b=1600, ph=400, y=1900 gives 100.
     */
    public float yc2p(double y) {
        return (float)((y-c.t)/(c.b-c.t)*ph);
    }
    public PointF pc2p(double x, double y) {
        return new PointF(xc2p(x), yc2p(y));
    }
    public PointF pc2p(PointD c) {
        return new PointF(xc2p(c.x), yc2p(c.y));
    }
    /**
     * The top edge uses c.t so the RectF has top smaller than bottom.
     */
    public RectF rc2p(RectD c) {
        return new RectF(xc2p(c.l), yc2p(c.t), xc2p(c.r), yc2p(c.b));
    }

    /**
     * Inverse of xc2p and yc2p: pixel to map coordinate.
     */
    public double xp2c(float x) {
        return x/pw*(c.r-c.l)+c.l;
    }
    public double yp2c(float y) { return y/ph*(c.b-c.t)+c.t;
    }
    public PointD pp2c(float x, float y) {
        return new PointD(xp2c(x), yp2c(y));
    }
    public PointD pp2c(PointF p) {
        return new PointD(xp2c(p.x), yp2c(p.y));
    }

    /**
     * Sources other than "network" and "gps" are ignored.
     */
    public void clrLocation(String src) {
        if (src.contentEquals("network")) { net = null; }
        if (src.contentEquals("gps")) { gps = null; }
    }

    /**
     * Locations arriving before the first image loads are dropped, since map.toCrs needs the
     * loaded map; the provider name picks which of the two markers is replaced.
     */
    public void setLocation(String src, PointD c, double a) {
        if (map != null) {
            Position pos = new Position(src, map.toCrs(c), a);
            if (pos.provider.contentEquals("network")) { net = pos; }
            if (pos.provider.contentEquals("gps")) { gps = pos; }
        }
    }

    /**
     * GPS is preferred over the network location. Half-width is the accuracy, at least 20, times
     * 1.25, and zoomout 0.5 doubles it: accuracy 10 gives a=25, a 50-unit square, requested as 100
     * units before aspect fitting.
     */
    public void goToLastKnownLocation(boolean zoom) {
        main.locButton.setSelected(zoom);
        if (gps != null) {
            double a = Math.max(gps.accuracy, 20)*1.25;
            setMapWindow(gps.location.x-a, gps.location.y-a, gps.location.x+a, gps.location.y+a, 0.5);
        } else if (net != null) {
            double a = Math.max(net.accuracy, 20)*1.25;
            setMapWindow(net.location.x-a, net.location.y-a, net.location.x+a, net.location.y+a, 0.5);
        } else {
            main.hint(main.getString(R.string.noLocation));
        }
    }

    /**
     * Keeps f and centers a window of pw*f by ph*f on xy.
     */
    public void setXY(PointD xy) {
        double w2 = pw*f/2;
        double h2 = ph*f/2;
        c.set(xy.x - w2, xy.y - h2, xy.x + w2, xy.y + h2);
        getMap(c);
    }

    /**
     * f must be set first because setXY sizes the window from it.
     */
    public void setXYF(double x, double y, double s) {
        f = s;
        setXY(new PointD(x, y));
    }

    /**
     * zoomout below 1 widens the request: 0.5 doubles both sides around the same center.
     */
    public void setMapWindow(double l, double b, double r, double t, double zoomout) {
        double xc = (l+r)/2;
        double yc = (b+t)/2;
        double w1 = (r-l)/zoomout;
        double h1 = (t-b)/zoomout;

        double a1 = 1.0*w1/h1;
        double a2 = 1.0f*pw/ph;
        // The request grows along one axis to match the view's aspect; e.g. a 100x100 request on a
        // 400x200 view gives a1=1 < a2=2, so w1 becomes 200 and f=0.5.
        if (a1 < a2) { w1 = h1*a2; } else { h1 = w1/a2; }

        f = w1/pw;
        // One pixel is 2.54/dpi cm, divided by 100 for metres, times minScale gives the smallest f
        // allowed; e.g. dpi 254 and minScale 1000 give 0.1. A smaller f is raised and the window
        // regrown from the view size around the same center.
        double minResolution = main.server.minScale/main.dpi*2.54/100;
        if (f < minResolution) {
            f = minResolution;
            w1 = pw*f;
            h1 = ph*f;
        }

        c.l = xc-w1/2;
        c.r = xc+w1/2;
        c.b = yc-h1/2;
        c.t = yc+h1/2;
        getMap(c);
    }

    public void setMapWindow(String window, double zoomout) {
        String[] wndCrd = window.split(",");
        double l = Double.parseDouble(wndCrd[0]);
        double b = Double.parseDouble(wndCrd[1]);
        double r = Double.parseDouble(wndCrd[2]);
        double t = Double.parseDouble(wndCrd[3]);
        // A window of zero width or height would divide by zero when fitting, so it is ignored.
        if (r-l == 0 || t-b == 0) return;
        setMapWindow(l, b, r, t, zoomout);
    }

    public void setMapShade(String shadeWindow, String shadePolygon) {
        String[] wndCrd = shadeWindow.split(",");
        double l = Double.parseDouble(wndCrd[0]);
        double b = Double.parseDouble(wndCrd[1]);
        double r = Double.parseDouble(wndCrd[2]);
        double t = Double.parseDouble(wndCrd[3]);
        // A degenerate shade window leaves the previous shade and selection untouched.
        if (r-l == 0 || t-b == 0) return;
        shade.l = l;
        shade.b = b;
        shade.r = r;
        shade.t = t;

        selectionType = 0;
        selectionPoints = null;
        // A type token then x,y pairs. An empty string splits to one empty token, leaving type 0
        // and no points, so the rectangle is drawn; "polygon,1,2,3,4" gives type 2 with two
        // points; a trailing unpaired value is dropped by the integer division.
        wndCrd = shadePolygon.split(",");
        if (wndCrd.length > 0) {
            if (wndCrd[0].equals("polyline")) selectionType = 1;
            if (wndCrd[0].equals("polygon")) selectionType = 2;
            int np = (wndCrd.length-1)/2;
            if (np > 0) {
                selectionPoints = new PointD[np];
                for (int i = 0; i < np; i++) {
                    selectionPoints[i] = new PointD(Double.parseDouble(wndCrd[i * 2 + 1]), Double
                            .parseDouble(wndCrd[i * 2 + 2]));
                }
            }
        }
    }

    private PointF twoFingersCenter(MotionEvent event) {
        return new PointF((event.getX(0)+event.getX(1))/2, (event.getY(0)+event.getY(1))/2);
    }

    private float twoFingersDistance(MotionEvent event) {
        float fingersDx = event.getX(0)-event.getX(1);
        float fingersDy = event.getY(0)-event.getY(1);
        return (float)Math.sqrt(fingersDx*fingersDx + fingersDy*fingersDy);
    }

    /**
     * Where the gesture currently shows a stored map coordinate: shifted by the drag offset, and
     * in ZOOM_MODE also scaled about zoomCenterC; in NONE or DOWN mode it is unchanged.
     */
    public double zoomAdjustX(double x) {
        switch (touchMode) {
            case DRAG_MODE: x+= dragOffsetC.x; break;
            case ZOOM_MODE: x = (x+ dragOffsetC.x-zoomCenterC.x)*zoomScale+zoomCenterC.x; break;
        }
        return x;
    }

    public double zoomAdjustY(double y) {
        switch (touchMode) {
            case DRAG_MODE: y+= dragOffsetC.y; break;
            case ZOOM_MODE: y = (y+ dragOffsetC.y-zoomCenterC.y)*zoomScale+zoomCenterC.y; break;
        }
        return y;
    }

    /**
     * Inverse of zoomAdjustX for the same touchMode. Applying it to the view edges yields the area the
     * gesture has brought on screen.
     */
    private double zoomUnadjustX(double x) {
        switch (touchMode) {
            case DRAG_MODE: x-= dragOffsetC.x; break;
            case ZOOM_MODE: x = (x-zoomCenterC.x)/zoomScale+zoomCenterC.x- dragOffsetC.x; break;
        }
        return x;
    }

    private double zoomUnadjustY(double y) {
        switch (touchMode) {
            case DRAG_MODE: y-= dragOffsetC.y; break;
            case ZOOM_MODE: y = (y-zoomCenterC.y)/zoomScale+zoomCenterC.y- dragOffsetC.y; break;
        }
        return y;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch, even one ignored below, ends location following.
        main.locButton.setSelected(false);
        // Returning true still consumes the event, so no gesture starts until the pending map
        // arrives.
        if (touchModeDisabled) return true;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                dragStartP.set(event.getX(), event.getY());
                dragStartC = pp2c(dragStartP);
                dragEndP = dragStartP;
                dragEndC = dragStartC;
                dragOffsetC.x = 0d;
                dragOffsetC.y = 0d;
                touchMode = DOWN_MODE;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                switch (touchMode) {
                    case DOWN_MODE:
                        touchMode = NONE_MODE;
                        playSoundEffect(SoundEffectConstants.CLICK);
                        // gc is the sp24 touch tolerance in map units; gs reverses minResolution's
                        // formula, turning f into the same kind of value as minScale, e.g. f=0.1
                        // at dpi 254 gives 1000. Presses shorter than 400 ms are flagged as short.
                        double gc = f * main.sp24;
                        double gs = f * 100 / 2.54 * main.dpi;
                        main.onMapClick(event.getEventTime() - event.getDownTime() < 400,
                            dragStartC, gc, gs);
                        break;
                    case DRAG_MODE:
                    case ZOOM_MODE:
                        // The old edges go through the inverse transform, so the requested area is
                        // what the gesture left on screen; touch stays locked until the response.
                        touchModeDisabled = true;
                        RectD newViewRect = new RectD(
                            zoomUnadjustX(c.l),
                            zoomUnadjustY(c.b),
                            zoomUnadjustX(c.r),
                            zoomUnadjustY(c.t)
                        );
                        getMap(newViewRect);
                        break;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                switch (touchMode) {
                    case DOWN_MODE:
                        float xd = dragStartP.x-event.getX();
                        float yd = dragStartP.y-event.getY();
                        float dd = (float) Math.sqrt(xd*xd+yd*yd);
                        // Movement within sp24 pixels of the press still counts as a tap.
                        if (dd > main.sp24) {
                            dragEndP.set(event.getX(), event.getY());
                            dragEndC = pp2c(dragEndP);
                            dragOffsetC.x = dragEndC.x-dragStartC.x;
                            dragOffsetC.y = dragEndC.y-dragStartC.y;
                            invalidate();
                            touchMode = DRAG_MODE;
                        }
                        break;
                    case DRAG_MODE:
                        dragEndP = new PointF(event.getX(), event.getY());
                        dragEndC = pp2c(dragEndP);
                        dragOffsetC.x = dragEndC.x-dragStartC.x;
                        dragOffsetC.y = dragEndC.y-dragStartC.y;
                        invalidate();
                        break;
                    case ZOOM_MODE:
                        float fingersDistance = twoFingersDistance(event);
                        // Fingers closer than sp24 pixels give an unsteady ratio, so the last
                        // scale is kept.
                        if (fingersDistance > main.sp24) {
                            zoomScale = (fingersDistance)/zoomDistance;
                            invalidate();
                        }
                        break;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Another finger does not restart a pinch in progress.
                if (touchMode == ZOOM_MODE) break;
                float fingersDistance = twoFingersDistance(event);
                if (fingersDistance > main.sp24) {
                    // The pinch center is fixed in map coordinates at its start; dragOffsetC from
                    // an earlier drag is kept and applied before scaling.
                    zoomCenterP.set(twoFingersCenter(event));
                    zoomCenterC = pp2c(zoomCenterP);
                    zoomDistance = fingersDistance;
                    zoomScale = 1.0f;
                    touchMode = ZOOM_MODE;
                }
                break;
        }
        return true;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);

        // Layer order: tiles, then the map image, the location markers, and the selection on top.
        tiles.paint(this, canvas);

        if (map != null && map.bmp != null && map.bmp.getWidth() > 0 && map.bmp.getHeight() > 0) {
            // The bitmap is stretched to the window's adjusted corners, which is how a drag or
            // pinch moves the image before the new one arrives.
            RectD cViewMap = new RectD(zoomAdjustX(c.l), zoomAdjustY(c.b),
                zoomAdjustX(c.r), zoomAdjustY(c.t));
            RectF pViewMap = rc2p(cViewMap);
            Rect pViewBmp = new Rect(0, 0, map.bmp.getWidth(), map.bmp.getHeight());
            canvas.drawBitmap(map.bmp, pViewBmp, pViewMap, null);
        }

        double r;
        Paint p;

        if (net != null) {
            PointD center = new PointD(zoomAdjustX(net.location.x), zoomAdjustY(net.location.y));
            PointF loc = pc2p(center);
            p = new Paint();
            p.setColor(Color.GRAY);
            // A gray disc of radius sp6 under a yellow one of sp4 forms the marker; the
            // translucent disc is the accuracy in pixels, accuracy/f, scaled by the pinch.
            r = main.sp6; canvas.drawCircle(loc.x, loc.y, (float)r, p);
            p.setColor(Color.YELLOW);
            r = main.sp4; canvas.drawCircle(loc.x, loc.y, (float)r, p);
            p.setAlpha(32);
            p.setStyle(Paint.Style.FILL);
            r = (net.accuracy/f)*zoomScale; canvas.drawCircle(loc.x, loc.y, (float)r, p);
        }

        if (gps != null) {
            PointD center = new PointD(zoomAdjustX(gps.location.x), zoomAdjustY(gps.location.y));
            PointF loc = pc2p(center);
            p = new Paint();
            p.setColor(Color.GRAY);
            r = main.sp6; canvas.drawCircle(loc.x, loc.y, (float)r, p);
            // Same marker as the network one, in green.
            p.setColor(Color.GREEN);
            r = main.sp4; canvas.drawCircle(loc.x, loc.y, (float)r, p);
            p.setAlpha(32);
            p.setStyle(Paint.Style.FILL);
            r = (gps.accuracy/f)*zoomScale; canvas.drawCircle(loc.x, loc.y, (float)r, p);
        }

        // shade.l of 0 means no selection has been set.
        if (shade.l != 0) {
            p = new Paint();
            p.setColor(main.highColor);
            if (selectionPoints == null) {
                RectD cShade = new RectD(zoomAdjustX(shade.l), zoomAdjustY(shade.b),
                    zoomAdjustX(shade.r), zoomAdjustY(shade.t));
                RectF pShade = rc2p(cShade);
                p.setAlpha(31);
                p.setStyle(Paint.Style.FILL);
                canvas.drawRect(pShade, p);
                p.setAlpha(255);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(main.sp4);
                canvas.drawRect(pShade, p);
            } else {
                // Points go through the same gesture transform as the image; the path stays open,
                // and only type 2 gets a translucent fill before the full-opacity outline.
                Path path = new Path();
                PointD center = new PointD(zoomAdjustX(selectionPoints[0].x),
                    zoomAdjustY(selectionPoints[0].y));
                PointF p0 = pc2p(center);
                path.moveTo(p0.x, p0.y);
                for(int i = 1; i < selectionPoints.length; i++) {
                    PointD point = new PointD(
                        zoomAdjustX(selectionPoints[i].x),
                        zoomAdjustY(selectionPoints[i].y)
                    );
                    PointF pi = pc2p(point);
                    path.lineTo(pi.x, pi.y);
                }
                if (selectionType == 2) {
                    p.setAlpha(63);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawPath(path, p);
                }
                p.setAlpha(255);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(main.sp4);
                canvas.drawPath(path, p);
            }
        }

    }
}
