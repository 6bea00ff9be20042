package si.calvovan;

import android.graphics.Bitmap;

class MapBitmap {

    /**
     * Constructor
     */
    public MapBitmap() {
        status = "";
        bmp = null;
        crs = new RectD();
        wgs = new RectD();
    }

    public String status;
    public Bitmap bmp;

    public RectD crs;
    public RectD wgs;

    /**
     * pretvori podano WGS84 koordinato v CRS koordinato te mape
     *
     * @param p koordinata v WGS84
     * @return koordinata v CRS iste mape
     */
    public PointD toCrs(PointD p) {
        // get fraction in WGS
        PointD tp = null;

        // A crs with both l and r at zero counts as unset, and null is returned.
        if (crs.l == 0 && crs.r == 0) {
            // ignoriraj
        } else {
            double fx, fy;
            fx = (p.x - wgs.l) / (wgs.r - wgs.l);
            fx = crs.l + (crs.r - crs.l) * fx;
            fy = (p.y - wgs.b) / (wgs.t - wgs.b);
            fy = crs.b + (crs.t - crs.b) * fy;
            tp = new PointD(fx, fy);
        }

        return tp;
    }
}
