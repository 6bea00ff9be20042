/*
 * Tracks one image file for display. The constructor derives the bare file name and checks whether
 * the local file exists. If it does not, it starts an image download whose callback marks matching
 * list items present and refreshes the list. loadBitmap later decodes the file reduced to fit a
 * given size and turned upright from its EXIF orientation.
 */
package si.calvovan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class ImageInfo {
    BaseActivity context;
    String baseUrl;
    String wfn; // windows file name
    String ffn; // full file name
    String fn; // file name
    boolean fileExists;
    Bitmap bitmap;
    
    ImageInfo(final BaseActivity con, final String base,
            final String win, final String name) {
        context = con;
        baseUrl = base;
        wfn = win;
        ffn = name;
        // Takes the text after the last slash, e.g. /a/b/c.jpg gives c.jpg; with no slash the
        // whole path is kept.
        fn = ffn.substring(ffn.lastIndexOf("/") + 1);
        File f = new File(ffn);
        fileExists = f.exists();
        if (!fileExists)
            downloadFile();
    }
    
    void downloadFile() {
        // The URL is baseUrl plus the encoded windows name and the file is saved to ffn;
        // GET_AS_FILE_IMAGE makes result.result that same path, which the callback matches.
        HttpRequestData rp = new HttpRequestData(context,
            HttpRequest.GET_AS_FILE_IMAGE, baseUrl + BaseActivity.urlEncode(wfn));
        rp.filename = ffn;
        HttpRequest rt = new HttpRequest(context, rp) {
            @Override
            public void onResponse(BaseActivity ctx, final HttpResponseData result) {
                // Every item with the same full path is marked present, then the gallery or the
                // document list is redrawn. context must be a ViewerActivity.
                if (result.success) {
                    String s = result.result;
                    ImageInfo ii;
                    ViewerActivity va = (ViewerActivity)context;
                    BaseObjectAdapter adapter = (BaseObjectAdapter)(va.gallery != null ? va.gallery.getAdapter() : va.documents.getAdapter());
                    for (int i = 0; i < adapter.getCount(); i++) {
                        ii = (ImageInfo)adapter.getItem(i);
                        if (ii.ffn.equals(s))
                            ii.fileExists = true;
                    }
                    adapter.myRefresh();
                }
            }
        };
        rt.execute();
    }
    
    /**
     * Maps EXIF orientation to clockwise degrees; mirrored orientations, a missing tag and read
     * failures give 0.
     */
    static int getExifRotation(String filePath) {
        int o;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
    
    void loadBitmap(int w, int h) {
        bitmap = null;
        try {
            int rotate = getExifRotation(ffn);
            FileInputStream in = new FileInputStream(ffn);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the stream is reopened for the real
            // decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            int bw, bh;
            // For 90 or 270 the width and height are swapped because the image is turned before
            // display.
            if (rotate == 0 || rotate == 180) {
                bw = o.outWidth;
                bh = o.outHeight;
            } else {
                bw = o.outHeight;
                bh = o.outWidth;
            }
            int scale = 1;
            // Finds the smallest integer scale that fits both bounds, then reduces it by one: a
            // 4000x3000 image with w 1080 and h 1920 stops at 4 (1000x750) and decodes with sample
            // size 3, about 1333x1000, a little over the bounds.
            while (bw / scale > w ||  bh / scale > h)
                scale++;
            in = new FileInputStream(ffn);
            if (scale > 1) {
                scale--;
                o = new BitmapFactory.Options();
                o.inSampleSize = scale;
                bitmap = BitmapFactory.decodeStream(in, null, o);
            } else {
                bitmap = BitmapFactory.decodeStream(in);
            }
            in.close();
            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // Rotates into a new, filtered bitmap.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (FileNotFoundException e) {
            bitmap = null;
        } catch (IOException e) {
            bitmap = null;
        } catch (Exception e) {
            bitmap = null;
        }
    }
}
