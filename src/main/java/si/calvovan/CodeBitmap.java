/*
 * Pairs a long code with a Bitmap as a plain data holder.
 */
package si.calvovan;

import android.graphics.Bitmap;

class CodeBitmap {
    long code;
    Bitmap bitmap;
}
