/*
 * One cached map tile: its bitmap, the used mark for pruning, and its source and target
 * rectangles.
 */
package si.calvovan;

import android.graphics.Bitmap;
import android.graphics.Rect;

class Tile {
    Bitmap bitmap;
    boolean isused;
    RectD target;
    Rect source;
}
