/*
 * Builds one padded, centre-fitted image view per ImageInfo item for a gallery. Each item's image
 * is decoded to the screen size on first use, and a system history icon stands in while the file
 * is missing or cannot be decoded.
 */
package si.calvovan;

import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

class ImageInfoAdapter extends BaseObjectAdapter {
    
    public ImageInfoAdapter(final BaseActivity context, final ArrayList<Object> list) {
        super(context, list);
    }
    
    @Override
    public View myCreateView(final Object o) {
        final ImageInfo ii = (ImageInfo)o;
        
        ImageView iv = new ImageView(activity);
        iv.setLayoutParams(new Gallery.LayoutParams(
              Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.FILL_PARENT));
        iv.setBackgroundDrawable(activity.pressable(activity.clLight));
        iv.setPadding(20, 20, 20, 20);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The decoded bitmap is cached in the item, so later views reuse it, and a missing file is
        // only tried after the download marks it present.
        if (ii.bitmap == null && ii.fileExists)
            ii.loadBitmap(activity.screen.x, activity.screen.y);
        if (ii.bitmap == null)
            iv.setImageResource(android.R.drawable.ic_menu_recent_history);
        else
            iv.setImageBitmap(ii.bitmap);
        
        return iv;
    }
}
