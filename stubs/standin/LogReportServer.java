package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the log-report web service (it can't be reached here). An HTTP server on 127.0.0.1
 * (port: system property pos.logreport.port, default 8089; 0 picks a free one) that takes the
 * POST /api/WebApi/LogReport that logreport.LogReporter sends: a JSON DeviceLogRequest
 * (DeviceSerial, DeviceModel, TerminalId, LogDate, Base64File = a zip of one log file).
 *
 * It stores each upload it accepts (in memory, and as a .zip file in the folder that the system
 * property pos.logreport.dir names, when set) and answers as app.devicelog.ServiceResponse reads:
 * {"Status":true,"Description":"..."} when the file arrived as a readable zip, Status false with
 * the reason otherwise (or when told to refuse, see setAccepting).
 */
public class LogReportServer {

    public static final String PATH = "/api/WebApi/LogReport";

    /** One upload as it arrived: the request fields and the files inside its zip. */
    public static class Upload {
        public String deviceSerial;
        public String deviceModel;
        public String terminalId;
        public String logDate;
        public byte[] zip;
        /** Entry name to content, in the zip's order. */
        public Map<String, byte[]> files = new LinkedHashMap<>();
    }

    private final List<Upload> uploads = new ArrayList<>();
    private final File storeDir;
    private HttpServer server;
    private volatile boolean accepting = true;

    public LogReportServer(File storeDir) {
        this.storeDir = storeDir;
    }

    /** Starts on the port of pos.logreport.port (default 8089), storing into pos.logreport.dir. */
    public static LogReportServer startDefault() throws IOException {
        String dir = System.getProperty("pos.logreport.dir");
        LogReportServer s = new LogReportServer(dir != null ? new File(dir) : null);
        s.start(Integer.parseInt(System.getProperty("pos.logreport.port", "8089")));
        return s;
    }

    public static void main(String[] args) throws Exception {
        LogReportServer s = startDefault();
        System.out.println("log-report stand-in on http://127.0.0.1:" + s.getPort() + PATH);
        Thread.currentThread().join();
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** false: every upload is answered with Status false and not stored. */
    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    /** The uploads stored so far, oldest first. */
    public synchronized List<Upload> getUploads() {
        return new ArrayList<>(uploads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply(exchange, 405, false, "POST only");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (!accepting) {
                reply(exchange, 200, false, "Log report is not accepted now");
                return;
            }
            Upload upload;
            try {
                upload = parse(body);
            } catch (IOException | RuntimeException e) {
                reply(exchange, 200, false, "Invalid log report: " + e.getMessage());
                return;
            }
            store(upload);
            reply(exchange, 200, true, "Log received");
        } finally {
            exchange.close();
        }
    }

    private static Upload parse(String body) throws IOException {
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("not a JSON object");
        }
        Upload upload = new Upload();
        upload.deviceSerial = text(json, "DeviceSerial");
        upload.deviceModel = text(json, "DeviceModel");
        upload.terminalId = text(json, "TerminalId");
        upload.logDate = text(json, "LogDate");
        String file = text(json, "Base64File");
        if (file == null || file.isEmpty()) throw new IOException("no Base64File");
        // The app's Base64 breaks its lines, so the MIME decoder (which skips line breaks) reads it.
        upload.zip = Base64.getMimeDecoder().decode(file);
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(upload.zip))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                upload.files.put(entry.getName(), readAll(zin));
            }
        }
        if (upload.files.isEmpty()) throw new IOException("the zip holds no file");
        return upload;
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private synchronized void store(Upload upload) throws IOException {
        uploads.add(upload);
        if (storeDir != null) {
            storeDir.mkdirs();
            String name = (upload.deviceSerial + "_" + upload.logDate + "_" + uploads.size())
                    .replaceAll("[^A-Za-z0-9_.-]", "_") + ".zip";
            try (OutputStream out = new FileOutputStream(new File(storeDir, name))) {
                out.write(upload.zip);
            }
        }
    }

    private static void reply(HttpExchange exchange, int code, boolean status, String description) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("Description", description);
        answer.addProperty("Status", status);
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
