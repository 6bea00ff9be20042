/*
 * Caches map tiles keyed by their cache file path and draws them. prepare clears every used mark
 * and finds the selected pyramid and the level that fits the window. It then marks or creates each
 * tile in the grid covering the window, loading new tiles from disk or requesting them from the
 * server asynchronously. Tiles left unmarked are removed. Download callbacks put bitmaps into
 * tiles that are still present and redraw the map. paint draws only tiles whose bitmap has
 * arrived, so prepare must run after the window changes.
 */
package si.calvovan;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class Tiles extends HashMap<String, Tile> {
    private static final long serialVersionUID = 7218717218076907166L;

    /**
     * window is in map units and width in screen pixels; every call rebuilds the whole set around
     * the current window.
     */
    void prepare(final BaseActivity activity, final Server server, RectD window, int width) {
        for (Map.Entry<String, Tile> t : this.entrySet())
            t.getValue().isused = false;

        // pidx stays -1 when pyrs matches no pyramid, and the null trailing slot never matches;
        // then nothing is marked and the final loop empties the map.
        int pidx = -1;
        String code = server.pyrs;
        for (int i=0; i<server.pyr.length; i++)
            if(server.pyr[i] != null && code.equals(server.pyr[i].code)) {
                pidx = i;
                break;
            }

        if (pidx > -1) {
            ServerPyramid pyr = server.pyr[pidx];
            int tilesize = pyr.tilesize;
            
            // Map units per pixel, doubled; for example, a window 1000 units wide on 500 pixels
            // gives 4. With levels {8,4,2,1} this picks level 1, and a value below every level,
            // such as 0.5, falls back to the last level.
            double mapres = (window.r - window.l) / width * 2;
            int maplevel = pyr.levels.length - 1;
            for (int i=0; i<pyr.levels.length; i++)
                if (mapres >= pyr.levels[i]) {
                    maplevel = i;
                    break;
            }

            // Fails only when the pyramid has no levels, because maplevel is then -1.
            if (maplevel >= 0 && maplevel <= pyr.levels.length - 1) {
                // Ground size of one tile at this level; for example, 4 times 256 gives 1024, so a
                // window left edge at 3000 gives column 2.
                double maptile = pyr.levels[maplevel] * pyr.tilesize;
                int ltile = (int)(window.l / maptile);
                int btile = (int)(window.b / maptile);
                int rtile = (int)(window.r / maptile);
                int ttile = (int)(window.t / maptile);

                // Only the low edges are clamped to zero; the int cast truncates toward zero, and
                // the right and top indexes are left as they are.
                ltile = Math.max(ltile, 0);
                btile = Math.max(btile, 0);
                
                double left = ltile * maptile;
                double bottom = btile * maptile;
                
                for (int i=ltile; i<=rtile; i++)
                    for (int j=btile; j<=ttile; j++) {
                        // The pyramid code, level, column and row make the name unique, so the
                        // cache path serves as the map key.
                        String tilename = pyr.code + "/" + maplevel + "/" + i + "/" + j + ".jpg";
                        String filename = activity.extCacheFileName("tiles", tilename);
                        Tile tile = this.get(filename);
                        if (tile == null) {
                            tile = new Tile();
                            this.put(filename, tile);
                            tile.isused = true;
                            tile.source = new Rect(0, 0, tilesize, tilesize);
                            // Extent of this tile in map units, measured from the lower-left tile
                            // of the grid; the source covers the whole bitmap.
                            tile.target = new RectD(left + (i - ltile)*maptile, bottom + (j - btile)*maptile, left + (i - ltile + 1)*maptile, bottom + (j - btile + 1)*maptile);
                            // A null result, meaning the file is missing or cannot be decoded,
                            // triggers a download to the same path.
                            tile.bitmap = BitmapFactory.decodeFile(filename);
                            if (tile.bitmap == null) {
                                String url = server.getBaseUrl("tile/" + pyr.code + "." + maplevel + "." + i + "." + j + ".jpg");
                                HttpRequestData hrd = new HttpRequestData(activity, HttpRequest.GET_AS_BITMAP_TILE, url);
                                hrd.filename = filename;
                                new HttpRequest(activity, hrd) {
                                    @Override
                                    public void onResponse(final BaseActivity activity, final HttpResponseData result) {
                                        if (result.success) {
                                            // The response result is used as the map key; the tile
                                            // may already have been pruned by a later prepare, and
                                            // the null check then drops the late bitmap.
                                            Tile tile = ((MainActivity) activity).map.tiles.get(result.result);
                                            if (tile != null) {
                                                tile.bitmap = BitmapFactory.decodeFile(result.result);
                                                ((MainActivity) activity).map.invalidate();
                                            }
                                        }
                                    }                                
                                }.execute();
                            }
                        } else
                            tile.isused = true;
                    }
            }
        }
        
        // Removal goes through the iterator so the map can be changed during the walk.
        Iterator<Map.Entry<String, Tile>> i = this.entrySet().iterator();
        while (i.hasNext())
            if (!i.next().getValue().isused)
                i.remove();
    }
    
    void paint(MainActivityMapView map, Canvas canvas) {
        // tiles
        for (Map.Entry<String, Tile> t : this.entrySet()) {
            Tile tile = t.getValue();
            if (tile.bitmap != null) {
                // Map coordinates are zoom-adjusted and then converted to a screen rectangle, so
                // the same tile follows zoom and pan without reloading.
                RectD trd = new RectD(map.zoomAdjustX(tile.target.l), map.zoomAdjustY(tile.target.b), map.zoomAdjustX(tile.target.r), map.zoomAdjustY(tile.target.t));
                RectF trf = map.rc2p(trd);
                canvas.drawBitmap(tile.bitmap, tile.source, trf, null);
            }
        }
    }
    
    void paintR(MainActivityMapView map, Canvas canvas) {
    }
    

}
