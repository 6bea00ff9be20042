package si.calvovan;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream whose skip keeps going until it has skipped what was asked or the stream has ended,
 * since a network stream may skip less than asked, which BitmapFactory would take as the end.
 */
class FlushedInputStream extends FilterInputStream {

    public FlushedInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            long s = in.skip(n - skipped);
            if (s == 0) {
                // nothing skipped: read one byte to tell a slow stream from its end
                if (read() < 0) break;
                s = 1;
            }
            skipped += s;
        }
        return skipped;
    }
}
