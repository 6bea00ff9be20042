/*
 * Bundles one request's inputs. The constructor copies the connect timeout, wait timeout and error
 * mode from the settings row for the request code, which must be a valid index, and turns a
 * caption id of 0 into an empty caption so HttpRequest shows no dialog.
 */
package si.calvovan;

import android.content.Context;

import java.util.List;

class HttpRequestData {
    int request;
    String url;
    String code;
    String filename;
    long timestamp;
    List<String> filenames;
    List<String> fileurls;
    List<Long> timestamps;
    String filenamem;
    String waitCaption;
    int connTimeout;
    int waitTimeout;
    int onErrorDo;

    public HttpRequestData(Context ctx, int _request, String _url) {
        this.request = _request;
        this.url = _url;
        this.connTimeout = HttpRequest.settings[this.request][0];
        this.waitTimeout = HttpRequest.settings[this.request][1];
        this.onErrorDo = HttpRequest.settings[this.request][2];
        final int sid = HttpRequest.settings[_request][3];
        if (sid == 0)
            this.waitCaption = "";
        else
            this.waitCaption = ctx.getString(sid);
    }   
}
