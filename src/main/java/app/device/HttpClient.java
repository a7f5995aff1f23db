/*
 * Sends HTTP requests with HttpURLConnection and returns the response body as a string. get turns
 * a parameter map into a URL query through buildQuery and passes the full URL to request. request
 * retries failed attempts and reads the body through IoUtils. The encoding set by setEncoding
 * decides whether query values are URL-encoded.
 */
package app.device;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class HttpClient {

    private final String logTag = "Http";
    /**
     * Used as both the connect timeout and the read timeout of each attempt.
     */
    public final int timeoutMillis = 15 * 1000;
    private String encoding;
    private String contentType;


    /**
     * Makes up to three attempts, pausing one second between them, and rethrows the third failure
     * to the caller. The request goes out as POST, with data as the body when data is non-null. A
     * status of 400 or higher returns the error stream's body instead of throwing.
     */
    private String request(String urlStr, byte[] data, String respEncoding) throws IOException {
        String result = null;
        HttpURLConnection conn = null;
        int retry = 0;
        URL url = new URL(urlStr);

        while (true) {
            try {
                conn = (HttpURLConnection) url.openConnection();
                String contentType = this.contentType;
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                }
                conn.setRequestProperty("os", "Android");
                conn.setRequestProperty("version", "V1");
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(timeoutMillis);
                conn.setReadTimeout(timeoutMillis);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.connect();
                if (data != null) {
                    OutputStream om = conn.getOutputStream();
                    om.write(data);
                    om.flush();
                    om.close();
                }

                InputStream in;
                int code = conn.getResponseCode();
                if (code >= 400) {
                    Log.e(logTag, "Request Error code from server: " + code);
                    in = conn.getErrorStream();
                } else {
                    in = conn.getInputStream();
                }

                result = IoUtils.readString(in, respEncoding);
                in.close();
                break;
            } catch (IOException e) {
                // An interrupt during the pause restores the interrupt flag and rethrows the
                // original failure instead of retrying.
                if (++retry < 3) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                    if (conn != null) {
                        conn.disconnect();
                        conn = null;
                    }
                } else {
                    throw e;
                }
            } catch (Exception e) {
                if (++retry < 3)
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                else throw e;
            } finally {
                // Runs after every attempt, whether it succeeded or failed, so each connection is
                // released before the next try or the return.
                if (conn != null)
                    conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Builds "key=value" pairs joined by "&" and skips null values; a null or empty map gives
     * null. With encoding "utf-8", {q: "a b"} gives "q=a+b". Keys are never encoded, and pair
     * order follows the map's iteration order.
     */
    private String buildQuery(Map<String, String> values) throws UnsupportedEncodingException {
        String result = null;
        if (values != null && values.size() != 0) {
            Iterator keys = values.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object objValue = values.get(key);
                if (objValue != null) {
                    String val = objValue.toString();
                    if (encoding != null)
                        val = URLEncoder.encode(val, encoding);
                    result = (result == null ? "" : result + "&") + key + "=" + val;
                }
            }
        }
        return result;
    }

    /**
     * Appends the query only when it is non-blank, and reads the response as UTF-8 whatever the
     * encoding field holds.
     */
    public String get(String path, Map<String, String> args) throws IOException {
        String q = buildQuery(args);
        if (q != null && q.trim().length() > 0)
            path += "?" + q;
        String result = request(path, null, "utf-8");
        return result;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
