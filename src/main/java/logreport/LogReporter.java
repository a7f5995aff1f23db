package logreport;

import c8.b0_2;
import c8.c0_2;
import c8.g_2;
import c8.y_2;
import c8.z_2;

import logging.AppLogger;
import app.settings.AppPreferences;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class LogReporter {
    public static final y_2 jsonMediaType = y_2.f("application/json; charset=utf-8");

    public static String sendLogReport(String jsonData) throws IOException {
        AppLogger.log(LogReporter.class, "Sended Data < " + jsonData + "> Url Is < http://203.0.113.10:8089/api/WebApi/LogReport >");
        g_2 certificatePinner = new g_2.a_2()
                        .a("http://203.0.113.10:8089/api/WebApi/LogReport", "sha256/O2cfMkwg35ZgmlzBT88icxPEBqZtfVrLSwPAc2e/0K8=")
                        .b();
        z_2 client = new z_2.a_2()
                .c(AppPreferences.getInstance().getTimeOut(), TimeUnit.MILLISECONDS)
                .I(AppPreferences.getInstance().getTimeOut(), TimeUnit.MILLISECONDS)
                .J(AppPreferences.getInstance().getTimeOut(), TimeUnit.MILLISECONDS)
                .b();

        c0_2 body = c0_2.c(LogReporter.jsonMediaType, jsonData);
        long contentLength = body.a();

        AppLogger.log(LogReporter.class, "ContentLength" +  contentLength);

        b0_2 request = new b0_2.a_2()
                .h("http://203.0.113.10:8089/api/WebApi/LogReport")
                .e(body)
                .a();

        String data = client.u(request).b().b().w();

        AppLogger.log(LogReporter.class, "Received Data < " + data + ">");

        return data;

    }

}
