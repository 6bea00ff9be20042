package si.calvovan;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller whose scrolls all take the same time, whatever the distance or the duration asked for.
 */
class FixedSpeedScroller extends Scroller {
    static final int DURATION = 500;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
