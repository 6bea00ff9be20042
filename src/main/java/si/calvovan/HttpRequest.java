/*
 * Runs one HTTP operation off the UI thread and hands its outcome back to the activity that
 * started it. A caller builds an HttpRequestData, whose request code picks a row of settings and
 * one of the static fetch helpers in doInBackground. Each helper makes its own client, fills an
 * HttpResponseData and closes the client. The helpers cover text, single-file, multi-file,
 * map-image and multipart-upload requests. While a captioned request runs, a countdown timer
 * drives a progress dialog; onPostExecute stops both, reports errors by the row's error mode and
 * calls the onResponse hook that subclasses override.
 */
package si.calvovan;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpRequest extends AsyncTask<Void, Void, HttpResponseData> {
    /**
     * Error modes for the third settings column: QUIET only logs, while TOAST and MESSAGE both go
     * through the activity's hint in onPostExecute.
     */
    public static final int ON_ERROR_QUIET = 0;
    public static final int ON_ERROR_TOAST = 1;
    public static final int ON_ERROR_MESSAGE = 2;
    
    /**
     * Request codes double as row indexes into settings, so they must stay 0 to 7 and in step with
     * its rows.
     */
    public static final int GET_AS_STRING_PING = 0;
    public static final int GET_AS_STRING_SETTINGS = 1;
    public static final int GET_AS_STRING_DATA = 2;
    public static final int GET_AS_FILE_LOGO = 3;
    public static final int GET_AS_FILE_IMAGE = 4;
    public static final int GET_AS_BITMAP_MAP = 5;
    public static final int GET_AS_BITMAP_TILE = 6;
    public static final int POST_WITH_FILES_DATA = 7;
    
    // conn timeout, wait timeout, on error, caption
    public static final int[][] settings = {
        {  1000,   2000, ON_ERROR_QUIET,  0},
        {  2000,   4000, ON_ERROR_QUIET,  0},
        { 10000,  15000, ON_ERROR_QUIET,  R.string.waitingData},
        { 10000,  60000, ON_ERROR_TOAST,  0},
        { 10000,  60000, ON_ERROR_TOAST,  0},
        { 10000,  30000, ON_ERROR_TOAST,  R.string.waitingMap},
        {  2000,   4000, ON_ERROR_QUIET,  0},
        { 10000,  60000, ON_ERROR_MESSAGE,  R.string.waitingConfirmation},
    };

    /**
     * Held weakly so a finished or replaced activity can be collected while the request runs; when
     * it is gone, onPostExecute does nothing.
     */
    private final WeakReference<BaseActivity> weakActivityReference;
    private final HttpRequestData req;
    /**
     * Both stay null for requests without a caption, and every use checks for that.
     */
    private ProgressDialog pd = null;
    private CountDownTimer cd = null;

    public HttpRequest(final BaseActivity _activity, HttpRequestData _req) {
        this.weakActivityReference = new WeakReference<BaseActivity>(_activity);
        this.req = _req;
        
        // Only requests with a caption get the dialog and the timer.
        if (!this.req.waitCaption.isEmpty()) {
            pd = new ProgressDialog(_activity);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setTitle(_activity.getString(R.string.acquireData));
            pd.setMessage(this.req.waitCaption + "...");
            pd.setIndeterminate(false);
            // One bar step per second of the socket timeout, e.g. 60000 ms gives a maximum of 60,
            // matching the 1000 ms tick of the timer below.
            pd.setMax(this.req.waitTimeout / 1000);
            pd.setCanceledOnTouchOutside(false); 
            // The timer runs for the whole wait timeout even if the response comes sooner;
            // onPostExecute cancels it when the activity is still there.
            cd = new CountDownTimer(this.req.waitTimeout, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Dialog calls may throw once its window is gone, so failures here are
                    // swallowed.
                    try {
                        if (pd != null) {
                            pd.incrementProgressBy(1);
                            // show the dialog only once the request takes longer than 3 seconds
                            if (req.waitTimeout - millisUntilFinished > 3000)
                                pd.show();
                        }
                    } catch (Exception e) { }
                }
    
                @Override
                public void onFinish() {
                    try {
                        if (pd != null)
                            pd.dismiss();
                    } catch (Exception e) { }
                }
            }.start();
        }
    }
 
    @Override
    protected HttpResponseData doInBackground(Void... params) {
        HttpResponseData res;
        // activity may be null if it was collected; the helpers pass it only to getClient, which
        // does not read it.
        BaseActivity activity = this.weakActivityReference.get();
        // GET_AS_BITMAP_TILE shares the save-to-file path of GET_AS_FILE_IMAGE, and an unknown
        // code returns an unsuccessful response with an empty error.
        switch (this.req.request) {
            case GET_AS_STRING_PING:
            case GET_AS_STRING_SETTINGS:
            case GET_AS_STRING_DATA:
                res = getHttpText(activity, this.req);
                break;
            case GET_AS_FILE_LOGO:
                res = getHttpFiles(activity, this.req);
                break;
            case GET_AS_FILE_IMAGE:
            case GET_AS_BITMAP_TILE:
                res = getHttpFile(activity, this.req);
                break;
            case GET_AS_BITMAP_MAP:
                res = getHttpMap(activity, this.req);
                break;
            case POST_WITH_FILES_DATA:
                res = postHttpFiles(activity, this.req);
                break;
            default:
                res = new HttpResponseData(this.req);
                break;
        }
        return res;
    }


    @Override
    protected void onPostExecute(HttpResponseData res) {
        BaseActivity act = this.weakActivityReference.get();
        // If the activity is gone, the timer, dialog, error report and onResponse are all skipped.
        if (act != null) {
            // The timer is cancelled before the dismiss so a late tick cannot show the dialog
            // again.
            if (cd != null)
                cd.cancel();
            if (pd != null)
                pd.dismiss();
            // Failed responses are always logged; quiet mode stops there.
            if (!res.success) {
                Log.d("SDMS", res.error);
                if (this.req.onErrorDo == HttpRequest.ON_ERROR_TOAST)
                    act.hint(res.error);
                if (this.req.onErrorDo == HttpRequest.ON_ERROR_MESSAGE)
                    act.hint(res.error);
            }
            // onResponse runs for success and failure alike, so overrides must check res.success.
            onResponse(act, res);
        }
    }
    
    /**
     * Hook run on the UI thread after each finished request while the activity lives; the base
     * version does nothing.
     */
    protected void onResponse(BaseActivity ctx, final HttpResponseData res) {
    }

    /**
     * Builds a fresh client per call with this app's user agent, the request's connect timeout,
     * its wait timeout as the socket read timeout and HTTP/1.1; each caller closes it in its
     * finally block.
     */
    private static AndroidHttpClient getClient(Context ctx, HttpRequestData req, HttpResponseData res) {
        AndroidHttpClient client = AndroidHttpClient.newInstance("SDMS/Mobile/Android/1");
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, req.connTimeout);
        HttpConnectionParams.setSoTimeout(params, req.waitTimeout);
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        return client;
    }

    /**
     * A GET whose body becomes result on status 200; any other status, a missing entity or an
     * exception leaves success false with error text such as "ERROR: 404 - Not Found".
     */
    private static HttpResponseData getHttpText(Context ctx, HttpRequestData req) {
        HttpResponseData res = new HttpResponseData(req);
        StringBuilder sb = new StringBuilder();
        AndroidHttpClient client = getClient(ctx, req, res);
        if (client != null) {
            try {
                HttpGet get = new HttpGet(req.url);
                HttpResponse response = client.execute(get);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream inputStream = entity.getContent();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        // readLine drops line breaks, so a body of two lines a and b becomes "ab".
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }
                        res.result = sb.toString();
                        res.success = true;
                    } else {
                        res.error = "ERROR: No content entity";
                    }
                } else {
                    res.error = "ERROR: " + statusLine.getStatusCode() + " - " + statusLine.getReasonPhrase();
                }
            } catch (IOException e) {
                final String m = (e.getMessage()==null)?"":" - " + e.getMessage();
                // Only this helper appends the failing URL, on a new line, after an IOException.
                res.error = "ERROR: IOException" + m + "\n" + req.url;
            } catch (Exception e)  {
                final String m = (e.getMessage()==null)?"":" - " + e.getMessage();
                res.error = "ERROR: Exception" + m;
            } finally {
                client.close();
            }
        }
        return res;
    }

    /**
     * Downloads one URL into req.filename through the output stream BaseActivity gives for that
     * name.
     */
    private static HttpResponseData getHttpFile(Context ctx, HttpRequestData req) {
        HttpResponseData res = new HttpResponseData(req);
        // result carries the target file name even on failure, and callers such as ImageInfo match
        // it against their own paths.
        res.result = req.filename;
        AndroidHttpClient client = getClient(ctx, req, res);
        if (client != null) {
            try {
                HttpGet get = new HttpGet(req.url);
                HttpResponse response = client.execute(get);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream inputStream = entity.getContent();
                        FileOutputStream outputStream = BaseActivity.getFileOutputStream(req.filename);
                        copyStream(inputStream, outputStream);
                        outputStream.close();
                        inputStream.close();
                        res.success = true;
                    } else {
                        res.error = "ERROR: No content entity";
                    }
                } else {
                    res.error = "ERROR: " + statusLine.getStatusCode() + " - " + statusLine.getReasonPhrase();
                }
            } catch (IOException e)  {
                final String m = (e.getMessage()==null)?"":" - " + e.getMessage();
                res.error = "ERROR: IOException" + m;
            } catch (Exception e)  {
                final String m = (e.getMessage()==null)?"":" - " + e.getMessage();
                res.error = "ERROR: Exception" + m;
            } finally {
                client.close();
            }
        }
        return res;
    }

    /**
     * Downloads each fileurls entry into the filenames entry at the same index, in order and over
     * one client, and stops fetching at the first failure, whose error is kept; result is set to
     * req.code.
     */
    private static HttpResponseData getHttpFiles(Context ctx, HttpRequestData req) {
        HttpResponseData res = new HttpResponseData(req);
        res.result = req.code;
        AndroidHttpClient client = getClient(ctx, req, res);
        if (client != null) {
            try {
                // Starts as success, so an empty list returns success without any request.
                res.success = true;
                // filenames and timestamps need at least as many entries as fileurls; a shorter
                // list throws out of this method, since the outer try only closes the client.
                for (int i = 0; i < req.fileurls.size(); i++) {
                    if (res.success) {
                        // Overwrites the shared req fields, so after the call they describe the
                        // last entry tried.
                        req.url = req.fileurls.get(i);
                        req.filename = req.filenames.get(i);
                        req.timestamp = req.timestamps.get(i).longValue();
                        try {
                            HttpGet get = new HttpGet(req.url);
                            HttpResponse response = client.execute(get);
                            StatusLine statusLine = response.getStatusLine();
                            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                                HttpEntity entity = response.getEntity();
                                if (entity != null) {
                                    InputStream inputStream = entity.getContent();
                                    FileOutputStream outputStream = BaseActivity.getFileOutputStream(req.filename);
                                    copyStream(inputStream, outputStream);
                                    outputStream.close();
                                    inputStream.close();
                                    // A timestamp of 0 leaves the file's modification time as
                                    // written; any other value is set as the time in milliseconds.
                                    if (req.timestamp != 0) {
                                        File ff = new File(req.filename);
                                        ff.setLastModified(req.timestamp);
                                    }
                                } else {
                                    res.success = false;
                                    res.error = "ERROR: No content entity";
                                }
                            } else {
                                res.success = false;
                                res.error = "ERROR: " + statusLine.getStatusCode() + " - " + statusLine.getReasonPhrase();
                            }
                        } catch (IOException e) {
                            res.success = false;
                            final String m = (e.getMessage()==null)?"":" - " + e.getMessage();
                            res.error = "ERROR: IOException" + m;
                        } catch (Exception e) {
                            res.success = false;
                            final String m = (e.getMessage()==null)?"":" - " + e.getMessage();
                            res.error = "ERROR: Exception" + m;
                        }
                    }
                }
            } finally {
                client.close();
            }
        }
        return res;
    }

    /**
     * A GET of a map image that also reads coordinate data from the cookies the response sets.
     */
    private static HttpResponseData getHttpMap(Context ctx, HttpRequestData req) {
        HttpResponseData res = new HttpResponseData(req);
        // A fresh cookie store in a per-call context collects the response's cookies so they can
        // be read back below.
        CookieStore cookieStore = new BasicCookieStore();
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        AndroidHttpClient client = getClient(ctx, req, res);
        if (client != null) {
            try {
                HttpGet get = new HttpGet(req.url);
                HttpResponse response = client.execute(get, httpContext);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream inputStream = entity.getContent();
                        res.map = new MapBitmap();
                        res.map.bmp = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));

                        // Only the map-crs and map-wgs cookies are used; each value is URL-decoded
                        // as UTF-8 before it is passed to set.
                        List<Cookie> cookies = cookieStore.getCookies();
                        for (int i = 0; i < cookies.size(); i++) {
                            Cookie cookie = cookies.get(i);
                            if (cookie.getName().equals("map-crs"))
                                res.map.crs.set(URLDecoder.decode(cookie.getValue(), "UTF-8"),
                                        2);
                            if (cookie.getName().equals("map-wgs"))
                                res.map.wgs.set(URLDecoder.decode(cookie.getValue(), "UTF-8"),
                                        2);
                        }
                        // success is set even when the image cannot be decoded, in which case bmp
                        // is null.
                        res.success = true;
                    } else {
                        res.error = "ERROR: No content entity";
                    }
                } else {
                    res.error = "ERROR: " + statusLine.getStatusCode() + " - " + statusLine.getReasonPhrase();
                }
            } catch (IOException e)  {
                final String m = (e.getMessage()==null)?"":" - " + e.getMessage();
                res.error = "ERROR: IOException" + m;
            } catch (Exception e)  {
                final String m = (e.getMessage()==null)?"":" - " + e.getMessage();
                res.error = "ERROR: Exception" + m;
            } finally {
                client.close();
            }
        }
        return res;
    }

    /**
     * POSTs to req.url, attaching files when filenamem is not empty, and returns the response body
     * as result.
     */
    private static HttpResponseData postHttpFiles(Context ctx, HttpRequestData req) {
        HttpResponseData res = new HttpResponseData(req);
        AndroidHttpClient client = getClient(ctx, req, res);
        if (client != null) {
            try {
                HttpPost post = new HttpPost(req.url);
                // An empty filenamem sends the POST with no body.
                if (!req.filenamem.isEmpty()) {
                    MultipartEntity mpEntity = new MultipartEntity();
                    // filenamem holds paths separated by CR LF; each one becomes a part named
                    // file, sent as binary/octet-stream under the name BaseActivity.getFileName
                    // gives for it.
                    final String[] fa = req.filenamem.split("\r\n");
                    for (String ss : fa) {
                        File file = new File(ss);
                        final String s = BaseActivity.getFileName(ss);
                        ContentBody cbFile = new FileBody(file, "binary/octet-stream") {
                            @Override
                            public String getFilename() {
                                return s;
                            }
                        };
                        mpEntity.addPart("file", cbFile);
                    }
                    post.setEntity(mpEntity);
                }
                HttpResponse response = client.execute(post);
                HttpEntity rEntity = response.getEntity();
                // Success rests only on the response having an entity; the status code is not
                // read, and the whole body becomes result.
                if (rEntity != null) {
                    res.success = true;
                    res.result = EntityUtils.toString(rEntity);
                } else {
                    res.error = "ERROR: No content entity";
                }
            } catch (IOException e)  {
                final String m = (e.getMessage()==null)?"":" - " + e.getMessage();
                res.error = "ERROR: IOException" + m;
            } catch (Exception e)  {
                final String m = (e.getMessage()==null)?"":" - " + e.getMessage();
                res.error = "ERROR: Exception" + m;
            } finally {
                client.close();
            }
        }
        return res;
    }

    /**
     * Closes both streams when done or failed, so callers' later close calls act on closed streams.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        // Bytes pass through an 8192-byte buffer; closing bos in the finally block also flushes
        // its last partial buffer, without which the end of the file would be lost.
        BufferedInputStream bis = new BufferedInputStream(is);
        BufferedOutputStream bos = new BufferedOutputStream(os);
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = bis.read(buf, 0, buf.length)) != -1)
                bos.write(buf, 0, n);
        } finally {
            bis.close();
            bos.close();
        }
    }

    /**
     * Writes the bitmap as PNG and always closes out; compress or flush failures are only printed
     * and close failures ignored, so callers get no sign of failure.
     */
    public static void saveBitmapPNG(Bitmap bitmap, FileOutputStream out) {
       try {
           bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
           out.flush();
        } catch (Exception e) {
           e.printStackTrace();
       } finally {
            try {
                out.close();
            } catch(Throwable ignore) {}
        }
    }

    /**
     * Same as saveBitmapPNG but writes JPEG at quality 100.
     */
    public static void saveBitmapJPG(Bitmap bitmap, FileOutputStream out) {
       try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
         } catch (Exception e) {
            e.printStackTrace();
        } finally {
             try {
                 out.close();
             } catch(Throwable ignore) {}
         }
     }
}
