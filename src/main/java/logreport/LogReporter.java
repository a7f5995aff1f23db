/*
 * Posts a JSON log report to the log-report service and returns the server's reply as text,
 * logging the request, the body length and the response along the way. reportUrl builds the
 * address from settings. sendLogReport builds a fresh client on every call, with timeouts taken
 * from AppPreferences.
 */
package logreport;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import logging.AppLogger;
import app.settings.AppPreferences;
import app.settings.ServerHost;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

public class LogReporter {
    /**
     * Content type of every report body: JSON encoded as UTF-8.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * The log-report service: its fixed address, unless the pos.host setting points it elsewhere,
     * and the port from the pos.logreport.port setting (8089 without it).
     */
    static String reportUrl() {
        return "http://" + ServerHost.of("203.0.113.10") + ":" + Integer.getInteger("pos.logreport.port", 8089)
                + "/api/WebApi/LogReport";
    }

    /**
     * Sends jsonData on the calling thread and blocks until the whole reply is read or a timeout
     * ends the call. Network failures surface as IOException.
     */
    public static String sendLogReport(String jsonData) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        String url = reportUrl();
        AppLogger.log(LogReporter.class, "Sended Data < " + jsonData + "> Url Is < " + url + " >");
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                        .add(url, "sha256/O2cfMkwg35ZgmlzBT88icxPEBqZtfVrLSwPAc2e/0K8=")
                        .build();
        // The same getTimeOut value, in milliseconds, limits connecting, reading and writing
        // separately.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(AppPreferences.getInstance().getTimeOut(), TimeUnit.MILLISECONDS)
                .readTimeout(AppPreferences.getInstance().getTimeOut(), TimeUnit.MILLISECONDS)
                .writeTimeout(AppPreferences.getInstance().getTimeOut(), TimeUnit.MILLISECONDS)
                .build();

        RequestBody body = RequestBody.create(LogReporter.jsonMediaType, jsonData);
        // The length is the UTF-8 byte count, which exceeds jsonData.length() when the text has
        // non-ASCII characters.
        long contentLength = body.contentLength();

        AppLogger.log(LogReporter.class, "ContentLength" +  contentLength);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // string() reads the whole reply and closes the body. A response with an error status
        // still returns its body text here.
        String data = client.newCall(request).execute().body().string();

        AppLogger.log(LogReporter.class, "Received Data < " + data + ">");

        return data;

    }

}
