/*
 * Holds one request's outcome: success flag, error text, text or file-name result, and map image.
 */
package si.calvovan;

class HttpResponseData {
    public HttpRequestData request = null;
    public boolean success = false;
    public String error = "";
    public String result = "";
    public MapBitmap map = null;

    public HttpResponseData(HttpRequestData _request) {
        this.request = _request;
    }
}
