package si.calvovan;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer with a depth effect: the page on the right fades out and shrinks back while
 * the page on the left slides over it as usual.
 */
class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1 || position > 1) {
            // off screen
            view.setAlpha(0f);
        } else if (position <= 0) {
            // the left page keeps the default slide
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else {
            // the right page stays in place, fading and shrinking with the distance
            view.setAlpha(1f - position);
            view.setTranslationX(view.getWidth() * -position);
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }
}
